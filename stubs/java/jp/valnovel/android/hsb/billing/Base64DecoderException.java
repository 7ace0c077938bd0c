// Part of the in-app billing helpers (billing stand-in): thrown by Base64.decode on input that is
// not valid Base64.
package jp.valnovel.android.hsb.billing;

public class Base64DecoderException extends Exception {

	public Base64DecoderException(String message) {
		super(message);
	}
}
