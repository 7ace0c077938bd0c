/*
 * time is an int, so a reply without it yields 0 rather than null; msg_id stays text.
 */
package jp.valnovel.android.hsb.response;

/**
 * Reply to a report of a bad message: the reported message id, and the seconds the user must wait
 * before the next report.
 */
public class MarkRoomResponse extends BaseResponse {
    String msg_id;
    int time;

    public String getMsg_id() {
        return msg_id;
    }

    public int getTime() {
        return time;
    }
}
