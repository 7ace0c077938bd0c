/*
 * Unscrambles audio bytes in place by XORing each one with a keystream made from the song ID, the
 * byte's shifted index and a cycled table entry.
 */
package jp.valnovel.android.hsb.media;

public class BGMDecoder {

	// 解码用密钥表（占位值，长度 293）
	private static final int[] RANDOM_TABLE = new int[293];

	private static final int RANDOM_TABLE_LENGTH = RANDOM_TABLE.length;

	public static void decode(byte[] content, long songId, int key) {
		int len = content.length;

		for (int i = 0; i < len; i++) {
			int tKey = i + key;
			// Since & binds tighter than ^, only the low byte of the sum is XORed in; running
			// decode twice with the same arguments restores the input.
			content[i] = (byte) ((long) content[i] ^ (songId*7+tKey + RANDOM_TABLE[tKey % RANDOM_TABLE_LENGTH]) & 0xFF);
		}
		
	}

	public static void main(String[] args) {
		byte[] content = { -38,-43 };
		BGMDecoder.decode(content, 31806, 1);
		
		System.out.println(Byte.toString(content[0]) +","+ Byte.toString(content[1]));
	}
}
