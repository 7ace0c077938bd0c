/*
 * Groups the nested room, sender and body objects of one history item. create_at stays a string
 * and is neither parsed nor converted to local time here.
 */
package jp.valnovel.android.hsb.dto;

/**
 * One message in the talk history list: the message id, when it was written (GMT), and the room,
 * sender and body it carries.
 */
public class MsgHistory {
	String id;
	String create_at;
	MsgRoom room;
	MsgFrom from;
	MsgBody body;

	public String getId() {
		return id;
	}

	public String getCreate_at() {
		return create_at;
	}

	public MsgRoom getRoom() {
		return room;
	}

	public MsgFrom getFrom() {
		return from;
	}

	public MsgBody getBody() {
		return body;
	}
}
