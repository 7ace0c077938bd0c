/*
 * Both public calls lead into request, which builds the target url, opens an HttpURLConnection
 * with fixed timeouts, writes a form body for POST and reads the reply. doGetInEncrypt first
 * URL-encodes each value through encodeParams. The isPost flag is instance state, so every request
 * from one client uses the method set last.
 */
package jp.valnovel.android.hsb.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import jp.valnovel.android.hsb.util.MATLog;

/**
 * Plain HTTP requests to the app's server. Requests are GET unless setPost(true); the reply body
 * is returned as a UTF-8 string, or null when the request fails or the server answers with an
 * HTTP error status.
 */
public class HttpClient {

	private static final String TAG = "HttpClient";
	/**
	 * In milliseconds: 15 s to connect, and 30 s between reads of the reply.
	 */
	private static final int CONNECT_TIMEOUT = 15000;
	private static final int READ_TIMEOUT = 30000;

	private boolean isPost = false;

	public void setPost(boolean isPost) {
		this.isPost = isPost;
	}

	/**
	 * Sends params ("k=v&k=v", may be null) with each value URL-encoded: appended after "?" for
	 * GET, as a form body for POST. headers may be null.
	 */
	public String doGetInEncrypt(String url, String params, Map<String, String> headers) {
		return request(url, encodeParams(params), headers);
	}

	/**
	 * Fetches url with params ("k=v&k=v", may be null) sent as they are.
	 */
	public String doGet(String url, String params) {
		return request(url, params, null);
	}

	/**
	 * Encodes the value of each "k=v" pair (split at the first '='); keys stay as given. A '&'
	 * starts a new pair only when a key and '=' follow it, so a '&' typed in a value stays in it.
	 */
	private static String encodeParams(String params) {
		if (params == null || params.length() == 0) {
			return params;
		}
		StringBuilder sb = new StringBuilder();
		try {
			// Example: "a=x y&b=1&2" splits into "a=x y" and "b=1&2", giving "a=x+y&b=1%262". A
			// '&' before a key holding other characters, such as a hyphen, does not split.
			for (String pair : params.split("&(?=[A-Za-z0-9_]+=)")) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				int eq = pair.indexOf('=');
				if (eq < 0) {
					sb.append(pair);
				} else {
					sb.append(pair, 0, eq + 1).append(URLEncoder.encode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return sb.toString();
	}

	private String request(String url, String params, Map<String, String> headers) {
		boolean hasParams = params != null && params.length() > 0;
		HttpURLConnection conn = null;
		try {
			// A GET joins params with '&' when the url already has a query: "x?a=1" plus "b=2"
			// becomes "x?a=1&b=2".
			String target = (!isPost && hasParams) ? url + (url.contains("?") ? "&" : "?") + params : url;
			conn = (HttpURLConnection) new URL(target).openConnection();
			conn.setConnectTimeout(CONNECT_TIMEOUT);
			conn.setReadTimeout(READ_TIMEOUT);
			conn.setRequestMethod(isPost ? "POST" : "GET");
			if (headers != null) {
				for (Map.Entry<String, String> h : headers.entrySet()) {
					conn.setRequestProperty(h.getKey(), h.getValue());
				}
			}
			if (isPost) {
				byte[] body = (hasParams ? params : "").getBytes("UTF-8");
				conn.setDoOutput(true);
				// Set after the caller's headers, so it replaces any Content-Type they gave.
				// Fixed-length mode sends the body without buffering it first.
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			// Error statuses log only the url, without the params. They return null just as an
			// IOException does, so callers cannot tell the two apart.
			if (code >= 400) {
				MATLog.e(TAG, "HTTP " + code + ": " + url);
				return null;
			}
			return readAll(conn.getInputStream());
		} catch (IOException e) {
			MATLog.e(TAG, "request failed: " + url + " " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			// Decoding the whole buffer at the end keeps intact a multi-byte character split
			// across two 4096-byte reads.
			return buf.toString("UTF-8");
		} finally {
			in.close();
		}
	}
}
