// Part of the in-app billing helpers: Base64 decoding (standard alphabet, padding optional, line
// breaks and other whitespace ignored), as the video player uses it for stream URLs.
package jp.valnovel.android.hsb.billing;

public class Base64 {

	private Base64() {
	}

	public static byte[] decode(String source) throws Base64DecoderException {
		if (source == null) {
			throw new Base64DecoderException("null input");
		}
		String compact = source.replaceAll("\\s", "");
		try {
			return java.util.Base64.getDecoder().decode(compact);
		} catch (IllegalArgumentException e) {
			throw new Base64DecoderException(e.getMessage());
		}
	}
}
