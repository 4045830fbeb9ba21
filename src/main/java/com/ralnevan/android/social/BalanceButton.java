package com.ralnevan.android.social;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

/**
 * The button that shows the user's coin balance, placed in the rect the game gives.
 */
public abstract class BalanceButton extends ImageButton {

	public BalanceButton(Context context) {
		super(context);
	}

	public void initialize(Rect rect) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(), rect.height());
		params.leftMargin = rect.left;
		params.topMargin = rect.top;
		setLayoutParams(params);
		measure(View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(rect.height(), View.MeasureSpec.EXACTLY));
		layout(rect.left, rect.top, rect.right, rect.bottom);
	}

	/**
	 * The button drawn into a bitmap of its size (at least one pixel each way).
	 */
	public Bitmap getImage() {
		Bitmap image = Bitmap.createBitmap(Math.max(getWidth(), 1), Math.max(getHeight(), 1), Bitmap.Config.ARGB_8888);
		draw(new Canvas(image));
		return image;
	}
}
