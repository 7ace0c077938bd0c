/*
 * Passes the body bytes of a response chunk through Security.decode and returns the chunk rebuilt
 * with its header bytes unchanged. getPaserContent finds the end of the header with findHeaderEnd
 * and sets isEntity once a terminator is seen. A chunk with no terminator, seen before any header,
 * is kept only if it contains a 200 OK status line.
 */
package jp.valnovel.android.hsb.media;

import java.io.UnsupportedEncodingException;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.util.MATLog;

public class UnSecurityRemotyResponse {

	public boolean isEntity = false;

	public byte[] getPaserContent(byte[] remoteReply, Security security) {
		int index = findHeaderEnd(remoteReply);
		if (index != -1) {
			isEntity = true;
			// Terminator at the very end: there is no body, and the chunk is returned as is.
			if (index >= remoteReply.length - 1) {
				// 如果找到了，但是拷贝越界了
				printBytes(remoteReply, 44);
			} else {
				// The body is every byte after index; e.g. for "A\r\n\r\nBC", index is 4 and the
				// two bytes "BC" are decoded.
				byte[] entityReply = new byte[remoteReply.length - index - 1];
				System.arraycopy(remoteReply, index + 1, entityReply, 0,
						remoteReply.length - (index + 1));
				security.decode(entityReply);

				// 重新装入
				byte[] transReply = new byte[remoteReply.length];
				System.arraycopy(remoteReply, 0, transReply, 0, index + 1);
				System.arraycopy(entityReply, 0, transReply, index + 1,
						remoteReply.length - (index + 1));

				byte[] header = new byte[index];
				System.arraycopy(remoteReply, 0, header, 0, index);
				printBytes(header, 36);
				return transReply;
			}

		}
		// With no terminator, a chunk is dropped (null) unless it holds the status text, but only
		// while isEntity is still false; after that, such chunks pass through undecoded.
		if (!isEntity) {
			if (!isHeader(remoteReply)) {
				remoteReply = null;
			}
		}
		return remoteReply;
	}

	private boolean isHeader(byte[] content) {
		String str = null;
		try {
			// ISO-8859-1 maps each byte to one character, and every Java platform must support it.
			str = new String(content, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str.contains("HTTP/1.1 200 OK");
	}

	public static void printBytes(byte[] header, int line) {
		String headerText = null;
		try {
			headerText = new String(header, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		MATLog.d(Valnovel_Test_P2.TAG, "..........recevie header .......line : "
				+ line);
		MATLog.d(Valnovel_Test_P2.TAG, headerText);
	}

	private int findHeaderEnd(byte[] content) {
		int index = -1;
		int len = content.length;
		for (int i = 0; i < len; i++) {
			if ('\r' == content[i] && i + 3 < len && '\n' == content[i + 1]
					&& '\r' == content[i + 2] && '\n' == content[i + 3]) {
				index = i;
				break;
			}
		}
		if (index == -1) {
			printBytes(content, 96);
		} else {
			// The result is the position of the terminator's last '\n', not its first '\r'.
			index += 3;
		}
		return index;
	}
}
