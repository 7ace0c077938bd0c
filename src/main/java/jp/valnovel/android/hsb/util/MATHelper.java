package jp.valnovel.android.hsb.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.valnovel.android.hsb.BuildConfig;
import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.dto.VideoApiData;
import jp.valnovel.android.hsb.net.HttpClient;
import jp.valnovel.android.hsb.view.MATAlertDialog;
import jp.valnovel.android.hsb.view.PromptInfoWindow;

/**
 * Shared helpers: text, time, sizes, files, video addresses, dialogs and the location setting.
 */
public class MATHelper {

	/** Date form the server uses. */
	private static final String SERVER_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

	/** Store key of the "show my location" setting. */
	private static final String KEY_SHOW_LOCATION = "show_location";

	/**
	 * Video feed that gives a YouTube id's stream addresses and duration (JSON form). The setting
	 * "youtube.gdata.url" replaces it.
	 */
	private static final String YOUTUBE_FEED_URL = PropertiesUtil.getValue("youtube.gdata.url",
			"http://gdata.youtube.com/feeds/api/videos/");

	private static final Pattern VIDEO_TAG = Pattern.compile("<video\\b.*?(</video>|/>)",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private static final Pattern SRC_ATTR = Pattern.compile("\\bsrc\\s*=\\s*[\"']([^\"']+)[\"']",
			Pattern.CASE_INSENSITIVE);

	private static boolean showLocation = false;

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/**
	 * Seconds as "mm:ss", or "h:mm:ss" from an hour up: 125 gives "02:05".
	 */
	public static String secondsToString(int seconds) {
		int h = seconds / 3600;
		int m = seconds % 3600 / 60;
		int s = seconds % 60;
		if (h > 0) {
			return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
		}
		return String.format(Locale.US, "%02d:%02d", m, s);
	}

	/**
	 * dp to pixels for the given density, rounded: 10 dp at 1.5 gives 15.
	 */
	public static int dpToPix(float density, float dp) {
		return (int) (dp * density + 0.5f);
	}

	public static int dpToPix(DisplayMetrics dm, float dp) {
		return dpToPix(dm.density, dp);
	}

	/**
	 * Reads a server date ("yyyy-MM-dd HH:mm:ss") given in timeZone (e.g. "GMT+0"), or milliseconds
	 * since the epoch as the talk server sends a message's time, and writes it with format in the
	 * device's zone. A missing or unreadable date gives "".
	 */
	public static String formatDate(SimpleDateFormat format, String date, String timeZone) {
		if (isEmpty(date)) {
			return "";
		}
		SimpleDateFormat in = new SimpleDateFormat(SERVER_DATE_PATTERN, Locale.US);
		in.setTimeZone(TimeZone.getTimeZone(timeZone));
		try {
			return format.format(date.matches("\\d+") ? new Date(Long.parseLong(date)) : in.parse(date));
		} catch (ParseException e) {
			return "";
		}
	}

	/**
	 * "yyyy-MM-dd HH:mm:ss"; null gives "".
	 */
	public static String dateToString(Date date) {
		return date == null ? "" : new SimpleDateFormat(SERVER_DATE_PATTERN, Locale.US).format(date);
	}

	/**
	 * Reads "yyyy-MM-dd HH:mm:ss"; anything else gives null.
	 */
	public static Date stringToDate(String s) {
		if (isEmpty(s)) {
			return null;
		}
		try {
			return new SimpleDateFormat(SERVER_DATE_PATTERN, Locale.US).parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The video id of a YouTube address: "youtu.be/ID", ".../embed/ID", ".../v/ID" or "watch?v=ID".
	 * Null when the address has none.
	 */
	public static String extractYoutubeId(String url) throws MalformedURLException {
		URL u = new URL(url);
		String path = u.getPath() == null ? "" : u.getPath();
		if (u.getHost() != null && u.getHost().endsWith("youtu.be") && path.length() > 1) {
			return path.substring(1);
		}
		if (path.startsWith("/embed/") || path.startsWith("/v/")) {
			return path.substring(path.lastIndexOf('/') + 1);
		}
		String query = u.getQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith("v=")) {
					return pair.substring(2);
				}
			}
		}
		return null;
	}

	/**
	 * The RTSP stream address of a YouTube video, or "" when it cannot be found. Network call:
	 * not on the main thread.
	 */
	public static String getUrlVideoRTSP(String urlYoutube) {
		String url = getUrlVideoRTSP2(urlYoutube).rtspUrl;
		return url == null ? "" : url;
	}

	/**
	 * Looks the YouTube video up in the video feed: its RTSP stream address (the MPEG-4 one,
	 * else the 3GP one) and its duration in seconds. Fields stay null when not found. Network
	 * call: not on the main thread.
	 */
	public static VideoApiData getUrlVideoRTSP2(String urlYoutube) {
		VideoApiData data = new VideoApiData();
		try {
			String id = extractYoutubeId(urlYoutube);
			if (id == null) {
				return data;
			}
			String json = new HttpClient().doGet(YOUTUBE_FEED_URL + id, "v=2&alt=json");
			if (json == null) {
				return data;
			}
			JSONObject group = new JSONObject(json).getJSONObject("entry").getJSONObject("media$group");
			JSONArray contents = group.getJSONArray("media$content");
			String low = null;
			for (int i = 0; i < contents.length(); i++) {
				JSONObject c = contents.getJSONObject(i);
				int format = c.optInt("yt$format");
				if (format == 6) {
					data.rtspUrl = c.getString("url");
				} else if (format == 1) {
					low = c.getString("url");
				}
			}
			if (data.rtspUrl == null) {
				data.rtspUrl = low;
			}
			JSONObject duration = group.optJSONObject("yt$duration");
			if (duration != null) {
				data.duration = duration.optString("seconds", null);
			}
		} catch (MalformedURLException e) {
			MATLog.e(Valnovel_Test_P2.TAG, "not a video address: " + urlYoutube);
		} catch (JSONException e) {
			MATLog.e(Valnovel_Test_P2.TAG, "video feed not readable: " + e.getMessage());
		}
		return data;
	}

	/**
	 * The first &lt;video&gt; element of the HTML, or null.
	 */
	public static String getVideoS(String html) {
		if (html == null) {
			return null;
		}
		Matcher m = VIDEO_TAG.matcher(html);
		return m.find() ? m.group() : null;
	}

	/**
	 * The first src address inside a &lt;video&gt; element (its own or a &lt;source&gt;'s), or
	 * null.
	 */
	public static String getVideoSrc(String video) {
		if (video == null) {
			return null;
		}
		Matcher m = SRC_ATTR.matcher(video);
		return m.find() ? m.group(1) : null;
	}

	/**
	 * Copies src to dst; true on success.
	 */
	public static boolean copyFile(File src, File dst) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			return true;
		} catch (IOException e) {
			MATLog.e(Valnovel_Test_P2.TAG, "copy failed: " + src + " -> " + dst);
			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	/**
	 * A new, not yet existing file in the shared Pictures/Valnovel folder, named from the current
	 * time and ending in extension (e.g. ".png").
	 */
	public static File getSaveImageFile(String extension) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"Valnovel");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		return new File(dir, name + extension);
	}

	/**
	 * Lets the media scanner add the saved picture to the gallery.
	 */
	public static void scanPhotos(String path, Context context) {
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}

	/**
	 * The file path behind a picked content or file Uri, or null when it has none.
	 */
	public static String uriToPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}

	/**
	 * The text after the last dot of a file name ("a.png" gives "png"), "" without a dot.
	 */
	public static String getExtensionName(String filename) {
		if (filename == null) {
			return "";
		}
		int dot = filename.lastIndexOf('.');
		return (dot < 0 || dot < filename.lastIndexOf('/')) ? "" : filename.substring(dot + 1);
	}

	/**
	 * A new array with the elements of first followed by those of second.
	 */
	public static <T> T[] concat(T[] first, T[] second) {
		T[] result = Arrays.copyOf(first, first.length + second.length);
		System.arraycopy(second, 0, result, first.length, second.length);
		return result;
	}

	public static void setBoldText(TextView tv) {
		tv.getPaint().setFakeBoldText(true);
	}

	public static void setUnderLineText(TextView tv) {
		tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
	}

	/**
	 * Sets the list's height to the sum of its rows and dividers, so it shows every row inside a
	 * scrolling parent.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int total = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			total += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (params == null) {
			return;
		}
		params.height = total + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	/**
	 * A short toast for developers; shown only in debug builds.
	 */
	public static void showDebugToastMsg(Context context, String msg) {
		if (BuildConfig.DEBUG) {
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Shows msg with an OK button; the listener hears when OK closes the dialog.
	 */
	public static void showOkConfirmDialog(Activity activity, String msg,
			final PromptInfoWindow.PromptInfoListener<String> listener) {
		MATAlertDialog.showAlertDialog(activity, msg, null, false, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (listener != null) {
					listener.onPromptInfoWindowClosed(null);
				}
			}
		});
	}

	/**
	 * Stops the music and closes every open screen.
	 */
	public static void exitApplication(Activity activity) {
		Valnovel_Test_P2.getInstance().getPlayerEngineInterface().stop();
		ScreenManager.getScreenManager().popAllActivity();
	}

	/**
	 * Whether the user lets the app use and show the device location.
	 */
	public static boolean isShowLocation() {
		return showLocation;
	}

	/**
	 * Sets the location setting and saves it under "show_location".
	 */
	public static void setIsShowLocation(Context context, boolean show) {
		showLocation = show;
		DataStoreUtil.getInstance(context).setDataBooleanDb(KEY_SHOW_LOCATION, show);
	}
}
