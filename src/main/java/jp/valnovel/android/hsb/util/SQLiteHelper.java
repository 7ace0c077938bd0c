/*
 * Defines the local SQLite database alarm_db, version 1, with three tables for alarms, resources
 * and sleep timers. SQLiteOpenHelper calls onCreate the first time the database is opened. save is
 * an update-or-insert helper that works on any open database.
 */
package jp.valnovel.android.hsb.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class SQLiteHelper extends SQLiteOpenHelper {
    
    public static final String DB_NAME = "alarm_db";
    public static final String TABLE_NAME_ALARM = "t_alarm";
    public static final String TABLE_NAME_RESOURCE = "t_resource";
    public static final String TABLE_NAME_SLEEPTIMER = "t_sleeptimer";
    public static final int DB_VER = 1;
    private Context mContext;

    public SQLiteHelper(Context context) {
        super(context, DB_NAME, null, DB_VER);
        mContext = context;
    }

    /**
     * Updates the rows matching the raw where clause and inserts values as a new row only when no
     * row matched. A null wheres updates every row, so in that case an insert happens only on an
     * empty table.
     */
    public static void save(SQLiteDatabase db, String tableName, ContentValues values, String wheres) {
        int lines = db.update(tableName, values, wheres, null);
        if (lines == 0) {
            db.insert(tableName, null, values);
        }
    }

     @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets these statements run again without failing on tables that already
        // exist. Each table is keyed by an autoincrement _id.
        String sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_ALARM 
                + "(_id integer primary key autoincrement,"
                + "name VARCHAR , "
                + "hour INTEGER ,"
                + "minute INTEGER,"
                + "sound VARCHAR,"
                + "voice VARCHAR,"
                + "status INTEGER,"
                + "is_snooze INTEGER);";
        db.execSQL(sql);
        // Resource rows hold a server id, a version number and a local path alongside their
        // display text.
        sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_RESOURCE 
                + "(_id integer primary key autoincrement,"
                + "type INTEGER ,"
                + "server_id INTEGER,"
                + "display_name VARCHAR ,"
                + "text VARCHAR ,"
                + "updated_at VARCHAR,"
                + "version INTEGER,"
                + "path VARCHAR);";
        db.execSQL(sql);
        
        // The sleep timer table has the alarm columns except name and is_snooze.
        sql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_SLEEPTIMER
                + "(_id integer primary key autoincrement,"
                + "hour INTEGER ,"
                + "minute INTEGER,"
                + "sound VARCHAR,"
                + "voice VARCHAR,"
                + "status INTEGER);";
        db.execSQL(sql);
        
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqlitedatabase, int oldver, int newver) {
    }

}
