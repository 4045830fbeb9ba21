/*
 * Builds a loading dialog entirely in code: a window with no title and a transparent background
 * that dims what lies behind it. The window holds a LinearLayout with a ProgressBar and, under it,
 * a TextView. The text setters only change the TextView. show() makes the TextView visible only
 * when it holds text. setOrientation can place the text beside the spinner and moves the padding
 * so the gap stays between the two.
 */
package kr.co.elnerix.sdk.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Progress spinner dialog with an optional text below or beside the spinner.
 *
 */
public class NProgressSpinnerDialog extends Dialog {

	private final String TAG = NProgressSpinnerDialog.class.getSimpleName();

	/**
	 * These are theme attribute ids, passed as the defStyleAttr argument of the ProgressBar
	 * constructor to pick the spinner's size and color variant.
	 */
	public static class Style {
		public static final int NORMAL 				= android.R.attr.progressBarStyle;
		public static final int INVERSE 			= android.R.attr.progressBarStyleInverse;
		public static final int SMALL 				= android.R.attr.progressBarStyleSmall;
		public static final int SMALL_INVERSE 		= android.R.attr.progressBarStyleSmallInverse;
		public static final int LARGE 				= android.R.attr.progressBarStyleLarge;
		public static final int LARGE_INVERSE 		= android.R.attr.progressBarStyleLargeInverse;
	}
	
	private LinearLayout mLayout;
	private ProgressBar mProgress;
	private TextView mTextView;
	private Context mContext;

	/**
	 * setPadding takes pixels, so the gap is 10 px whatever the screen density.
	 */
	private final int DEFAULT_PADDING = 10;

	/**
	 * initialize runs in the constructor so the window feature is requested before any content
	 * exists and before show.
	 */
	public NProgressSpinnerDialog(Context context, int progressBarStyle) {
		super(context);
		mContext = context;
		initialize(progressBarStyle);
	}
	
	public NProgressSpinnerDialog(Context context) {
		this(context, Style.NORMAL);
	}

	private void initialize(int progressBarStyle) {
		
		// requestWindowFeature must come before content is added, so it precedes the
		// addContentView call at the end of this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		setDimBehind(true);
		
		// This one WRAP_CONTENT params object is reused for the spinner, the text and the layout
		// itself.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

		mProgress = new ProgressBar(mContext, null, progressBarStyle);
		mProgress.setLayoutParams(params);
		
		mTextView = new TextView(mContext);
		// The text starts hidden, and show() turns it on only once text has been set.
		mTextView.setVisibility(View.GONE);
		mTextView.setLayoutParams(params);
		mTextView.setTextColor(Color.WHITE);
		mTextView.setPadding(0, DEFAULT_PADDING, 0, 0);

		mLayout = new LinearLayout(mContext);
		mLayout.setGravity(Gravity.CENTER);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		mLayout.addView(mProgress);
		mLayout.addView(mTextView);
					   
		addContentView(mLayout, params);
	}
	
	/**
	 * Set Window's Dimming
	 * @param dimBehind
	 */
	public void setDimBehind(boolean dimBehind) {
		if(dimBehind) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
	}
	
	/**
	 * 가로 세로 선언 가능
	 * @param orientation
	 */
	public void setOrientation(int orientation) {
		// HORIZONTAL puts the 10 px gap on the text's left, beside the spinner. Any other value is
		// treated as vertical, with the gap on top.
		if(orientation == LinearLayout.HORIZONTAL) {
			mTextView.setPadding(DEFAULT_PADDING, 0, 0, 0);
		} else {
			mTextView.setPadding(0, DEFAULT_PADDING, 0, 0);
		}
		mLayout.setOrientation(orientation);
	}
	

	@Override
	public void show() {
		// Visibility is worked out on each show() call, so text set or cleared while the dialog is
		// already showing changes visibility only at the next show().
		if(!TextUtils.isEmpty(mTextView.getText())) {
			mTextView.setVisibility(View.VISIBLE);
		} else {
			mTextView.setVisibility(View.GONE);
		}
		super.show();
	}

	public void setText(int resId) {
		mTextView.setText(resId);
	}
	
	public void setText(String text) {
		mTextView.setText(text);
	}

	public void setTextColor(int textColor) {
		mTextView.setTextColor(textColor);
	}
	
	public void setTextColor(ColorStateList textColor) {
		mTextView.setTextColor(textColor);
	}
	
	public void setTextSize(float textSize) {
		mTextView.setTextSize(textSize);
	}
	
	public void setTextSize(int unit, float size) {
		mTextView.setTextSize(unit, size);
	}
	
	/**
	 * ProgressBar에서 정의 되는 ProgressDrawable의 설정
	 * 기본 값은 설정 되지 않음(시스템 기본 값 설정)
	 * @param d - Drawable
	 */
	public void setProgressDrawable(Drawable d) {
		mProgress.setProgressDrawable(d);
	}
	
	/**
	 * Resources.getDrawable(int) is deprecated in newer APIs, and its warning is suppressed here.
	 */
	@SuppressWarnings("deprecation")
	public void setProgressDrawable(int resId) {
		mProgress.setProgressDrawable(mContext.getResources().getDrawable(resId));
	}
}
