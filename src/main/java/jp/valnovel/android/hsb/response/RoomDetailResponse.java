/*
 * Unlike the text fields, is_fav is an int, so a reply without it yields 0. owner_id keeps type
 * and id joined, and nothing here splits them.
 */
package jp.valnovel.android.hsb.response;

/**
 * Reply to "fetch_room_detail". owner_id is "<owner_type>_<id>"; is_fav is 1 when the room is one
 * of the user's favourites.
 */
public class RoomDetailResponse extends BaseResponse {
    String name;
    String icon;
    String owner_id;
    int is_fav;

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getOwner_id() {
        return owner_id;
    }

    public int getIs_fav() {
        return is_fav;
    }
}
