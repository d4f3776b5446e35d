/*
 * Keeps favourite-channel keys in a SQLite file in the app's files folder, opened lazily and then
 * reused. Every public method is synchronized on the instance and starts with openDatabase, which
 * reopens the file if needed and creates the table if it is missing, so callers need no setup
 * call. If openDatabase reports false, allChannels returns an empty list and the writes do
 * nothing.
 */
package com.tortadex.imaxlive;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * SQLite store of favourite channels. Keys are the portal address followed by the channel name, so
 * each portal keeps its own favourites.
 */
public class FavouriteDB {
	/**
	 * Null until the first call. After that it stays open and is reused by later calls.
	 */
	SQLiteDatabase db = null;
	Context context;

	public FavouriteDB(Context c) {
		context = c;
	}

	private synchronized boolean openDatabase() {
		if (db != null && db.isOpen()) {
			return true;
		}
		db = SQLiteDatabase.openOrCreateDatabase(new File(context.getFilesDir(), "favourites.db"), null);
		// The UNIQUE constraint on channel is what lets addChannel skip a key that is already
		// stored.
		db.execSQL("CREATE TABLE IF NOT EXISTS main.favourites (pk_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, channel VARCHAR(200) NOT NULL UNIQUE)");
		return db.isOpen();
	}

	/**
	 * Keys in the order they were added.
	 */
	public synchronized List<String> allChannels() {
		List<String> channels = new ArrayList<String>();
		if (openDatabase()) {
			// AUTOINCREMENT gives each insert a larger pk_id, so this order is insertion order. A
			// key that is removed and added again goes to the end.
			Cursor cursor = db.rawQuery("SELECT channel FROM main.favourites ORDER BY pk_id", null);
			while (cursor.moveToNext()) {
				channels.add(cursor.getString(0));
			}
			cursor.close();
		}
		return channels;
	}

	public synchronized void addChannel(String channel) {
		if (openDatabase()) {
			// OR IGNORE makes adding a duplicate key a no-op, so the key keeps its original
			// position.
			db.execSQL("INSERT OR IGNORE INTO main.favourites (channel) VALUES(?)", new Object[] {channel});
		}
	}

	public synchronized void removeChannel(String channel) {
		if (openDatabase()) {
			// Matches the exact key only. A key that is not stored changes nothing.
			db.execSQL("DELETE FROM main.favourites WHERE channel=?", new Object[] {channel});
		}
	}
}
