package jp.valnovel.android.hsb.dto.talk;

/**
 * A talk stamp: its type number, which a stamp message carries, and its picture's path under the
 * assets folder.
 */
public class StampObj {
    private int type;
    private String path;

    public StampObj(int type, String path) {
        // Both values are fixed here, and nothing changes them afterwards.
        this.type = type;
        this.path = path;
    }

    public int getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    /**
     * The picture as a Universal Image Loader uri, e.g. "assets://talk_stamp/1.png".
     */
    public String toAssetPath() {
        return "assets://" + path;
    }
}
