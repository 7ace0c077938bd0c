/*
 * Flat message record with a room id, type, text, timestamps, a delete flag and display style, all
 * kept as raw strings, plus a MsgStyleModel. It extends BaseResponse, so there is no status field.
 * Nothing here parses or converts the strings. Callers must turn font_size, the timestamps and
 * is_delete into numbers, times or booleans themselves.
 */
package jp.valnovel.android.hsb.response;

import jp.valnovel.android.hsb.dto.talk.MsgStyleModel;

public class TempMsgResponse extends BaseResponse {
    String room_id;
    String msg_type;
    String delete_at;
    String create_at;
    String bg_color;
    String bubble_type;
    String is_delete;
    String font_color;
    String msg;
    String font_size;
    /**
     * Kept apart from bg_color, bubble_type, font_color and font_size. This class never builds one
     * from the others, so both must be set for them to agree.
     */
    MsgStyleModel styleModel;

    public MsgStyleModel getStyleModel() {
        return styleModel;
    }

    public void setStyleModel(MsgStyleModel styleModel) {
        this.styleModel = styleModel;
    }

    public String getBg_color() {
        return bg_color;
    }

    public void setBg_color(String bg_color) {
        this.bg_color = bg_color;
    }

    public String getDelete_at() {
        return delete_at;
    }

    public void setDelete_at(String delete_at) {
        this.delete_at = delete_at;
    }

    public String getMsg_type() {
        return msg_type;
    }

    public void setMsg_type(String msg_type) {
        this.msg_type = msg_type;
    }

    public String getFont_size() {
        return font_size;
    }

    public void setFont_size(String font_size) {
        this.font_size = font_size;
    }

    public String getCreate_at() {
        return create_at;
    }

    public void setCreate_at(String create_at) {
        this.create_at = create_at;
    }

    public String getRoom_id() {
        return room_id;
    }

    public void setRoom_id(String room_id) {
        this.room_id = room_id;
    }

    /**
     * Returns the flag as text, so compare it as a string.
     */
    public String getIs_delete() {
        return is_delete;
    }

    public void setIs_delete(String is_delete) {
        this.is_delete = is_delete;
    }

    public String getFont_color() {
        return font_color;
    }

    public void setFont_color(String font_color) {
        this.font_color = font_color;
    }

    public String getBubble_type() {
        return bubble_type;
    }

    public void setBubble_type(String bubble_type) {
        this.bubble_type = bubble_type;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }


}
