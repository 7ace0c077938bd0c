/*
 * Applying it means copying only the non-null name and icon onto the room whose id matches.
 */
package jp.valnovel.android.hsb.response;

/**
 * A changed room: its id, and its new name and icon, each null when unchanged.
 */
public class UpdateRoomResponse extends BaseResponse {
    String id;
    String name;
    String icon;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getIcon() {
        return icon;
    }
}
