/*
 * Stores pairs of track id and track URL in a private SQLite playlist table, opening and closing
 * the database inside each call. The constructor creates the table, and saveTrack inserts only ids
 * that trackExists does not find. loadTrack copies every row, sorted by id, into the app-wide LRU
 * track cache. deleteTrack removes both the local music file named by the id and the id's row.
 */
package jp.valnovel.android.hsb.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import jp.valnovel.android.hsb.Valnovel_Test_P2;
import jp.valnovel.android.hsb.media.LRUCache;
import jp.valnovel.android.hsb.util.MATLog;
import jp.valnovel.android.hsb.util.StorageSpaceUtil;

public class DatabaseImpl implements Database {
	private static final String TABLE_PLAYLIST = "playlist";
	private static final String DB_NAME = "maturidroid";
	private Context mActivity;
	public DatabaseImpl(Context context) {
		this.mActivity = context;
		create();
	}
	/**
	 * Create the SQLite database and the table if it doesn't exist.
	 */
	private void create() {
		SQLiteDatabase db = getDb();
		String sqlPlaolist = "CREATE TABLE IF NOT EXISTS " + TABLE_PLAYLIST
				+ " (track_id VARCHAR UNIQUE, track_url VARCHAR);";
		db.execSQL(sqlPlaolist);
		db.close();
	}

	private SQLiteDatabase getDb() {
		// Each call opens a new handle, which each method here closes itself.
		return mActivity.openOrCreateDatabase(DB_NAME,
				Context.MODE_PRIVATE, null);
	}

	public void saveTrack(String track_id, String track_url) {
		MATLog.d(Valnovel_Test_P2.TAG, "++save Track to DB!");
		// Checking first means an id already stored keeps its original URL instead of being
		// replaced.
		if(trackExists(track_id)){
			MATLog.w(Valnovel_Test_P2.TAG, "++Track exists!");
		}else{
			SQLiteDatabase db = getDb();
			ContentValues values = new ContentValues();
			values.put("track_id", track_id);
			values.put("track_url", track_url);
			db.insert(TABLE_PLAYLIST, null, values);
			db.close();
		}
	}

	public void loadTrack() {
		MATLog.w(Valnovel_Test_P2.TAG, "++从数据库，加载缓存文件！");
		LRUCache<String, String> trackCache = Valnovel_Test_P2.getInstance()
				.getTrackCache();
		SQLiteDatabase db = getDb();
		String[] columns = { "track_id", "track_url" };
		Cursor query = db.query(TABLE_PLAYLIST, columns, null, null, null, null,
				"track_id ASC");
		if (query != null) {
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// body never runs.
			query.moveToFirst();
			MATLog.d(Valnovel_Test_P2.TAG,
					"++Load [" + query.getCount() + "] item tracks!+++");
			while (!query.isAfterLast()) {
				int columnId = query.getColumnIndex("track_id");
				int columnIdstr = query.getColumnIndex("track_url");
				trackCache.put(query.getString(columnId),
						query.getString(columnIdstr));
				MATLog.d(Valnovel_Test_P2.TAG,
						"++ name : " + query.getString(columnId) + ";  url :"
								+ query.getString(columnIdstr));
				query.moveToNext();
			}
		}
		query.close();
		db.close();
	}
	public void deleteTrack(String track_id){
		SQLiteDatabase db = getDb();
		// The cached audio file sits in the music directory under the track id as its file name,
		// and it is removed before the row.
		File currentSong = new File(StorageSpaceUtil.getMusicDir(), track_id);
		if (currentSong.exists()) { 
			currentSong.delete();
			MATLog.d(Valnovel_Test_P2.TAG, "+++超出缓存大小，delete local song file.");
		}
		String whereClause  = "track_id = ?"; 
		String[] whereArgs  = { track_id };
		db.delete(TABLE_PLAYLIST, whereClause, whereArgs);
		MATLog.d(Valnovel_Test_P2.TAG, "+++超出缓存大小，删除表数据");
		db.close();
	}
	public boolean trackExists(String track_id){
		boolean value = false;
		SQLiteDatabase db = getDb();
		String selection = "track_id = ?";
		String[] columns = { "track_id" };
		String[] selectionArgs = { track_id };
		Cursor query = db.query(TABLE_PLAYLIST, columns, selection, selectionArgs, null, null,
				null);
		// Any matching row counts as existing, and the UNIQUE column keeps the count at zero or
		// one.
		if (query != null && query.getCount() > 0) {
			value = true;
		}
		query.close();
		db.close();
		return value;
	}
}
