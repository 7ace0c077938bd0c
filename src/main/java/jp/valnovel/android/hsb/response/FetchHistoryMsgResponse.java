/*
 * Reply listing MsgHistory rooms; it extends BaseResponse directly, so it has no status or message
 * to check.
 */
package jp.valnovel.android.hsb.response;

import java.util.List;

import jp.valnovel.android.hsb.dto.MsgHistory;

public class FetchHistoryMsgResponse extends BaseResponse {
    List<MsgHistory> rooms;

    public List<MsgHistory> getRooms() {
        return rooms;
    }

    public void setRooms(List<MsgHistory> fetchMsgHistories) {
        this.rooms = fetchMsgHistories;
    }
}
