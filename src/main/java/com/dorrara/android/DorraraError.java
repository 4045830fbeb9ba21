package com.dorrara.android;

/**
 * Error reported to a DialogListener: the error type the server or the web view gave.
 */
public class DorraraError {
	private String mErrorType;

	public DorraraError() {
	}

	public DorraraError(String errorType) {
		mErrorType = errorType;
	}

	public String getErrorType() {
		return mErrorType;
	}
}
