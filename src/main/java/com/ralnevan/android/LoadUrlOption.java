package com.ralnevan.android;

/**
 * How the login dialog loads a URL.
 */
public class LoadUrlOption {
    public boolean showWebView;
    public boolean showProgress;
    public boolean checkTimeout;
    public boolean waitingForNgCommand;
}
