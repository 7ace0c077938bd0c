// Stand-in for the Facebook SDK 3 (FacebookOperationCanceledException): a login or dialog that
// ended without the user going through with it.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {

	public FacebookOperationCanceledException() {
	}

	public FacebookOperationCanceledException(String message) {
		super(message);
	}
}
