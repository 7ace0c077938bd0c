package jp.valnovel.android.hsb.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Maps one entity type to and from SQLite rows.
 */
public abstract class DatabaseBuilder<T> {

    /**
     * Build the entity from the given cursor.
     */
    public abstract T build(Cursor c);

    /**
     * Return the ContentValues for the given entity.
     */
    public abstract ContentValues deconstruct(T t);

}
