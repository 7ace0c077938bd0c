/*
 * Keeps a SQLite table of schedule ids, each with an integer point, created on first open and
 * rebuilt on any schema version change. addRecord inserts a row with point 0 only when a count
 * query finds no row for that schedule id. As a result, repeated calls for the same id leave a
 * single row.
 */
package jp.valnovel.android.hsb.biz;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class FireSqliteBiz extends SQLiteOpenHelper {
	public static final String TN_FIRE_POINT_INFO = "fire_point_info";
	private static final String DB_NAME = "fire.db";
	private static final int VERSION = 1;

	public FireSqliteBiz(Context context) {
		super(context, DB_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(String
				.format("CREATE TABLE IF NOT EXISTS %s (schedule_id integer primary key , point integer)",
						TN_FIRE_POINT_INFO));
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version change discards all stored points, and onCreate then recreates an empty table.
		db.execSQL(String.format("DROP TABLE IF EXISTS %s", TN_FIRE_POINT_INFO));
		onCreate(db);
	}

	/**
	 * Opens a writable handle and closes it before returning, so a caller should not hold on to
	 * it.
	 */
	public void addRecord(int schedule_id) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor cursor = db.rawQuery(String.format(
				"select count(schedule_id) from %s where schedule_id=?;",
				TN_FIRE_POINT_INFO), new String[] { schedule_id + "" });
		// When the cursor is null or has no row, nothing is inserted.
		if (cursor != null && cursor.moveToNext()) {
			int result = cursor.getInt(0);
			if (result == 0) {
				db.execSQL(String.format(
						"insert into %s (schedule_id,point) values(?,?);",
						TN_FIRE_POINT_INFO), new Object[] { schedule_id, 0 });
			}
		}
		db.close();
	}
}
