/*
 * Reply naming a room by room_id; it extends BaseResponse, so it has no status field.
 */
package jp.valnovel.android.hsb.response;

public class DelRoomResponse extends BaseResponse {
    String room_id;

    public String getRoom_id() {
        return room_id;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }
}
