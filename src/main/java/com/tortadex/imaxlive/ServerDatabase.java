/*
 * Keeps server settings and per-server channel lists in a SQLite file in the app's private files
 * directory, opening it on first use. A single instance is made with createInstance and later
 * fetched with getInstance. Every public method is synchronized on that instance, reopens the
 * database if needed and skips its work when opening fails. getServers rebuilds Server's static
 * list from the servers table, so it must run before anything reads that list. The last played
 * channel sits in a one-row table that is created on demand.
 */
package com.tortadex.imaxlive;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.Vector;

public class ServerDatabase {
	SQLiteDatabase db = null;
	Context context;
	static ServerDatabase instance;
	
	/**
	 * Not synchronized: the first context passed is kept and later ones are ignored. getInstance
	 * returns null until this has run.
	 */
	public static ServerDatabase createInstance (Context context) {
		if (instance == null) {
			instance = new ServerDatabase(context);
		}
		return instance;
	}
	
	public static ServerDatabase getInstance() {
		return instance;
	}
	
	
	public ServerDatabase(Context c) {
		context = c;
	}
	
	private synchronized boolean openDatabase () {
		if (db != null && db.isOpen()) {
			return true;
		}
		
		File file = new File(context.getFilesDir(), "bsmarttv2.db");
		
		// Tables and the default row are created only when the file does not yet exist; an
		// existing file is opened as is.
		if (!file.exists()) {
			db = SQLiteDatabase.openOrCreateDatabase(file, null);
			db.execSQL("CREATE  TABLE main.servers (pk_id INTEGER PRIMARY KEY NOT NULL , server VARCHAR(100) NOT NULL, mac VARCHAR(50), user VARCHAR(100), password VARCHAR(100), use_credential INTEGER, is_active INTEGER )");
			db.execSQL("CREATE  TABLE main.channels (pk_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , server_id INTEGER NOT NULL, channel VARCHAR(100) NOT NULL )");
			// Seeds one empty, inactive server with pk_id 1, so a fresh database lists exactly one
			// server.
			db.execSQL("INSERT INTO main.servers (pk_id, server, mac, user, password, use_credential, is_active) VALUES(1,'', '', '', '', 0, 0)");
		} else {
			db = SQLiteDatabase.openOrCreateDatabase(file, null);
		}
		
	    return (db != null && db.isOpen());
	}
	

	/**
	 * Clears Server's static list before opening, so when this returns null because the database
	 * cannot be opened, that list is left empty.
	 */
	public synchronized Vector<Server> getServers () {
		Vector<Server> servers = new Vector<Server>();
		Server.clear();
		if (!openDatabase()) {
			return null;
		}
		Cursor cursor = db.rawQuery("SELECT * FROM main.servers", null);
		while (cursor.moveToNext()) {
			int id = cursor.getInt(cursor.getColumnIndex("pk_id"));
			String host = cursor.getString(cursor.getColumnIndex("server"));
			String user = cursor.getString(cursor.getColumnIndex("user"));
			String password = cursor.getString(cursor.getColumnIndex("password"));
			int use_credential = cursor.getInt(cursor.getColumnIndex("use_credential"));
			int is_active = cursor.getInt(cursor.getColumnIndex("is_active"));
			String mac = cursor.getString(cursor.getColumnIndex("mac"));
			Server s = new Server(id, host, mac);
			
			// Credentials are kept only if both user and password are non-empty, and the use flag
			// counts only in that case; for example, user "a" with an empty password gives a
			// server with no credentials and use off.
			if (!user.isEmpty() && !password.isEmpty()) {
				s.setCredential(user, password);

				if (use_credential != 0) {
					s.useCredential(true);
				}
			}

			if (is_active != 0) {
				s.setActive(true);
			}
						
			servers.add(s);
			
			Server.addServer(s);
		}
		cursor.close();
		
		return servers;		
	}
	
	/**
	 * Text values are bound as parameters; String.valueOf turns a null argument into the text
	 * "null". The flags and id are joined into the SQL as integers.
	 */
	public synchronized void updateServer (int id, String host, String mac, String user, String password, int use_credential, int is_active) {
		if (openDatabase()) {
			db.execSQL(
					"UPDATE main.servers SET " +
					"server=?," +
					"mac=?," +
					"user=?," +
					"password=?," +
					"use_credential="+ use_credential +"," +
					"is_active="+ is_active +" " +
					" WHERE pk_id="+ id,
					new Object[] {String.valueOf(host), String.valueOf(mac), String.valueOf(user), String.valueOf(password)});
		}
	}
	

	public synchronized void insertChannel (int server_id, String channel) {
		if (openDatabase()) {
			db.execSQL("INSERT INTO main.channels (server_id, channel) VALUES("+ server_id +", ?)", new String[] {channel});
		}		
	}

	public synchronized void deleteChannels (int server_id) {
		if (openDatabase()) {
			db.execSQL("DELETE FROM main.channels WHERE server_id="+ server_id);
		}		
	}
	
	public synchronized void deleteChannel (int id) {
		if (openDatabase()) {
			db.execSQL("DELETE FROM main.channels WHERE pk_id="+ id);
		}		
	}

	public synchronized String getLastPlayedChannel () {
		String channel = null;
		
		if (openDatabase()) {
			// Created here because openDatabase's schema does not include this table. Returns null
			// when row 1 is absent.
			db.execSQL("CREATE TABLE IF NOT EXISTS main.last_channel (pk_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL ,channel VARCHAR(100) NOT NULL )");
			Cursor cursor = db.rawQuery("SELECT * FROM main.last_channel WHERE pk_id=1", null);		
			if (cursor.moveToNext()) {
				channel = cursor.getString(cursor.getColumnIndex("channel"));
			}
			cursor.close();
		}
		return channel;
	}
	
	public synchronized void setLastPlayedChannel (String channel) {
		if (openDatabase()) {
			db.execSQL("CREATE TABLE IF NOT EXISTS main.last_channel (pk_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL ,channel VARCHAR(100) NOT NULL )");
			// The nested call works because synchronized locks are reentrant. A null result means
			// row 1 is missing, so it is inserted with an explicit pk_id of 1; otherwise that row
			// is updated.
			if (getLastPlayedChannel() == null) {
				db.execSQL("INSERT INTO main.last_channel (pk_id, channel) VALUES(1, ?)", new Object[] {String.valueOf(channel)});
			} else {
				db.execSQL("UPDATE main.last_channel SET channel=? WHERE pk_id=1 ", new Object[] {String.valueOf(channel)});
			}
		}
				
	}
	
	/**
	 * Plain row holder; as an inner class, each instance needs an enclosing ServerDatabase, which
	 * getChannels supplies.
	 */
	public class DbChannel {
		public int id;
		public int serverId;
		public String channel;		
	}
	
	/**
	 * Returns an empty vector, never null, when the database can't be opened or the server has no
	 * channels.
	 */
	public synchronized Vector<DbChannel> getChannels (int server_id) {
		Vector<DbChannel> channels = new Vector<DbChannel>();
		
		if (openDatabase()) {
			Cursor cursor = db.rawQuery("SELECT * FROM main.channels WHERE server_id="+ server_id, null);
			
			while (cursor.moveToNext()) {
				int id = cursor.getInt(cursor.getColumnIndex("pk_id"));
				int sid = cursor.getInt(cursor.getColumnIndex("server_id"));
				String channel = cursor.getString(cursor.getColumnIndex("channel"));
				
				DbChannel dc = new DbChannel();
				dc.id = id;
				dc.serverId = sid;
				dc.channel = channel;
				channels.add(dc);
			}
			
			cursor.close();
		}
		
		
		return channels;
	}
	
}
