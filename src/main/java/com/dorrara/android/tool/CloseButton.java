package com.dorrara.android.tool;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * The dialogs' close control: a plain placeholder, white "Close" on a red button.
 */
public class CloseButton extends Button {

	public CloseButton(Context context) {
		super(context);
		setText("Close");
		setTextColor(Color.WHITE);
		setBackgroundColor(Color.rgb(200, 40, 40));
		setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT));
	}

	public int dp2px(int dp) {
		return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
	}
}
