/*
 * Holds one chat message as a plain data object: its id, its creation time as text, two int flags,
 * and nested objects for the body, sender, room, app and display style. It only stores what its
 * setters are given and checks or converts nothing, so any field may be null or 0 until set. The
 * string constants are the sender-type and message-type values other code can compare against.
 */
package jp.valnovel.android.hsb.response;

import jp.valnovel.android.hsb.dto.MsgApp;
import jp.valnovel.android.hsb.dto.MsgBody;
import jp.valnovel.android.hsb.dto.MsgFrom;
import jp.valnovel.android.hsb.dto.MsgRoom;
import jp.valnovel.android.hsb.dto.MsgStyle;

public class TmpFetchMsgResponse {
    
    /**
     * Sender-type strings; nothing in this class checks that a sender actually holds one of them.
     */
    public static final String USER_TYPE_USER           = "user";
    public static final String USER_TYPE_ARTIST         = "artist";
    
    public static final String MSG_TYPE_TEXT            = "text";
    public static final String MSG_TYPE_EMOJI           = "emoji";
    public static final String MSG_TYPE_IMAGE           = "image";
    
    private MsgApp app;
    /**
     * Kept as an int rather than a boolean, so what a nonzero value means is left to the code that
     * reads the flag.
     */
    private int is_bad;
    private String id;
    private int is_delete;
    private String create_at;
    private MsgBody body;
    private MsgFrom from;
    private MsgRoom room;
    private MsgStyle container;

    public MsgApp getApp() {
        return app;
    }

    public void setApp(MsgApp app) {
        this.app = app;
    }
    
    public int getIs_bad() {
        return is_bad;
    }

    public void setIs_bad(int is_bad) {
        this.is_bad = is_bad;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getIs_delete() {
        return is_delete;
    }

    public void setIs_delete(int is_delete) {
        this.is_delete = is_delete;
    }

    public String getCreate_at() {
        return create_at;
    }

    public void setCreate_at(String create_at) {
        this.create_at = create_at;
    }

    public MsgBody getBody() {
        return body;
    }

    public void setBody(MsgBody body) {
        this.body = body;
    }

    public MsgFrom getFrom() {
        return from;
    }

    public void setFrom(MsgFrom from) {
        this.from = from;
    }

    public MsgRoom getRoom() {
        return room;
    }

    public void setRoom(MsgRoom room) {
        this.room = room;
    }

    public MsgStyle getContainer() {
        return container;
    }

    public void setContainer(MsgStyle container) {
        this.container = container;
    }

}
