/*
 * Holds a song id and a running key and passes each downloaded chunk to BGMDecoder with them; main
 * runs one sample decode.
 */
package jp.valnovel.android.hsb.media;

import jp.valnovel.android.hsb.util.MATLog;

public class Security {

	private int key = 0;

	private long songId;

	private final String tag = "test";

	public void setKey(int key) {
		this.key = key;
	}

	
	public void decode(byte[] content) {
		BGMDecoder.decode(content, songId, key);
		// Advancing the key by the chunk length gives the next chunk the key that follows this
		// one's bytes.
		key += content.length;
		MATLog.e(tag, "下载长度：" + key);
	}

	public void setSongID(long songId) {
		this.songId = songId;
	}

	public static void main(String[] args) {
		Security sec = new Security();
		byte[] content = new byte[] { -38, -43 };
		sec.songId = 31806;
		sec.key = 1;
		sec.decode(content);
		System.out.println(Byte.toString(content[0]) + "," + Byte.toString(content[1]));
	}
}
