/*
 * Eviction relies on LinkedHashMap in access order: get and put move an entry to the end, and
 * removeEldestEntry, called after each insert, drops the head.
 */
package jp.valnovel.android.hsb.media;

import java.util.LinkedHashMap;
import java.util.Map;

import jp.valnovel.android.hsb.db.Database;

/**
 * Cache of downloaded tracks (track id to local file path) holding at most capacity entries. The
 * least recently used entry is dropped when a new one exceeds the capacity. Once a database is
 * set, each new entry is saved to it and a dropped entry is deleted from it (with its file).
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {
	private static final long serialVersionUID = 1L;

	private final int capacity;

	private transient Database db;

	public LRUCache(int capacity) {
		super(capacity + 1, 1f, true);
		this.capacity = capacity;
	}

	public void setDb(Database db) {
		this.db = db;
	}

	@Override
	public V put(K key, V value) {
		V old = super.put(key, value);
		if (db != null) {
			db.saveTrack(String.valueOf(key), String.valueOf(value));
		}
		return old;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		// Example with capacity 2: put a, put b, get a, then put c leaves size 3, so b, now the
		// least recently used, is deleted from the database and dropped.
		if (size() > capacity) {
			if (db != null) {
				db.deleteTrack(String.valueOf(eldest.getKey()));
			}
			return true;
		}
		return false;
	}
}
