/*
 * Reply listing SearchedRoomInfo rooms; it extends BaseResponse directly, so it has no status or
 * message field.
 */
package jp.valnovel.android.hsb.response;

import java.util.List;

import jp.valnovel.android.hsb.dto.SearchedRoomInfo;

public class FetchSearchedRoomResponse extends BaseResponse {
    List<SearchedRoomInfo> rooms;

    public List<SearchedRoomInfo> getRooms() {
        return rooms;
    }

    public void setRooms(List<SearchedRoomInfo> rooms) {
        this.rooms = rooms;
    }
}
