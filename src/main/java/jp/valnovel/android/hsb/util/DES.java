package jp.valnovel.android.hsb.util;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES/ECB/PKCS5Padding with the app's fixed key. Text is UTF-8; cipher text is lower-case hex.
 * The server decrypts request values with the same key.
 */
public class DES {

	private static final String KEY = "hsbvaln1";

	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

	public static String encrypt(String text) throws Exception {
		byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"));
		StringBuilder sb = new StringBuilder(out.length * 2);
		for (byte b : out) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}

	public static String decrypt(String hex) throws Exception {
		byte[] in = new byte[hex.length() / 2];
		for (int i = 0; i < in.length; i++) {
			in[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return new String(cipher(Cipher.DECRYPT_MODE).doFinal(in), "UTF-8");
	}

	private static Cipher cipher(int mode) throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DES");
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, factory.generateSecret(new DESKeySpec(KEY.getBytes("US-ASCII"))));
		return cipher;
	}
}
