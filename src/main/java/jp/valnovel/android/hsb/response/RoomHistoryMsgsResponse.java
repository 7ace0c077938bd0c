/*
 * Reply listing rooms as TmpFetchMsgResponse entries; it extends BaseResponse, so it has no status
 * field.
 */
package jp.valnovel.android.hsb.response;

import java.util.ArrayList;

public class RoomHistoryMsgsResponse extends BaseResponse{
    ArrayList<TmpFetchMsgResponse> rooms;

    public ArrayList<TmpFetchMsgResponse> getRooms() {
        return rooms;
    }

    public void setRooms(ArrayList<TmpFetchMsgResponse> rooms) {
        this.rooms = rooms;
    }
}
