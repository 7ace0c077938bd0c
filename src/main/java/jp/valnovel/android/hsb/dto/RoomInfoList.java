/*
 * Wraps a list of RoomInfo; the list passed in is kept and returned as it is, not copied.
 */
package jp.valnovel.android.hsb.dto;

import java.util.List;

/**
 * The rooms read by RoomInfoListDeserializer from a JSON object of rooms.
 */
public class RoomInfoList {
	List<RoomInfo> roomList;

	public RoomInfoList(List<RoomInfo> roomList) {
		this.roomList = roomList;
	}

	public List<RoomInfo> getRoomList() {
		return roomList;
	}
}
