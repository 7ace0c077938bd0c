/*
 * Provides app-private Music and Pictures folders on internal or external storage and reports disk
 * space for a folder. Internal folders are created when needed under the app's files directory.
 * External ones come from the platform and are null when external storage is not mounted. The
 * space methods share one cached StatFs.
 */
package jp.valnovel.android.hsb.util;

import android.app.Application;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

import jp.valnovel.android.hsb.Valnovel_Test_P2;

public class StorageSpaceUtil {

	private static StatFs statfs;
	
	/**
	 * 内部存储下files文件夹
	 * @param type
	 * @return
	 */
	private static File getFilesDir(String type) {
		Application app = Valnovel_Test_P2.getInstance();
		// The app's internal files dir plus type, e.g. files/Music for DIRECTORY_MUSIC.
		String path = app.getFilesDir().getPath() + "/" + type;
		File dir = new File(path);
		if(!dir.exists())
			dir.mkdirs();
		return dir;
	}

	/**
	 * 内部下files/Music
	 * @return
	 */
	public static File getMusicDir() {
		return getFilesDir(Environment.DIRECTORY_MUSIC);
	}
	
	/**
	 * 内部下files/Pictures
	 * @return
	 */
	public static File getPicDir() {
		return getFilesDir(Environment.DIRECTORY_PICTURES);
	}
	
	/**
	 * 返回内部存储总大小
	 * @return
	 */
	public static long getDirSize(File dir) {
		StatFs stat = getStatFs(dir.getPath());
		// Cast to long before multiplying so large volumes don't overflow int: 4096-byte blocks
		// times 1,000,000 blocks is 4,096,000,000, which is past the int limit.
		return (long) stat.getBlockSize() * stat.getBlockCount();
	}
	
	/**
	 * 返回内部存储可用存储容量
	 * @return
	 */
	public static long getDirFreeSize(File dir) {
		StatFs stat = getStatFs(dir.getPath());
		// Counts only the blocks available to the app, which can be fewer than the raw free
		// blocks.
		return (long) stat.getBlockSize() * stat.getAvailableBlocks();
	}
	
	/**
	 * 根据名称获取外部存储路径："Pictures"，"Music"
	 * 
	 * @param type
	 * @return
	 */
	private static File getExternalFilesDir(String type) {
		return !hasExternal() ? null : Valnovel_Test_P2.getInstance().getExternalFilesDir(type);
	}

	/**
	 * 外部sd下 files/Music
	 * 
	 * @return
	 */
	public static File getExtMusicDir() {
		return getExternalFilesDir(Environment.DIRECTORY_MUSIC);
	}

	/**
	 * 外部sd下 files/Pictures
	 * 
	 * @return
	 */
	public static File getExtPicDir() {
		return getExternalFilesDir(Environment.DIRECTORY_PICTURES);
	}

	/**
	 * 是否存在外部存储
	 * 
	 * @return
	 */
	public static boolean hasExternal() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}
	
	
	/**
	 * One StatFs is created on first use and pointed at each later path with restat, so all
	 * callers share the same instance.
	 */
	private static StatFs getStatFs(String path) {
        if (statfs == null) {
            statfs = new StatFs(path);
        } else {
            statfs.restat(path);
        }
        return statfs;
    }
	
}
