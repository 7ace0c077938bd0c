/*
 * Every value, create_at and total_log included, is kept as the text the server sent. Nothing here
 * parses or checks it, so a missing key leaves null. owner_id and owner_type arrive as separate
 * fields.
 */
package jp.valnovel.android.hsb.response;

/**
 * A room just created, as the talk server sends it after "add_room" and with the add room event.
 */
public class FetchAddRoomResponse extends BaseResponse {
    String id;
    String name;
    String icon;
    String owner_id;
    String owner_type;
    String create_at;
    String total_log;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }

    public String getOwner_id() {
        return owner_id;
    }

    public String getOwner_type() {
        return owner_type;
    }

    public String getCreate_at() {
        return create_at;
    }

    public String getTotal_log() {
        return total_log;
    }
}
