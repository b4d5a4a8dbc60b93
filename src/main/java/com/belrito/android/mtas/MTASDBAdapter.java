/*
 * Stores call logs in a local SQLite table, with each row tagged by the SIP user name from the
 * current configuration. Every query and delete filters on that name, so each login sees only its
 * own entries. open() must be called before any other method, because all of them use the database
 * it sets up. close() releases that database. Reading all logs first removes the current login's
 * entries older than the fourteen-day cutoff, then returns the rest, newest first. On a schema
 * upgrade the table is dropped and recreated, and the logs that could still be read are inserted
 * again.
 */
package com.belrito.android.mtas;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;

import org.belrito.common.application.ClientCommonApplication;

public class MTASDBAdapter {

	private static final String DATABASE_TABLE_CALLLOGS = "calllogs";
	
	public static final String KEY_ROWID = "_id";
	public static final String KEY_USER_ID = "user_id";
	public static final String KEY_LOGIN_NAME = "login_name";
	public static final String KEY_CALLLOG_TYPE = "calllog_type";
	public static final String KEY_CALLLOG_DATE = "calllog_date";

	private SQLiteDatabase mDb;
	private static int DATABASE_VERSION = 1;

	private static String DATABASE_NAME = "mtas_database";

	private DatabaseHelper mDbHelper;

    /**
     * 1000*60*60*24*14 = 1,209,600,000, which still fits in an int (its maximum is 2,147,483,647).
     */
    private static final int FOURTEEN_DAYS_IN_MILLIS = 1000 * 60 * 60 * 24 * 14;

        private static final String CALLLOGS_DATABASE_CREATE =
    "create table calllogs (_id integer primary key autoincrement, "
    + "user_id text not null, "
    + "login_name text not null, "
    + "calllog_type integer not null, "
    + "calllog_date integer not null);";    
    
    /**
     * SQLiteOpenHelper calls onCreate when the database file is first made and onUpgrade when
     * DATABASE_VERSION is raised above the stored version.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CALLLOGS_DATABASE_CREATE);            
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// getAllCallLogs works through the outer mDb field, so any failure there is swallowed
			// and the upgrade goes on with an empty table. Only the current login's entries inside
			// the cutoff window can be carried over. Inserting them again gives them new row ids
			// and the current login name.
			ArrayList<MTASCallLog> existingLogs = null;

			// keep the existing call logs if they can still be read
			try {
				existingLogs = getAllCallLogs();
			} catch (Exception e) {
				// do nothing
			}

			db.execSQL("DROP TABLE IF EXISTS calllogs");
			onCreate(db);

			if (existingLogs != null) {
				for (MTASCallLog existingCallLog : existingLogs) {
					createCallLog(existingCallLog.getNumber(),
							existingCallLog.getDate(), existingCallLog.getType());
				}
			}
        }
    }

	/**
	 * Returns this so that construction and opening can be chained. getWritableDatabase triggers
	 * onCreate or onUpgrade when they are needed.
	 */
	public MTASDBAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(ClientCommonApplication.getInstance());
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		mDbHelper.close();
	}
	
	public void deleteCallLog(long rowId) {
		// The row is deleted only if it also belongs to the current login, so an id from another
		// login removes nothing.
		mDb.delete(DATABASE_TABLE_CALLLOGS, KEY_ROWID
				+ "=\"" + rowId + "\""
				+ " AND " + KEY_LOGIN_NAME
				+ "=?", new String[] { String.valueOf(ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName()) });
	}
	
	/**
	 * Deletes all call logs of the current login that are older than 14 days.
	 */
	private void deleteOldCallLogs() {
		// Removes the current login's rows whose date is earlier than the cutoff. Other logins'
		// rows are kept.
		mDb.delete(DATABASE_TABLE_CALLLOGS,
				KEY_LOGIN_NAME + "=?"
						+ " AND " + KEY_CALLLOG_DATE + "<\""
						+ getOlderThanFourteenDaysFilter() + "\"",
				new String[] { String.valueOf(ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName()) });
	}
	
	public ArrayList<MTASCallLog> getAllCallLogs() {

		ArrayList<MTASCallLog> calllogs = new ArrayList<MTASCallLog>();

		// delete old call logs
		deleteOldCallLogs();
		
		// query remaining logs
		Cursor cursor = getAllCallLogsCursor();

		// The column indexes are looked up once, before the loop, because the projection is the
		// same for every row.
		if (cursor.moveToFirst()) {
			int id_index = cursor.getColumnIndex(KEY_ROWID);
			int user_id_index = cursor.getColumnIndex(KEY_USER_ID);
			int date_index = cursor.getColumnIndex(KEY_CALLLOG_DATE);
			int type_index = cursor.getColumnIndex(KEY_CALLLOG_TYPE);

			do {
				long id = cursor.getLong(id_index);
				long date = cursor.getLong(date_index);
				// The user_id column holds whatever was passed to createCallLog. MTASCallLog then
				// resolves it to a contact name if one matches.
				String numberOrName = cursor.getString(user_id_index);
				int type = cursor.getInt(type_index);

				MTASCallLog callog = new MTASCallLog(id, date, numberOrName, type);
				calllogs.add(callog);

			} while (cursor.moveToNext());
		}

		cursor.close();
		return calllogs;
	}

	public MTASCallLog getCallLog(long rowId) {
		MTASCallLog retValue = null;
		
		Cursor cursor = getCallLogCursor(rowId);

		// Returns null when no row has this id for the current login.
		if (cursor.moveToFirst()) {
			int id_index = cursor.getColumnIndex(KEY_USER_ID);
			int date_index = cursor.getColumnIndex(KEY_CALLLOG_DATE);
			int type_index = cursor.getColumnIndex(KEY_CALLLOG_TYPE);

			String numberOrName = cursor.getString(id_index);
			long date = cursor.getLong(date_index);
			int type = cursor.getInt(type_index);

			retValue = new MTASCallLog(rowId, date, numberOrName, type);
		}
		
		cursor.close();
		return retValue;
	}
	
	public long createCallLog(String numberOrName, long date, int type) {
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_USER_ID, numberOrName);
		initialValues.put(KEY_CALLLOG_TYPE, type);
		initialValues.put(KEY_CALLLOG_DATE, date);
		initialValues.put(KEY_LOGIN_NAME,
				ClientCommonApplication.getInstance().getUCConfiguration()
						.getSipUserName());

		// SQLiteDatabase.insert returns the new row id, or -1 if the insert fails.
		return mDb.insert(DATABASE_TABLE_CALLLOGS, null, initialValues);
	}
	
	private Cursor getAllCallLogsCursor() {

		// Sorting by date descending puts the newest call first in getAllCallLogs.
		return mDb.query(DATABASE_TABLE_CALLLOGS, new String[] { KEY_ROWID,
				KEY_USER_ID, KEY_CALLLOG_DATE, KEY_CALLLOG_TYPE },

				KEY_LOGIN_NAME + "=?",
				new String[] { String.valueOf(ClientCommonApplication.getInstance()
								.getUCConfiguration().getSipUserName()) },
				null, null, KEY_CALLLOG_DATE + " DESC");

	}

	private Cursor getCallLogCursor(long rowId) {
		Cursor mCursor = mDb.query(DATABASE_TABLE_CALLLOGS, new String[] {
				KEY_USER_ID, KEY_CALLLOG_DATE, KEY_CALLLOG_TYPE }, KEY_ROWID
				+ "=\"" + rowId + "\""
				+ " AND " + KEY_LOGIN_NAME
				+ "=?",
				new String[] { String.valueOf(ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName()) },
				null, null, null);
		return mCursor;
	}
	
	/**
	 * Subtracts the hours and minutes already passed today, then fourteen days. At 14:30 that is
	 * (14*60+30)*60,000 = 52,200,000 ms back to the start of today, to the minute, then another
	 * 1,209,600,000 ms.
	 */
	private long getOlderThanFourteenDaysFilter(){
	        long currentTime = System.currentTimeMillis();
	        Calendar cal = Calendar.getInstance();
	        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
	        int currentMinute = cal.get(Calendar.MINUTE);
	        long todayStartMillis = currentTime
	            // minus current time of day
			    - (currentHour*60 + currentMinute) * 1000*60; 
	        long startDate = todayStartMillis - FOURTEEN_DAYS_IN_MILLIS;
	        return startDate; 
	}
}
