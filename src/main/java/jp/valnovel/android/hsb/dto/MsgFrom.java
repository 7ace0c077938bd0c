/*
 * A read-only sender record whose five fields are all strings with no setters. The number inside
 * an id such as "user_<id>" is not extracted here.
 */
package jp.valnovel.android.hsb.dto;

/**
 * The sender of a chat message. id is "user_<id>" or "artist_<id>", type is "user" or "artist";
 * artist_id is "artist_<id>" of the artist whose app the sender uses, null when unknown.
 */
public class MsgFrom {
	String id;
	String name;
	String type;
	String icon;
	String artist_id;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getIcon() {
		return icon;
	}

	public String getArtist_id() {
		return artist_id;
	}
}
