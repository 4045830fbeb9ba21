/*
 * Shows a URL inside a dialog, in a full-size WebView with a transparent background and JavaScript
 * turned on. The first request carries an Accept-Language header from Utils.getLanguage. Link
 * clicks go through WebViewDialogClient: links that URLUtil judges valid open in an external app,
 * the SDK close action dismisses the dialog, and the base client handles anything else. An empty
 * URL builds no WebView and closes the dialog once it is showing.
 */
package kr.co.elnerix.sdk.common;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.URLUtil;
import android.webkit.WebView;

import java.util.HashMap;

import kr.co.elnerix.sdk.utils.NLog;
import kr.co.elnerix.sdk.utils.Utils;

public class WebViewDialog extends BaseDialog {

    private static final String TAG = WebViewDialog.class.getSimpleName();

    /**
     * One shared MATCH_PARENT params object, so the WebView fills the dialog's content area.
     */
    private static final ViewGroup.LayoutParams FILL_PARENT = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

    private String mUrl;

    private WebView mWebView;

    /**
     * Every override here only delegates to BaseWebChromeClient, so JavaScript alert, confirm and
     * timeout behave as the base class defines.
     */
    private class WebViewDialogChromeClient extends BaseWebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);

        }

        @Override
        public boolean onJsTimeout() {
            return super.onJsTimeout();
        }
    }

    private class WebViewDialogClient extends BaseWebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            NLog.n(TAG, "shouldOverrideUrlLoading = " + url);
            // isValidUrl accepts http(s) and other standard schemes, so such links leave the
            // dialog through an ACTION_VIEW intent. A custom-scheme link such as the close action
            // fails this test and falls through to the checks below.
            if(URLUtil.isValidUrl(url)) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                mContext.startActivity(i);
            } else if(TextUtils.equals(url, ElnerixSdkConstants.ACTION_DIALOG_CLOSE)) {
                dismiss();
            } else {
                return super.shouldOverrideUrlLoading(view, url);
            }
            // Returning true stops the WebView from loading the URL itself, after it was handed
            // off or the dialog was dismissed.
            return true;
        }
    }

    public WebViewDialog(Context context, String url) {
        super(context);
        mUrl = url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TextUtils.isEmpty(mUrl)) {
            // not showing yet inside onCreate, where dismiss() does nothing: dismiss once shown
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        } else {
            mWebView = new WebView(mContext);
            mWebView.setBackgroundColor(Color.TRANSPARENT);
            mWebView.setWebViewClient(new WebViewDialogClient());
            mWebView.setWebChromeClient(new WebViewDialogChromeClient());
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.setLayoutParams(FILL_PARENT);
            // Headers passed to loadUrl apply to this first request only, not to pages the WebView
            // loads later.
            HashMap<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Accept-Language", Utils.getLanguage());
            mWebView.loadUrl(mUrl, extraHeaders);
            setContentView(mWebView);
        }
    }

}
