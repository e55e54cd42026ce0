/*
 * Persists one serialized service state object in a one-column SQLite table and reads it back. The
 * static helpers create a fresh helper for each call and close it afterwards. Saving replaces the
 * table contents inside a transaction, and reading returns the first row's object, or null when
 * there is no row or a step fails.
 */
package com.telvovia.sipphone.fcccommon.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telvovia.commonlib.utils.Log;
import com.telvovia.commonlib.utils.SerializableUtils;

public class DbHelper extends SQLiteOpenHelper {
	
	private	static final int DB_VERSION = 1;
	private	static final String DB_NAME	= "voipclient.db";
	private	static final String SERVICE_STATE_TABLE_NAME = "service_state";

	public DbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A single BLOB column holds the whole serialized state; no key is needed because saving
		// leaves at most one row.
		db.execSQL("CREATE TABLE " + SERVICE_STATE_TABLE_NAME + " " + "(state BLOB);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	
	}
	
	/**
	 * Returns null when no database could be opened; a failed read-only attempt falls through to
	 * the writable attempt.
	 */
	private SQLiteDatabase openDatabase(boolean readOnly) {
		SQLiteDatabase db = null;
		
		if (readOnly) {
			try {
				return getReadableDatabase();
			} catch (Exception e) {
				Log.e("SipServiceDbHelper::openDatabase: Failed to open readonly database", e);
			}
		}

		// Falls back to a writable database if the readonly one could not be opened
		try {
			db = getWritableDatabase();
		} catch (Exception e) {
			Log.e("SipServiceDbHelper::openDatabase: Failed to open writeable database", e);
		}
		
		return db;
	}
	
	public static void saveServiceState(Context context, VoIPClientServiceState state) {
		DbHelper helper = new DbHelper(context);
		helper.saveServiceState(state);
		helper.close();
	}

	public static VoIPClientServiceState readServiceState(Context context) {
		VoIPClientServiceState		state = null;
		DbHelper	helper = new DbHelper(context);
		state = helper.readServiceState();
		helper.close();
		return state;
	}

	private void saveServiceState(VoIPClientServiceState state) {
		SQLiteDatabase db = openDatabase(false);
		if (db != null) {
			try {
				// Delete and insert share one transaction: if serialization or the insert throws,
				// setTransactionSuccessful is skipped and endTransaction rolls back the delete, so
				// the previous row stays.
				db.beginTransaction();
				db.delete(SERVICE_STATE_TABLE_NAME, null, null);
				ContentValues values = new ContentValues();
				values.put("state", SerializableUtils.serializeObject(state));
				db.insertOrThrow(SERVICE_STATE_TABLE_NAME, null, values);
				db.setTransactionSuccessful();
			} catch (Exception e) { 
				Log.e("DbHelper::saveState: Failed to save state", e);
			} finally {
				try {
					db.endTransaction();
				} catch (Exception e) { }
				try {
					db.close();
				} catch (Exception e) { }
			}
		}
	}

	private VoIPClientServiceState readServiceState() {
		VoIPClientServiceState out_state = null;
		SQLiteDatabase db = openDatabase(false);
		
		if (db != null) {
			try {
				Cursor cursor = db.query(SERVICE_STATE_TABLE_NAME, new String[] {"state"}, null, null, null, null, null);
				if (cursor != null) {
					try {
						if (cursor.moveToFirst()) {
							try {
			  					byte[] blob = cursor.getBlob(cursor.getColumnIndexOrThrow("state"));
	  							// A blob that cannot be deserialized or cast is dropped without
	  							// logging, and the method returns null.
	  							out_state =  (VoIPClientServiceState) SerializableUtils.deserializeObject(blob);
			 				} catch (Exception e) { }
						}
					} finally {
						try {
							cursor.close();
						} catch (Exception e) { }
					}
				}
			} catch (Exception e) { 
				Log.e("DbHelper::readState: Failed to read state", e);
			} finally {
				try {
					db.close();
				} catch (Exception e) { }
			}
		}
		
		return out_state;
	}
}
