/*
 * Builds file names and paths for downloaded tracks, and downloads a batch of URLs into local
 * directories on a background thread. FileDownload works through its DownloadPakge items in order.
 * It skips a file that already exists; otherwise it streams the file into a "~" file that is
 * renamed when complete, and reports each outcome through DownloadListener. Every MATDownloading
 * update is posted to the activity's handler, while the listener is called directly on the worker
 * thread.
 */
package jp.valnovel.android.hsb.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

import jp.valnovel.android.hsb.activity.BaseActivity;
import jp.valnovel.android.hsb.api.PlaylistEntry;
import jp.valnovel.android.hsb.view.MATDownloading;

public class DownloadHelper {
	protected static String TAG = DownloadHelper.class.getSimpleName();
	public static String ENCODING_MP3 = "mp3";
	
	/**
	 * Shared by every FileDownload call and only touched inside Runnables posted to the activity's
	 * handler; the weak reference lets the owning activity be collected while the view stays
	 * cached.
	 */
	static MATDownloading downloadingView = null;
	private static WeakReference<BaseActivity> downloadingActivity = null;
	
	/**
	 * Formats track number and name as "%02d - %s" plus an extension: track 3 named "Intro" with
	 * "mp3" gives "03 - Intro.mp3", and any other non-null encoding gives "03 - Intro.ogg".
	 */
	public static String getFileName(PlaylistEntry entry, String encoding) {
		String result = "%02d - %s";
		if (encoding.equals(ENCODING_MP3)) {
			result += ".mp3";
		} else {
			result += ".ogg";
		}
		result = String.format(result, entry.getTrack().getNumAlbum(),
				entry.getTrack().getName());
		return result;
	}

	/**
	 * The result starts with a slash so it can be appended straight to a directory path.
	 */
	public static String getRelativePath(PlaylistEntry entry) {
		String result = String.format("/%s/%s", entry.getAlbum().getArtistName(),
				entry.getAlbum().getName());
		return result;
	}

	/**
	 * Joins without adding a separator, so "/cache" gives "/cache/Artist/Album".
	 */
	public static String getAbsolutePath(PlaylistEntry entry, String play_cache_dir) {
		return play_cache_dir + getRelativePath(entry);
	}
	
	/**
	 * Points at a "music" folder at the root of external storage.
	 */
	public static String getDownloadPath() {
		return new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/music").toString();
	}

    /**
     * Pairs a source URL with a target directory and a caller object; the local file name is taken
     * from the URL inside FileDownload.
     */
    public static class DownloadPakge {
        private String url;
        private String path;
        private Object object;

        public DownloadPakge(String url, Object object, String path) {
            this.url = url;
            this.path = path;
            this.object = object;
        }

        public String getUrl() {
            return url;
        }

        public String getPath() {
            return path;
        }

        public Object getObject() {
            return object;
        }
    }

	/**
	 * Returns at once while the work runs on a new thread; packages are handled one after another,
	 * and a false result from onFailure stops the remaining ones.
	 */
	public static void FileDownload(final BaseActivity activity, final DownloadListener listener, final DownloadPakge... pakges) {
		new Thread(new Runnable() {
			@Override
			public void run () {
				
				activity.getHandler().post(new Runnable() {
					public void run() {
						// The view is static, so it is reused by later calls from the same
						// activity and created again for a different one.
						if (downloadingView == null || downloadingActivity == null
								|| downloadingActivity.get() != activity) {
							downloadingView = new MATDownloading(activity);
							downloadingActivity = new WeakReference<BaseActivity>(activity);
							downloadingView.setEnableCancel(false);
						}
                        // Counts only files missing at this moment, so with three packages of
                        // which one is already on disk the view is shown for 2.
                        int size = 0;
                        for (DownloadPakge pakge : pakges) {
                            String url = pakge.getUrl();
                            String path = pakge.getPath();
                            String filename = url.substring(url.lastIndexOf("/") + 1);
                            File file = new File(path, filename);
                            if (!file.exists()) {
                                size++;
                            }
                        }
						downloadingView.show(size);
					}
				});

				
				for (final DownloadPakge pakge : pakges) {
					
					String url = pakge.getUrl();
					String path = pakge.getPath();
					String filename = url.substring(url.lastIndexOf("/") + 1);
					File file = new File(path, filename);
					if (!file.exists()) {
						FileOutputStream fos = null;
						InputStream is = null;
						try {
							URL _url = new URL(url);
							URLConnection conn = _url.openConnection();
							conn.setConnectTimeout(30000);
							conn.setReadTimeout(30000);
							is = conn.getInputStream();
							// getContentLength gives -1 when the server sends no length; the value
							// is passed to the view only when the batch holds a single package.
							final int conn_len = conn.getContentLength();

							if (pakges.length == 1) {
								activity.getHandler().post(new Runnable() {
									public void run() {
										downloadingView.justOne(conn_len);
									}
								});
							}

							// download into a temporary "~" file, renamed once complete
							file = new File(path, filename+"~");
							// A leftover "~" file from an interrupted run is removed first; since
							// the final name appears only after the whole stream is written, a
							// partial download is never taken as existing by the check above.
							if (file.exists()) file.delete();
							MATLog.e("FileDownload", "创建中间文件--"+file.getAbsolutePath());
							file.createNewFile();
							fos = new FileOutputStream(file);
							int n = 1024;
							byte[] b = new byte[n];
							int len = -1;
							while ((len = is.read(b)) != -1) {
								fos.write(b, 0, len);

								// Copied into a final local so the posted Runnable can capture the
								// byte count of this read, at most 1024.
								final int temp = len;
								activity.getHandler().post(new Runnable() {
									public void run() {
										downloadingView.changeProgress(temp);
									}
								});
							}
							fos.flush();
							fos.close();
							is.close();
							MATLog.e("FileDownload", "下载成功--"+file.getAbsolutePath());
							
							file.renameTo(new File(path, filename));
							MATLog.e("FileDownload", "已重命名--"+file.getAbsolutePath());
							listener.onSuccess(filename, path, pakge);
						} catch (final Exception e) {
							MATLog.e("FileDownload", "下载失败");
							try {
								fos.close();
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							// Removes the incomplete file; onFailure then decides whether the loop
							// continues (true) or breaks (false), and the finally block still runs
							// after a break.
							file.delete();
							boolean shouldShowTips = listener.onFailure(e, pakge);
							
							if (!shouldShowTips) {
								break;
							}
							e.printStackTrace();
						} finally {
                            // Runs after every attempted download, whether it succeeded or failed.
                            activity.getHandler().post(new Runnable() {
                                public void run() {
                                    downloadingView.dismiss(false);
                                }
                            });
						}
					} else {
						MATLog.e("FileDownload", "文件已存在--"+path+"/"+filename);
						
						// An existing file causes no network access; only the listener is told.
						listener.onExisted(filename, path, pakge);
					}
				}
				// Also reached after a break from onFailure, so the batch ends with dismiss(true).
				activity.getHandler().post(new Runnable() {
					public void run() {
						downloadingView.dismiss(true);
					}
				});
                MATLog.d(TAG, "out of download");
			}
		}).start();
	}
	
	/**
	 * Callbacks run on the download thread, not on the activity's handler, so UI work in them
	 * needs to be posted by the implementer.
	 */
	public interface DownloadListener {
		void onSuccess(String filename, String path, DownloadPakge obj);
		void onExisted(String filename, String path, DownloadPakge obj);
		boolean onFailure(Exception e, DownloadPakge obj);
	}
}
