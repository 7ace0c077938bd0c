/*
 * Holds a message's body. msg has a setter so the text can be replaced, while msg_type is
 * read-only.
 */
package jp.valnovel.android.hsb.dto;

/**
 * The body of a chat message. msg_type is "text", "emoji" or "image"; for an image msg holds its
 * url, for an emoji the stamp name.
 */
public class MsgBody {
	String msg;
	String msg_type;

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getMsg_type() {
		return msg_type;
	}
}
