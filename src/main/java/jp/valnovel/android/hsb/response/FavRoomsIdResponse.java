/*
 * The field name roomIds must match the wrapper's key, or the list stays null.
 */
package jp.valnovel.android.hsb.response;

import java.util.List;

/**
 * The ids of the user's favourite rooms; the caller wraps the server's id array as {roomIds:[...]}.
 */
public class FavRoomsIdResponse extends BaseResponse {
    List<String> roomIds;

    public List<String> getRoomIds() {
        return roomIds;
    }
}
