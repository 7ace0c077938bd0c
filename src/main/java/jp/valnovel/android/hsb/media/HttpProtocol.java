/*
 * Parses raw HTTP response bytes as they arrive in chunks. isEndHeader appends each chunk to
 * headerBuffer and reports when the buffered data ends in a blank line. findHeaderEnd finds
 * CRLFCRLF inside a single chunk. findHeaderEndTail counts how much of the terminator a chunk ends
 * with, and findHeaderEndStart checks that the next chunk begins with the rest. readFirstLine
 * extracts the status line, and getHeaderMap and getHeader split header lines into names and
 * values. headerBuffer is the only instance state, and this class only ever appends to it.
 */
package jp.valnovel.android.hsb.media;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class HttpProtocol {
	protected static final char CR = '\r';

	protected static final char LF = '\n';

	protected static final char SP = ' ';

	protected static final String CRLF = "\r\n";

	protected static final String HTTP_VERSION_VAL = "HTTP/1.1";

	public static final String CONNECTION_KEEP_ALIVE = "keep-alive";

	public static final String HEADER_CONNECTION = "Connection";

	public static final String HEADER_USER_AGENT = "User-Agent";

	public static final String NONE = "[NO]";

	/** header end characters. **/
	private byte[] hdBegin3 = { '\n', '\r', '\n' };
	private byte[] hdBegin2 = { '\r', '\n' };
	private byte[] hdBegin1 = { '\n' };
	private byte[] hdEnd3 = { '\r', '\n', '\r' };
	protected byte[] headerBuffer;

	/**
	 * 判断是否到达了HTTP应答头末尾的空行。
	 */
	protected final boolean isEndHeader(byte[] temp) {
		boolean result = false;

		// The first chunk's array is kept as it is; later chunks are concatenated into a new
		// array.
		if (null == headerBuffer) {
			headerBuffer = temp;
		} else {
			byte[] temBuff = new byte[headerBuffer.length + temp.length];
			System.arraycopy(headerBuffer, 0, temBuff, 0, headerBuffer.length);
			System.arraycopy(temp, 0, temBuff, headerBuffer.length, temp.length);
			headerBuffer = temBuff;
		}

		int lastInde = headerBuffer.length - 1;

		// True only when the accumulated data ends exactly with CRLFCRLF; a terminator followed by
		// body bytes in the same chunk does not count.
		if (lastInde >= 3 && '\r' == headerBuffer[lastInde - 3] && '\n' == headerBuffer[lastInde - 2]
				&& '\r' == headerBuffer[lastInde - 1]
				&& '\n' == headerBuffer[lastInde]) {
			result = true;
		}

		return result;
	}

	/**
	 * 将应答头数据解析为名称-值的Map。
	 * 
	 * @param header 应答头数据
	 */
	protected Map<String, String> getHeaderMap(byte[] header) {
		Map<String, String> headers = new HashMap<String, String>();
		String headerStr = null;
		
		try {
			headerStr = new String(header, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		// headerStr stays null only if the UTF-8 decoding threw, and then the caller gets null
		// instead of a map.
		if(headerStr == null) {
			headers = null;
		} else {
			String[] responseHeaders = headerStr.split(CRLF);
			
			int len = responseHeaders.length;
			// Index 0 is the status line and is skipped. A line like "a:
			// b: c" stores only "b". A repeated name keeps the last value.
			for (int i = 1; i < len; i++) {
				// The separator must be ": " with a space, so a line such as "Name:value" is
				// skipped.
				String[] nv = responseHeaders[i].split(": ");
				if (nv.length >= 2) {
					headers.put(nv[0], nv[1]);
				}
			}
		}
		
		return headers;
	}

	protected String[] getHeader(String header) {
		String[] headers = null;

		// Splits at the first colon, so "Host: a:80" gives {"Host", "a:80"}; only the value is
		// trimmed, and a line with no colon yields null.
		int splitIndex = header.indexOf(":");

		if (-1 != splitIndex) {
			String key = header.substring(0, splitIndex);
			String value = header.substring(splitIndex + 1).trim();
			headers = new String[] { key, value };
		}

		return headers;
	}

	protected final int findHeaderEndStart(int extHdNum, byte[] content) {
		int endIndex = -1;

		int len = content.length;
		byte[] temp = null;

		// extHdNum is the count returned by findHeaderEndTail for the previous chunk: 1 means a
		// trailing "\r", so "\n\r\n" must follow.
		switch (extHdNum) {
		case 1:
			temp = hdBegin3;
			break;
		case 2:
			temp = hdBegin2;
			break;
		case 3:
			temp = hdBegin1;
			break;
		default:
			break;
		}

		// endIndex ends at the index of the last matched terminator byte, so extHdNum 2 with
		// content starting "\r\n" returns 1; any mismatch returns -1.
		for (int i = 0; i < len; i++) {
			if(i >= temp.length) {
				break;
			}
			if (temp[i] != content[i]) {
				endIndex = -1;
				break;
			} else {
				endIndex++;
			}
		}

		return endIndex;
	}

	/**
	 * 查找HTTP应答头末尾空行（\r\n\r\n）的位置。
	 * 
	 * @param content 数据
	 * @return 起始位置，未找到时为-1
	 */
	protected final int findHeaderEnd(byte[] content) {
		int index = -1;

		int len = content.length;

		// Returns the index of the first '\r' of the first CRLFCRLF; for "HTTP/1.1 200 OK\r\n\r\n"
		// that is 15.
		for (int i = 0; i < len; i++) {
			if ('\r' == content[i] && i + 3 < len && '\n' == content[i + 1]
					&& '\r' == content[i + 2] && '\n' == content[i + 3]) {
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * 统计数据末尾与应答头结束符（\r\n\r）部分匹配的字节数。
	 * 
	 * @param content 数据
	 * @return 匹配的字节数
	 */
	protected final int findHeaderEndTail(byte[] content) {
		int num = 0;

		int len = content.length;

		int begin = 0;
		int testNum = 0;
		// Only the last three bytes, or all bytes of a shorter array, are tested.
		if (len > hdEnd3.length) {
			begin = len - hdEnd3.length;
			testNum = hdEnd3.length;
		} else {
			testNum = len;
		}

		// Tries ever shorter suffixes and keeps the first that is a prefix of "\r\n\r": data
		// ending "...\r\n" gives 2, and data ending "...x" gives 0.
		for (int t = 0; t < testNum; t++) {
			for (int i = 0; begin + i < len; i++) {
				if(i >= hdEnd3.length) {
					break;
				}
				if (content[begin + i] != hdEnd3[i]) {
					num = 0;
					break;
				} else {
					num++;
				}
			}
			if (num > 0) {
				break;
			} else {
				begin++;
			}
		}

		return num;
	}

	/**
	 * 读取应答的第一行数据（不含\r\n）。
	 * 
	 * @param contents 数据
	 * @return 第一行数据，未找到时为null
	 */
	protected final byte[] readFirstLine(byte[] contents) {
		byte[] fLine = null;
		int len = contents.length;
		int lineLen = 0;

		// Stops at the first '\r' that is followed by '\n' or is the last byte; for "HTTP/1.1 200
		// OK\r\n" the line is 15 bytes.
		for (int i = 0; i < len; i++) {
			if ('\r' == contents[i]) {
				if ((i + 1 < len && '\n' == contents[i + 1]) || i + 1 == len) {
					lineLen = i;
					break;
				}
			}
		}

		// A zero length covers both "no line end found" and an empty first line, and both return
		// null.
		if (lineLen > 0) {
			fLine = Arrays.copyOf(contents, lineLen);
		}

		return fLine;
	}
}
