/*
 * Splits an HTTP response arriving in chunks into header and body bytes and reads its status code.
 * buildStatus parses the status line; a start too short to parse is cached in statusBuffer and
 * prepended to the next chunk until a code is found. isHasEntity separates header from body,
 * remembering how much of a split terminator ended one chunk so the next chunk can finish it;
 * after that, every chunk is body. getHeader, getEntity and getStatusBuffer each hand their buffer
 * over once.
 */
package jp.valnovel.android.hsb.media;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.util.MATLog;

public class RemoteHttpResponse2 extends HttpProtocol {

	private byte[] header;

	private byte[] entity;

	private boolean isEntity = false;

	private boolean isFirst = true;

	private int existHeaderEndNum = 0;

	class StatusCode {
		static final int STATUS_CODE_200 = 200;
		static final int STATUS_CODE_206 = 206;
		static final int STATUS_CODE_400 = 400;
		static final int STATUS_CODE_500 = 500;
		static final int STATUS_CODE_404 = 404;
		static final int STATUS_CODE_PROXY_NULL = -1;
	}

	private byte[] statusBuffer;

	/**
	 * Stays -1 until a code is parsed; buildStatus does nothing after that.
	 */
	private int statusCode = -1;

	/**
	 * True while statusBuffer holds a partial status line waiting for more bytes.
	 */
	private boolean isHasCacheStatus = false;

	/**
	 * 200 and 206 (partial content) both count as success.
	 */
	public boolean isOK() {
		return 200 == statusCode || 206 == statusCode;
	}

	public boolean isStatusValid() {
		return -1 != statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public byte[] getStatusBuffer() {
		byte[] temp = statusBuffer;
		statusBuffer = null;
		return temp;
	}

	public void buildStatus(byte[] content) {
		if (-1 == statusCode) {
			if (!isHasCacheStatus) {
				obtainStatus(content);
			} else {
				// Joins the cached partial line with the new chunk, e.g. "HTTP/1." then "1 206
				// Partial..." gives a parseable line.
				byte[] tempBuffer = new byte[content.length
						+ statusBuffer.length];
				System.arraycopy(statusBuffer, 0, tempBuffer, 0,
						statusBuffer.length);
				System.arraycopy(content, 0, tempBuffer, statusBuffer.length,
						content.length);
				obtainStatus(tempBuffer);
			}
		}
	}

	private void obtainStatus(byte[] content) {
		byte[] line = readFirstLine(content);
		if (line != null) {
			// The code is the second space-separated token, e.g. "HTTP/1.1 206 Partial Content"
			// gives 206.
			String[] temps = new String(line).split(" ");
			statusCode = Integer.parseInt(temps[1]);
			MATLog.e(Valnovel_Test_P2.TAG, "+++++statusCode " + statusCode);
			statusBuffer = content;
			isHasCacheStatus = false;
		} else {
			// Without a complete first line, the chunk is split whole if it is at least as long as
			// "HTTP/1.1 200" (12 bytes); shorter input is cached for the next call.
			if ("HTTP/1.1 200".getBytes().length <= content.length) {
				String[] temps = new String(content).split(" ");
				if (2 <= temps.length) {
					statusCode = Integer.parseInt(temps[1]);
					MATLog.e(Valnovel_Test_P2.TAG, "+++++statusCode "
							+ statusCode);
					statusBuffer = content;
					isHasCacheStatus = false;
				} else {
					statusBuffer = content;
					isHasCacheStatus = true;
				}
			} else {
				statusBuffer = content;
				isHasCacheStatus = true;
			}

		}

	}

	public boolean isEntity() {
		return isEntity;
	}

	public boolean isHasEntity(byte[] content) {
		boolean hasE = true;
		// Both outputs are reset so getHeader and getEntity return only what this chunk produced.
		this.header = null;
		entity = null;
		if (content.length == 0) {
			hasE = false;
			return hasE;
		}
		if (isEntity) {
			this.entity = content;
			hasE = true;
			return hasE;
		}

		if (isFirst) {
			isFirst = false;
		}

		// A positive count means the previous chunk ended with part of the terminator, and
		// findHeaderEndStart looks for the rest at this chunk's start. On a match, this header
		// piece is the bytes before index and the body starts at index + 1. The method then
		// returns without calling transHeader. Setting -1 keeps this branch from running again.
		if (existHeaderEndNum > 0) {
			int index = findHeaderEndStart(existHeaderEndNum, content);
			if (-1 != index) {
				isEntity = true;
				hasE = false;
				this.header = Arrays.copyOf(content, index);
				if (index + 1 < content.length) {
					hasE = true;
					this.entity = Arrays.copyOfRange(content, index + 1,
							content.length);
				}
				existHeaderEndNum = -1;
				return hasE;
			}
			// The tail did not continue here, so the full search below runs on this chunk.
			existHeaderEndNum = 0;
		}

		int index = findHeaderEnd(content);
		// 如果找到了
		if (-1 != index) {
			// 如果恰好找到了
			if (index + 3 == content.length - 1) {
				hasE = false;
				isEntity = true;
				this.header = content;
			} else {
				hasE = true;
				isEntity = true;
				this.header = Arrays.copyOf(content, index + 4);
				this.entity = Arrays.copyOfRange(content, index + 4,
						content.length);
			}
		} else {
			// The whole chunk is returned as header, and the length of any terminator prefix at
			// its end is kept for the next call.
			isEntity = false;
			hasE = false;
			this.header = content;
			existHeaderEndNum = findHeaderEndTail(content);
		}
		transHeader(this.header);
		return hasE;
	}

	public byte[] getHeader() {
		byte[] temp = header;
		header = null;
		return temp;
	}

	public byte[] getEntity() {
		byte[] temp = entity;
		entity = null;
		return temp;
	}

	/**
	 * Only logs the header decoded as UTF-8 under tag "test"; it always returns null, and
	 * isHasEntity ignores the result.
	 */
	private byte[] transHeader(byte[] header) {
		if (header != null) {
			String headerStr;
			try {
				headerStr = new String(header, "UTF-8");
				if (headerStr == null) {
					return null;
				}
				MATLog.i("test", "转换前：" + headerStr);

			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return null;
			}
		}
		return null;
	}



}
