/*
 * Both values come straight from the reply: a missing time yields 0, and a missing room list stays
 * null rather than empty.
 */
package jp.valnovel.android.hsb.response;

import java.util.List;

/**
 * Reply of the talk server to "login". my_valid_room_ids lists the user's own rooms; time is the
 * seconds since the user's last report of a bad message (the report block lasts 900 seconds).
 */
public class TalkLoginResponse extends BaseResponse {
    List<String> my_valid_room_ids;
    int time;

    public List<String> getMy_valid_room_ids() {
        return my_valid_room_ids;
    }

    public int getTime() {
        return time;
    }
}
