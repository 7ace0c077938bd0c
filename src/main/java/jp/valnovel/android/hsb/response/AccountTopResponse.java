/*
 * Nothing in the class assigns a field, so every value comes from whatever fills it from the
 * reply; a key the reply lacks leaves its field null. Most values stay text, is_pay included;
 * photos, rooms, level and totals are nested objects.
 */
package jp.valnovel.android.hsb.response;

import java.util.ArrayList;

import jp.valnovel.android.hsb.dto.UserLevel;
import jp.valnovel.android.hsb.dto.UserPhotoDetail;
import jp.valnovel.android.hsb.dto.UserTotals;

/**
 * A user's account page: name, icon, self introduction, photos, levels and totals, the talk rooms
 * the user owns, and the artist whose app the user uses. is_pay is "1" for a paying member.
 */
public class AccountTopResponse extends Response {
	private String user_name;
	private String icon;
	private String description;
	private String is_pay;
	private String other_artist_id;
	private String other_artist_name;
	private String other_artist_image;
	private ArrayList<UserPhotoDetail> photo_list;
	private UserLevel level;
	private UserTotals total;
	/**
	 * Despite the name, each entry is a Room carrying both an id and a name.
	 */
	private ArrayList<Room> user_valid_room_ids;

	/**
	 * One talk room of the user.
	 */
	public static class Room {
		private String room_id;
		private String room_name;

		public String getRoom_id() {
			return room_id;
		}

		public String getRoom_name() {
			return room_name;
		}
	}

	public String getUser_name() {
		return user_name;
	}

	public String getIcon() {
		return icon;
	}

	public String getDescription() {
		return description;
	}

	public String getIs_pay() {
		return is_pay;
	}

	public String getOther_artist_id() {
		return other_artist_id;
	}

	public String getOther_artist_name() {
		return other_artist_name;
	}

	public String getOther_artist_image() {
		return other_artist_image;
	}

	public ArrayList<UserPhotoDetail> getPhoto_list() {
		return photo_list;
	}

	public UserLevel getLevel() {
		return level;
	}

	public UserTotals getTotal() {
		return total;
	}

	public ArrayList<Room> getUser_valid_room_ids() {
		return user_valid_room_ids;
	}
}
