/*
 * One message reply split into three parts: the room it belongs to, the sender and the body. It
 * extends BaseResponse, so it has no status field. Each part starts null and is set separately, so
 * each may be absent on its own.
 */
package jp.valnovel.android.hsb.response;

import jp.valnovel.android.hsb.dto.MsgBody;
import jp.valnovel.android.hsb.dto.MsgFrom;
import jp.valnovel.android.hsb.dto.MsgRoom;

public class FetchMsgResponse extends BaseResponse {
    MsgRoom room;
    MsgFrom from;
    MsgBody msg;

    public MsgRoom getRoom() {
        return room;
    }

    public void setRoom(MsgRoom room) {
        this.room = room;
    }

    public MsgFrom getFrom() {
        return from;
    }

    public void setFrom(MsgFrom from) {
        this.from = from;
    }

    public MsgBody getMsg() {
        return msg;
    }

    public void setMsg(MsgBody msg) {
        this.msg = msg;
    }
}
