// Stand-in for the Facebook SDK 3 (FacebookException): an error of the Facebook stand-in.
package com.facebook;

public class FacebookException extends RuntimeException {

	public FacebookException() {
	}

	public FacebookException(String message) {
		super(message);
	}
}
