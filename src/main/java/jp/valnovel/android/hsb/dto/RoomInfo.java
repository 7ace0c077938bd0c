/*
 * One chat room entry: ids, names, icon, owner type and id, comment total, latest comment,
 * creation time, artist and owner names, and a favorite flag. Every field has a getter and setter.
 * RoomInfoListDeserializer builds one of these for each entry of a JSON object.
 */
package jp.valnovel.android.hsb.dto;

public class RoomInfo {
	
	String name;
	String id;
	String icon;
	String owner_type;
	/**
	 * total_comment is a string, so it must be parsed before numeric comparison.
	 */
	String total_comment;
	String room_name;
	String owner_id;
	String latest_comment;
	/**
	 * create_at keeps the time exactly as received, unparsed.
	 */
	String create_at;
	String artist_name;
	/**
	 * is_favorite is the only int field, and all others are strings.
	 */
	int is_favorite;
	String owner_name;
	
	public String getOwner_name() {
		return owner_name;
	}

	public void setOwner_name(String owner_name) {
		this.owner_name = owner_name;
	}

	public int getIs_favorite() {
		return is_favorite;
	}

	public void setIs_favorite(int is_favorite) {
		this.is_favorite = is_favorite;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getOwner_type() {
		return owner_type;
	}

	public void setOwner_type(String owner_type) {
		this.owner_type = owner_type;
	}

	public String getTotal_comment() {
		return total_comment;
	}

	public void setTotal_comment(String total_comment) {
		this.total_comment = total_comment;
	}

	public String getRoom_name() {
		return room_name;
	}

	public void setRoom_name(String room_name) {
		this.room_name = room_name;
	}

	public String getOwner_id() {
		return owner_id;
	}

	public void setOwner_id(String owner_id) {
		this.owner_id = owner_id;
	}

	public String getLatest_comment() {
		return latest_comment;
	}

	public void setLatest_comment(String latest_comment) {
		this.latest_comment = latest_comment;
	}

	public String getCreate_at() {
		return create_at;
	}

	public void setCreate_at(String create_at) {
		this.create_at = create_at;
	}

	public String getArtist_name() {
		return artist_name;
	}

	public void setArtist_name(String artist_name) {
		this.artist_name = artist_name;
	}
										
}
