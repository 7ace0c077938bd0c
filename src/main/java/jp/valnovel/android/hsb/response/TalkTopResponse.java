/*
 * batch_version is kept as opaque text to send back. rooms is null, not empty, when the reply
 * carries no room array.
 */
package jp.valnovel.android.hsb.response;

import java.util.ArrayList;

import jp.valnovel.android.hsb.dto.RoomInfo;

/**
 * Reply to "fetch_room": one page of rooms, and the batch version to send with the next fetch.
 */
public class TalkTopResponse extends BaseResponse {
    String batch_version;
    ArrayList<RoomInfo> rooms;

    public String getBatch_version() {
        return batch_version;
    }

    public ArrayList<RoomInfo> getRooms() {
        return rooms;
    }
}
