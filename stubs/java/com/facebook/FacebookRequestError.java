// Stand-in for the Facebook SDK 3 (FacebookRequestError): the error a Graph request of the
// Facebook stand-in answers with.
package com.facebook;

public final class FacebookRequestError {

	private final int errorCode;
	private final String errorType;
	private final String errorMessage;

	FacebookRequestError(int errorCode, String errorType, String errorMessage) {
		this.errorCode = errorCode;
		this.errorType = errorType;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorType() {
		return errorType;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		// The status is always 400 here, while the SDK's error reports the HTTP status the request
		// actually got.
		return "{HttpStatus: 400, errorCode: " + errorCode + ", errorType: " + errorType + ", errorMessage: "
				+ errorMessage + "}";
	}
}
