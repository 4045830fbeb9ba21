/*
 * Base for the SDK's web dialogs. On create it drops the title and makes the window background
 * transparent. It also provides a WebViewClient and a WebChromeClient for subclasses to attach to
 * their web views. Both clients show StringUtils texts: a toast when a page fails to load, and
 * native alert and confirm dialogs in place of the page's JavaScript ones.
 */
package kr.co.elnerix.sdk.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import kr.co.elnerix.sdk.utils.NLog;
import kr.co.elnerix.sdk.utils.StringUtils;

/**
 * Base of the SDK's web dialogs: no title, transparent window, and the web clients that show the
 * SDK's own texts for load errors and JavaScript dialogs.
 */
public class BaseDialog extends Dialog {

	/** TAG */
	private static final String TAG = BaseDialog.class.getSimpleName();

	/** Context */
	protected Context mContext;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public BaseDialog(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature works only before content is added, so a subclass must call this
		// onCreate before its own setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	/**
	 * 현재 언어의 문자열을 토스트로 표시
	 * 
	 * @param resource
	 */
	protected void showToast(StringUtils.Resources resource) {
		Toast.makeText(mContext, StringUtils.getString(resource), Toast.LENGTH_SHORT).show();
	}

	/**
	 * BaseWebViewClient
	 */
	protected class BaseWebViewClient extends WebViewClient {
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			NLog.n(TAG, "onReceivedError = " + errorCode + " " + description + " " + failingUrl);
			// Only connect, timeout and host-lookup failures count as network trouble and get the
			// network text. Every other code, such as a bad URL or a failed file read, gets the
			// unknown-error text.
			if (errorCode == ERROR_CONNECT || errorCode == ERROR_TIMEOUT || errorCode == ERROR_HOST_LOOKUP) {
				showToast(StringUtils.Resources.ERROR_NETWORK);
			} else {
				showToast(StringUtils.Resources.ERROR_UNKNOWN);
			}
		}
	}

	/**
	 * BaseWebChromeClient
	 */
	protected class BaseWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			// Returning true tells the WebView the alert is handled here. The dialog can't be
			// cancelled, so its button must call result.confirm(), which releases the page's
			// waiting script.
			new AlertDialog.Builder(mContext).setTitle(StringUtils.getString(StringUtils.Resources.COMMON_ALERT))
					.setMessage(message).setCancelable(false)
					.setPositiveButton(StringUtils.getString(StringUtils.Resources.COMMON_CONFIRM),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							}).show();
			return true;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
			// Yes confirms and No cancels, so the page's confirm() returns true or false. Because
			// the dialog can't be cancelled, one of the two buttons answers the JsResult.
			new AlertDialog.Builder(mContext).setTitle(StringUtils.getString(StringUtils.Resources.COMMON_ALERT))
					.setMessage(message).setCancelable(false)
					.setPositiveButton(StringUtils.getString(StringUtils.Resources.COMMON_YES),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result.confirm();
								}
							})
					.setNegativeButton(StringUtils.getString(StringUtils.Resources.COMMON_NO),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									result.cancel();
								}
							}).show();
			return true;
		}
	}
}
