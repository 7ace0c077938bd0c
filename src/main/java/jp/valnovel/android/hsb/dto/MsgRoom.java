/*
 * A room record with read-only ids and owner fields. name is the only field with a setter, so it
 * alone can change after the room is built.
 */
package jp.valnovel.android.hsb.dto;

/**
 * The room a chat message belongs to. owner_type is "user" or "artist"; owner_id is
 * "<owner_type>_<id>".
 */
public class MsgRoom {
	String id;
	String name;
	String owner_type;
	String owner_id;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getOwner_type() {
		return owner_type;
	}

	public String getOwner_id() {
		return owner_id;
	}
}
