package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.graphics.drawable.StateListDrawable;

import com.ralnevan.android.Platform;
import com.ralnevan.android.social.BalanceButton;

/**
 * The balance button with the coin images the game registered: blue, white while pressed.
 */
public class JPBalanceButton extends BalanceButton {

	public JPBalanceButton(Context context) {
		super(context);
		StateListDrawable coins = new StateListDrawable();
		coins.addState(new int[] { android.R.attr.state_pressed },
				context.getResources().getDrawable(Platform.getInstance().getCoinWhiteId()));
		coins.addState(new int[0], context.getResources().getDrawable(Platform.getInstance().getCoinBlueId()));
		setBackgroundDrawable(coins);
	}
}
