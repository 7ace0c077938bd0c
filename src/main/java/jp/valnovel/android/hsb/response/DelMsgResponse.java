/*
 * Package-private fields read through getters. Both ids stay the server's text, and are null when
 * the reply lacks them.
 */
package jp.valnovel.android.hsb.response;

/**
 * A deleted chat message: the room it was in and its id.
 */
public class DelMsgResponse extends BaseResponse {
    String room_id;
    String msg_id;

    public String getRoom_id() {
        return room_id;
    }

    public String getMsg_id() {
        return msg_id;
    }
}
