/*
 * Stores known servers in a local SQLite table. getDatabase opens one writable database through
 * DatabaseHelper on first use and every later call reuses that handle; the helper creates the
 * server table or rebuilds it on upgrade. addServer inserts one row per call with no duplicate
 * check, getServersCursor reads all rows back in the table's column order, and the transaction
 * methods let callers group several writes into one commit or rollback.
 */
package com.welronor.jamcast.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local, client-side data storage for known servers.
 */
public class Data {
	
	
	public static class DatabaseHelper extends SQLiteOpenHelper
	{

		public DatabaseHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {			
			db.execSQL(SQL_CREATE_SERVER);
		}
		

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			Lager.i(TAG, "Upgrading database...");			
			// Steps are cumulative: upgrading from version 1 runs all three blocks, from version 3
			// only the last, and each block drops the server table, so stored servers do not
			// survive an upgrade.
			if (oldVersion < 2) {
				db.execSQL("DROP TABLE IF EXISTS server");
				db.execSQL("DROP TABLE IF EXISTS playlist");
				db.execSQL("DROP TABLE IF EXISTS playlist_detail");
				db.execSQL(SQL_CREATE_SERVER);
				
			}
			
			if (oldVersion < 3) {
				db.execSQL("DROP TABLE IF EXISTS server");
				db.execSQL(SQL_CREATE_SERVER);
			}
			
			if (oldVersion < 4) {
				db.execSQL("DROP TABLE IF EXISTS server");
				db.execSQL(SQL_CREATE_SERVER);
			}
		}
		
		
	}
	


	private static final String TAG = "Data";
	/**
	 * Raising this number makes existing installs run onUpgrade with their old version.
	 */
	private static final int DATABASE_VERSION = 4;
	private static SQLiteDatabase db;
	private static String DB_NAME = "jamcast_data";

	private static String SQL_CREATE_SERVER = "CREATE TABLE server (address string not null, port integer not null, usn text not null, friendly_name text not null, descriptor_url text not null, source_type integer not null, pairing_token text);";
	
	public static SQLiteDatabase getDatabase() {
		if (db == null) {
			DatabaseHelper helper = new DatabaseHelper(JamcastApplication.getContext(), DB_NAME, null, DATABASE_VERSION);
			db = helper.getWritableDatabase();
			
		}
		
		return db;
	}

	public static void addServer(Server server) {
		ContentValues values = new ContentValues();
		
		values.put("address", server.getAddress());
		values.put("port", server.getPort());
		values.put("friendly_name", server.getFriendlyName());
		values.put("usn", server.getUDN());
		values.put("descriptor_url", server.getDescriptorURL().toString());
		values.put("source_type", server.getSourceType());
		values.put("pairing_token", server.getPairingToken());
		
		getDatabase().insert("server", null, values);
		
	}
	
	public static Cursor getServersCursor() {
		return getDatabase().rawQuery("SELECT address, port, usn, friendly_name, descriptor_url, source_type, pairing_token FROM server", null);
	}
	
	public static void clearAllServers() {
		getDatabase().execSQL("DELETE FROM server");
	}
	
	public static void beginTransaction() {
		getDatabase().beginTransaction();
	}
	
	public static void commitTransaction() {
		// Marking success before endTransaction commits the writes; rollback ends without that
		// mark, so everything since beginTransaction is discarded.
		getDatabase().setTransactionSuccessful();
		getDatabase().endTransaction();
	}

	public static void rollback() {
		getDatabase().endTransaction();		
	}
	
}
