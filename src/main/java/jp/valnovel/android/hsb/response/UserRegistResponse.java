/*
 * The three values are plain text with no checks. One reply type serves all three calls, so any
 * field a call does not return stays null.
 */
package jp.valnovel.android.hsb.response;

/**
 * Reply to registering, logging in or moving data: the user's id and token, and the transfer id
 * that moves the account to another device.
 */
public class UserRegistResponse extends Response {
	private String user_id;
	private String user_token;
	private String transfer_id;

	public String getUser_id() {
		return user_id;
	}

	public String getUser_token() {
		return user_token;
	}

	public String getTransfer_id() {
		return transfer_id;
	}
}
