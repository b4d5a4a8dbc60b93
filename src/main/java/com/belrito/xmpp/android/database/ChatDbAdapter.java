package com.belrito.xmpp.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.XMPPVCard;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.logger.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/*
 * 5 - create DB
 * 6 - vcard changed, to add room and call-id
 * 7 - room changed, to add room's name/type
 * 8 - new table for adhoc room guests
 * 9 - new columns to DBMessages for rooms and one-to-one to indicate whether message is system
 */
public class ChatDbAdapter
{
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_NAME = "user_name";
    public static final String KEY_USER_STATUS = "user_status";
    public static final String KEY_USER_SIP_URI = "user_sip_uri";
    public static final String KEY_USER_ROOM_ID = "user_room_id";
    public static final String KEY_USER_CALL_ID = "user_call_id";
    public static final String KEY_USER_AVATAR = "user_avatar";
    public static final String KEY_USER_TYPE = "user_type";

    public static final String KEY_MESSAGE_BODY = "message_body";
    public static final String KEY_MESSAGE_ID = "message_id";
    public static final String KEY_MESSAGE_DATE = "message_date";
    public static final String KEY_FLAG_MESSAGE_RECEIVED = "flag_message_received";
    public static final String KEY_FLAG_MESSAGE_SYSTEM = "flag_message_system";
    public static final String KEY_FLAG_MESSAGE_READ = "flag_message_read";

    public static final String KEY_ROOM_ID = "key_room_id";
    public static final String KEY_GUEST_CLIENT_NAME = "key_guest_client_name";
    public static final String KEY_ROOM_NAME = "key_room_name";
    public static final String KEY_ROOM_TYPE = "key_room_type";

    public static final String KEY_LOGIN_NAME = "login_name";

    /**
     * Android's CursorAdapter classes require a row id column named _id.
     */
    public static final String KEY_ROWID = "_id";

    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;

    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000, which still fits in an int.
     */
    private static final int SEVEN_DAYS_IN_MILLIS = 7 * 24 * 60 * 60 * 1000;

    private static final String DATABASE_TABLE_CONTACTS = "contacts";
    private static final String DATABASE_TABLE_VCARDS = "vcards";
    private static final String DATABASE_TABLE_MESSAGES = "messages";
    private static final String DATABASE_TABLE_ROOM_MESSAGES = "room_messages";
    private static final String DATABASE_TABLE_ROOM_GUESTS = "room_guests";
    private static final String DATABASE_TABLE_ROOMS = "rooms";

    private static String DATABASE_NAME = "chat_database";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, so each
     * increase needs a matching step there.
     */
    private static int DATABASE_VERSION = 9;

    private static final String CONTACTS_DATABASE_CREATE =
        "create table " + DATABASE_TABLE_CONTACTS + " ("
        + KEY_ROWID + " integer primary key autoincrement, " + KEY_USER_ID + " text not null, " + KEY_LOGIN_NAME + " text not null, " + KEY_USER_STATUS + " text, " + KEY_USER_TYPE
        + " text, " + KEY_USER_NAME + " text" + ");";

    private static final String MESSAGES_DATABASE_CREATE =
        "create table " + DATABASE_TABLE_MESSAGES + " ("
        + KEY_ROWID + " integer primary key autoincrement, " + KEY_USER_ID + " text not null, " + KEY_LOGIN_NAME + " text not null, " + KEY_MESSAGE_BODY + " text not null, "
        + KEY_MESSAGE_ID + " text, " + KEY_MESSAGE_DATE
        + " integer not null, " + KEY_FLAG_MESSAGE_RECEIVED + " integer not null, " + KEY_FLAG_MESSAGE_SYSTEM + " integer not null, " + KEY_FLAG_MESSAGE_READ + " integer not null" + ");";

    private static final String VCARDS_DATABASE_CREATE =
        "create table " + DATABASE_TABLE_VCARDS + " ("
        + KEY_ROWID + " integer primary key autoincrement, " + KEY_USER_ID + " text not null, " + KEY_USER_AVATAR + " text, " + KEY_USER_ROOM_ID + " text, " + KEY_USER_CALL_ID + " text, "
        + KEY_USER_SIP_URI + " text"
        + ");";

    public static final String ROOM_DATABASE_CREATE =
        "create table " + DATABASE_TABLE_ROOMS + " ("
        + KEY_ROWID + " integer primary key autoincrement, " + KEY_LOGIN_NAME + " text not null, " + KEY_ROOM_NAME + " text, " + KEY_ROOM_TYPE + " text, " + KEY_ROOM_ID + " text not null" + ");";

    private static final String ROOM_MESSAGES_DATABASE_CREATE =
        "create table " + DATABASE_TABLE_ROOM_MESSAGES + " ("
        + KEY_ROWID + " integer primary key autoincrement, " + KEY_ROOM_ID + " text not null, " + KEY_USER_ID + " text not null, " + KEY_LOGIN_NAME + " text not null, " + KEY_MESSAGE_BODY
        + " text not null, " + KEY_MESSAGE_ID + " text, " + KEY_MESSAGE_DATE + " integer not null, " + KEY_FLAG_MESSAGE_RECEIVED + " integer not null, " + KEY_FLAG_MESSAGE_SYSTEM + " integer not null, " + KEY_FLAG_MESSAGE_READ + " integer not null"
        + ");";

    private static final String ROOM_GUESTS_DATABASE_CREATE =
        "create table " + DATABASE_TABLE_ROOM_GUESTS + " ("
        + KEY_ROWID + " integer primary key autoincrement, " + KEY_ROOM_ID + " text not null, " + KEY_USER_ID + " text not null, " + KEY_LOGIN_NAME + " text not null, " + KEY_GUEST_CLIENT_NAME
        + " text not null" + ");";

    private Context mCtx;

    /**
     * Creates the schema on first open and migrates databases from version 5 onward to
     * DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper
    {
        DatabaseHelper(Context context)
        {
        	super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CONTACTS_DATABASE_CREATE);
			db.execSQL(MESSAGES_DATABASE_CREATE);
			db.execSQL(ROOM_DATABASE_CREATE);
			db.execSQL(ROOM_MESSAGES_DATABASE_CREATE);
			db.execSQL(VCARDS_DATABASE_CREATE);
			db.execSQL(ROOM_GUESTS_DATABASE_CREATE);
		}

		@Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
        int newVersion) {
            Logger.logTrace("com.belrito.xmpp.android.database", "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
            // Below version 5 there is no migration path: the old tables are dropped and recreated
            // empty. From 5 upward, existing rows are kept.
            if (oldVersion < 5) {
    			db.execSQL("DROP TABLE IF EXISTS contacts");
    			db.execSQL("DROP TABLE IF EXISTS messages");
    			db.execSQL("DROP TABLE IF EXISTS rooms");
    			db.execSQL("DROP TABLE IF EXISTS room_messages");
    			db.execSQL("DROP TABLE IF EXISTS vcards");
            	onCreate(db);
            } else {
            	// Each step bumps oldVersion, so the following step runs too and a database at
            	// version 5 passes through every step up to 9. The steps must stay in ascending
            	// order.
            	if (oldVersion == 5) {
                	db.execSQL("ALTER TABLE vcards ADD COLUMN " + KEY_USER_ROOM_ID + " TEXT DEFAULT NULL");
                	db.execSQL("ALTER TABLE vcards ADD COLUMN " + KEY_USER_CALL_ID + " TEXT DEFAULT NULL");
                	oldVersion = 6;
            	}

            	if (oldVersion == 6) {
            		db.execSQL("ALTER TABLE rooms ADD COLUMN key_room_name TEXT DEFAULT NULL");
            		db.execSQL("ALTER TABLE rooms ADD COLUMN key_room_type TEXT DEFAULT add_hoc_room_type");
            		oldVersion = 7;
            	}

            	if (oldVersion == 7) {
            		// Creates the guests table in its current shape, the same statement onCreate
            		// uses.
            		db.execSQL(ROOM_GUESTS_DATABASE_CREATE);
            		oldVersion = 8;
            	}

            	// This last step does not bump oldVersion. A step for version 10 needs oldVersion
            	// = 9 set here first, or it will not run for databases upgraded from 8.
            	if (oldVersion == 8) {
            		// DEFAULT 0 marks every existing message as non-system. It matches the not
            		// null column that onCreate makes for new databases.
            		db.execSQL("ALTER TABLE room_messages ADD COLUMN flag_message_system INTEGER DEFAULT 0");
            		db.execSQL("ALTER TABLE messages ADD COLUMN flag_message_system INTEGER DEFAULT 0");
            	}
            }
        }
    }

    public ChatDbAdapter(Context ctx)
    {
    	mCtx = ctx;
    }

    public ChatDbAdapter open() throws SQLException
    {
    	// open() must be called before any other method; until then mDb and mDbHelper are null.
    	mDbHelper = new DatabaseHelper(mCtx);
        // getWritableDatabase creates or upgrades the database on first use. It throws if the
        // database cannot be opened for writing.
        mDb = mDbHelper.getWritableDatabase();
        return this;
    }

    public void close()
    {
        // Requires a prior open(), because mDbHelper is only set there.
        mDbHelper.close();
    }

    /**
     * Converts values to selection arguments; a null value is bound as the text "null".
     */
    private static String[] selectionArgs(String... values)
    {
        String[] args = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // values[i] is bound as the text "null" when it is null, so no element of the array is
            // null. A null id then matches only rows whose column holds the text "null", never
            // rows holding SQL NULL.
            args[i] = String.valueOf(values[i]);
        }
        return args;
    }

    /**
     * Create a new room using the title and XMPP room id provided. If the room is successfully created return the new
     * rowId for that room, otherwise return a -1 to indicate failure.
     *
     * @param roomJID the room's JID
     * @return rowId or -1 if failed
     */
    public long createRoom(String roomJID, String roomName, String roomType) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ROOM_ID, roomJID);
        initialValues.put(KEY_ROOM_NAME, roomName);
        initialValues.put(KEY_ROOM_TYPE, roomType);
        // The stored login name comes from the connector config, not from a parameter. Later
        // lookups filtered by a loginName argument find this row only when the caller passes that
        // same user.
        initialValues.put(KEY_LOGIN_NAME, XMPPConnector.getInstance(mCtx).getConfig().getUser());

        return mDb.insert(DATABASE_TABLE_ROOMS, null, initialValues);
    }

    public void editRoom(String loginName, String roomJID, String roomName, String roomType) {
        ContentValues editValues = new ContentValues();
        editValues.put(KEY_ROOM_NAME, roomName);
        editValues.put(KEY_ROOM_TYPE, roomType);

        int total = mDb.update(DATABASE_TABLE_ROOMS, editValues, KEY_ROOM_ID + "=? AND "
            + KEY_LOGIN_NAME + "=?", selectionArgs(roomJID, loginName));
        // Falls back to an insert when no row matched roomJID and loginName. The insert tags the
        // row with the configured user, not with loginName.
        if (total <= 0) {
            createRoom(roomJID, roomName, roomType);
        }
    }

    public void deleteRoom(String loginName, String roomJID) {
        mDb.delete(DATABASE_TABLE_ROOMS, KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?",
            selectionArgs(roomJID, loginName));
    }

    public long createRoomMessage(String loginName, DBMessage msg, String roomJid) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ROOM_ID, roomJid);
        initialValues.put(KEY_USER_ID, msg.getUserId());
        // Booleans are stored as 1 or 0 because SQLite has no boolean type; readers compare
        // against 1.
        initialValues.put(KEY_FLAG_MESSAGE_RECEIVED, msg.isReceived() ? 1 : 0);
        initialValues.put(KEY_FLAG_MESSAGE_SYSTEM, msg.isSystem() ? 1 : 0);
        initialValues.put(KEY_MESSAGE_BODY, msg.getMessage());
        initialValues.put(KEY_MESSAGE_ID, msg.getMsgId());
        initialValues.put(KEY_MESSAGE_DATE, msg.getArchivedTime());
        // The delivery status (0, 1 or 2) is stored in the read column.
        initialValues.put(KEY_FLAG_MESSAGE_READ, msg.getDeliveryStatus());
        // The loginName parameter is not stored; the row is tagged with the connector's configured
        // user. createMessage, by contrast, stores its loginName argument.
        initialValues.put(KEY_LOGIN_NAME, XMPPConnector.getInstance(mCtx).getConfig().getUser());

        return mDb.insert(DATABASE_TABLE_ROOM_MESSAGES, null, initialValues);
    }

    /**
     * Delete all chat messages from the room
     *
     * @param roomJid the room's JID
     */
    public void deleteRoomMessages(String loginName, String roomJid) {
        mDb.delete(DATABASE_TABLE_ROOM_MESSAGES, KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?",
            selectionArgs(roomJid, loginName));
    }

    /**
     * Delete old chat messages from the room. This method is called any time getAllUnreadMessagesForRoom is called
     *
     * @param loginName current login name (JID)
     * @param roomJid the room's JID
     */
    private void deleteOldRoomMessages(String loginName, String roomJid) {
        // Only rows whose read flag is not 0 are removed, so unread room messages are kept however
        // old they are. This matches getMessagesForRoomCursor, which selects unread rows or rows
        // newer than the same cutoff.
        mDb.delete(DATABASE_TABLE_ROOM_MESSAGES, KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=? AND "
            + KEY_FLAG_MESSAGE_READ + "<>\"0\" AND "
            + KEY_MESSAGE_DATE + "<\""+getOlderThanSevenDaysFilter()+"\"", selectionArgs(roomJid, loginName));
    }

    /**
     * Delete all system chat messages from the room.
     *
     * @param loginName current login name (JID)
     * @param roomJid the room's JID
     */
    public void deleteSystemRoomMessages(String loginName, String roomJid) {
        mDb.delete(DATABASE_TABLE_ROOM_MESSAGES, KEY_ROOM_ID + "=? AND " + KEY_FLAG_MESSAGE_SYSTEM + "=\"1\" AND " + KEY_LOGIN_NAME + "=?", selectionArgs(roomJid, loginName));
    }

    /**
     * Delete all system chat messages for all rooms.
     *
     * @param loginName current login name (JID)
     */
    public void deleteAllSystemRoomMessages(String loginName) {
        mDb.delete(DATABASE_TABLE_ROOM_MESSAGES, KEY_FLAG_MESSAGE_SYSTEM + "=\"1\" AND " + KEY_LOGIN_NAME + "=?", selectionArgs(loginName));
    }

    public void createRoomGuest(String loginName, String roomJid, String guestLoginName, String guestClientName) {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_ROOM_ID, roomJid);
        initialValues.put(KEY_USER_ID, guestLoginName);
        initialValues.put(KEY_GUEST_CLIENT_NAME, guestClientName);
        initialValues.put(KEY_LOGIN_NAME, XMPPConnector.getInstance(mCtx).getConfig().getUser());

        // The update writes every column, including room id, guest id and login name, so an
        // existing guest row is overwritten with the new client name.
        int total = mDb.update(DATABASE_TABLE_ROOM_GUESTS, initialValues, KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=? AND "+ KEY_USER_ID + "=?", selectionArgs(roomJid, loginName, guestLoginName));
        if (total <= 0) {
            mDb.insert(DATABASE_TABLE_ROOM_GUESTS, null, initialValues);
        }
    }

    public void deleteRoomGuest(String loginName, String roomJid, String guestLoginName) {
    	mDb.delete(DATABASE_TABLE_ROOM_GUESTS, KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=? AND "+ KEY_USER_ID + "=?", selectionArgs(roomJid, loginName, guestLoginName));
    }

    /**
     * Update the given contact, or create it if it is not stored yet.
     *
     * @param loginName current login name (JID)
     * @param contact the contact to store
     */
    public void saveContact(String loginName, DBContact contact)
    {
        ContentValues editValues = new ContentValues();
        editValues.put(KEY_USER_NAME, contact.getUserName());
        editValues.put(KEY_USER_STATUS, contact.getStatus());
        editValues.put(KEY_USER_TYPE, contact.getType());
        editValues.put(KEY_LOGIN_NAME, XMPPConnector.getInstance(mCtx).getConfig().getUser());

        // Updating first keeps the existing row and its _id; a new row is inserted only when
        // nothing matched the user id and loginName.
        int total = mDb.update(DATABASE_TABLE_CONTACTS, editValues, KEY_USER_ID + "=? AND "
            + KEY_LOGIN_NAME + "=?", selectionArgs(contact.getUserId(), loginName));
        if (total <= 0) {
            createContact(contact);
        }
    }

    public void saveVCard(String jid, XMPPVCard vcard, byte[] avatar)
    {
        ContentValues editValues = new ContentValues();
        editValues.put(KEY_USER_AVATAR, avatar);
        editValues.put(KEY_USER_SIP_URI, vcard.getSipUri());
        editValues.put(KEY_USER_ROOM_ID, vcard.getRoomId());
        editValues.put(KEY_USER_CALL_ID, vcard.getCallId());
        // The vcards table has no login name column, so one vCard row per user id is shared across
        // all logins.
        int total = mDb.update(DATABASE_TABLE_VCARDS, editValues, KEY_USER_ID + "=?", selectionArgs(jid));
        if (total <= 0) {
            createVCard(jid, vcard, avatar);
        }
    }

    private long createContact(DBContact contact)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_USER_ID, contact.getUserId());
        initialValues.put(KEY_USER_NAME, contact.getUserName());
        initialValues.put(KEY_USER_STATUS, contact.getStatus());
        initialValues.put(KEY_USER_TYPE, contact.getType());
        initialValues.put(KEY_LOGIN_NAME, XMPPConnector.getInstance(mCtx).getConfig().getUser());

        return mDb.insert(DATABASE_TABLE_CONTACTS, null, initialValues);
    }

    private void createVCard(String jid, XMPPVCard vcard, byte[] avatar)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_USER_ID, jid);
        initialValues.put(KEY_USER_AVATAR, avatar);
        initialValues.put(KEY_USER_SIP_URI, vcard.getSipUri());
        initialValues.put(KEY_USER_ROOM_ID, vcard.getRoomId());
        initialValues.put(KEY_USER_CALL_ID, vcard.getCallId());

        mDb.insert(DATABASE_TABLE_VCARDS, null, initialValues);
    }

    /**
     * Delete all chat messages from the contact
     *
     * @param userId the contact's id
     */
    public void deleteMessages(String loginName, String userId)
    {
        mDb.delete(DATABASE_TABLE_MESSAGES, KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?",
            selectionArgs(userId, loginName));
    }

    /**
     * Delete old chat messages from the contact. This method is called any time getAllMessagesForUser is called
     * It keeps the last seven days of messages regardless of "read" flag
     */
    private void deleteOldMessages(String loginName, String userId)
    {
        mDb.delete(DATABASE_TABLE_MESSAGES, KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=? AND "
            + KEY_MESSAGE_DATE + "<\""+getOlderThanSevenDaysFilter()+"\"", selectionArgs(userId, loginName));
    }

    /**
     * Delete all system chat messages for all one-to-one communication.
     *
     * @param loginName current login name (JID)
     */
    public void deleteAllSystemMessages(String loginName) {
        mDb.delete(DATABASE_TABLE_MESSAGES, KEY_FLAG_MESSAGE_SYSTEM + "=\"1\" AND " + KEY_LOGIN_NAME + "=?", selectionArgs(loginName));
    }

    /**
     * Deletes particular contact from the contacts database
     *
     * @param userId the contact's id
     */
    public void deleteContact(String loginName, String userId)
    {
        mDb.delete(DATABASE_TABLE_CONTACTS, KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?",
            selectionArgs(userId, loginName));
    }

    /**
     * Updates subscribe type for particular contact
     *
     * @param userId the contact's id to be updated
     */
    public void updateSubscribeType(String loginName, String userId, String subType)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_USER_TYPE, subType);

        // Matches on user id alone, so the same contact stored under every login name is changed;
        // loginName takes no part in the filter.
        mDb.update(DATABASE_TABLE_CONTACTS, args, KEY_USER_ID + "=?", selectionArgs(userId));
    }

    /**
     * Updates contact's nickname
     *
     * @param userId the contact's id to be updated
     * @param newTitle contact's new nickname
     */
    public void renameContact(String loginName, String userId, String newTitle)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_USER_NAME, newTitle);

        // Matches on user id alone, so the contact is renamed under every login name; loginName
        // takes no part in the filter.
        mDb.update(DATABASE_TABLE_CONTACTS, args, KEY_USER_ID + "=?", selectionArgs(userId));
    }

    /**
     * Returns all the rooms currently stored in the database.
     *
     * @param loginName current login name (JID)
     */
    public ArrayList<XmppRoom> getAllRooms(String loginName)
    {
    	ArrayList<XmppRoom> result = new ArrayList<XmppRoom>();

    	Cursor c = getAllRoomsCursor(loginName);
    	if (c.moveToFirst()) {
    		do {
    			XmppRoom room = new XmppRoom();
    			room.setRoomJid(c.getString(c.getColumnIndex(KEY_ROOM_ID)));
    			room.setRoomName(c.getString(c.getColumnIndex(KEY_ROOM_NAME)));
    			room.setRoomType(c.getString(c.getColumnIndex(KEY_ROOM_TYPE)));

    			result.add(room);
    		} while (c.moveToNext());
    	}
    	c.close();

    	return result;
    }

    /**
     * Return a room based on the passed in login name and jid .
     *
     * @param loginName current login name (JID)
     * @param jid the room's jid
     */
    public XmppRoom getRoom(String loginName, String jid) {

    	Cursor c = getRoomCursor(loginName, jid);
    	XmppRoom room = null;
    	// If several rows match, only the first is used. The query sets no order, so which row
    	// comes first is not defined.
    	if (c.moveToFirst()) {
    		room = new XmppRoom();
    		room.setRoomJid(c.getString(c.getColumnIndex(KEY_ROOM_ID)));
    		room.setRoomName(c.getString(c.getColumnIndex(KEY_ROOM_NAME)));
    		room.setRoomType(c.getString(c.getColumnIndex(KEY_ROOM_TYPE)));
    	}
    	c.close();

    	return room;
    }

    /**
     * Returns all the contacts currently stored in the database.
     *
     * @param loginName current login name (JID)
     */
    public ArrayList<DBContact> getAllContacts(String loginName) {
        ArrayList<DBContact> result = new ArrayList<DBContact>();

        Cursor c = getAllContactsCursor(loginName);
        if (c.moveToFirst()) {
            do {
                DBContact contact = new DBContact();
                contact.setUserId(c.getString(c.getColumnIndex(KEY_USER_ID)));
                contact.setUserName(c.getString(c.getColumnIndex(KEY_USER_NAME)));
                contact.setStatus(c.getString(c.getColumnIndex(KEY_USER_STATUS)));
                contact.setType(c.getString(c.getColumnIndex(KEY_USER_TYPE)));
                loadVCardInfo(contact);

                result.add(contact);
            } while (c.moveToNext());
        }
        c.close();

        return result;
    }

    private void loadVCardInfo(DBContact contact)
    {
        // When no vCard row exists, the contact's SIP URI, room id and call id are left as they
        // were.
        Cursor vc = getVCardCursor(contact.getUserId());
        if (vc.moveToFirst()) {
            contact.setSipUri(vc.getString(vc.getColumnIndex(KEY_USER_SIP_URI)));
            contact.setRoomId(vc.getString(vc.getColumnIndex(KEY_USER_ROOM_ID)));
            contact.setCallId(vc.getString(vc.getColumnIndex(KEY_USER_CALL_ID)));
        }

        vc.close();
    }

    public XMPPVCard getVCardInfo(String jid)
    {
        XMPPVCard result = null;

        Cursor vc = getVCardCursor(jid);
        String sipUri = null;
        String roomId = null;
        String callId = null;

        if (vc.moveToFirst()) {
        	sipUri = vc.getString(vc.getColumnIndex(KEY_USER_SIP_URI));
        	roomId = vc.getString(vc.getColumnIndex(KEY_USER_ROOM_ID));
        	callId = vc.getString(vc.getColumnIndex(KEY_USER_CALL_ID));
        }
        // A vCard object is always returned; its fields are null when no row exists for the jid.
        result = new XMPPVCard(sipUri, roomId, callId);

        vc.close();

        return result;
    }

    public byte[] getAvatar(String userId)
    {
        byte[] result = null;
        Cursor vc = getVCardCursor(userId);
        // Only this vCard reader checks the cursor for null; the avatar is null when no row exists
        // or the column is empty.
        if (vc != null) {
            if (vc.moveToFirst()) {
                result = vc.getBlob(vc.getColumnIndex(KEY_USER_AVATAR));
            }

            vc.close();
        }

        return result;
    }

    /**
     * Return the contact that matches the given userId, or null if there is none
     *
     * @param loginName current login name (JID)
     * @param userId the contact's id
     */
    public DBContact getContact(String loginName, String userId)
    {
        DBContact contact = null;

        Cursor c = getContactCursor(loginName, userId);
        if (c.moveToFirst()) {
            contact = new DBContact();
            contact.setUserId(c.getString(c.getColumnIndex(KEY_USER_ID)));
            contact.setUserName(c.getString(c.getColumnIndex(KEY_USER_NAME)));
            contact.setStatus(c.getString(c.getColumnIndex(KEY_USER_STATUS)));
            contact.setType(c.getString(c.getColumnIndex(KEY_USER_TYPE)));
            loadVCardInfo(contact);
        }
        c.close();

        return contact;
    }

    /**
     * Create a new message from the given DBMessage. If the message is successfully created return the
     * new rowId for that message, otherwise return a -1 to indicate failure.
     *
     * @param loginName current login name (JID)
     * @param msg the message to store
     * @return rowId or -1 if failed
     */
    public long createMessage(String loginName, DBMessage msg)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put(KEY_USER_ID, msg.getUserId());
        initialValues.put(KEY_FLAG_MESSAGE_RECEIVED, msg.isReceived() ? 1 : 0);
        initialValues.put(KEY_FLAG_MESSAGE_SYSTEM, msg.isSystem() ? 1 : 0);
        initialValues.put(KEY_MESSAGE_BODY, msg.getMessage());
        initialValues.put(KEY_MESSAGE_ID, msg.getMsgId());
        initialValues.put(KEY_MESSAGE_DATE, msg.getArchivedTime());
        initialValues.put(KEY_FLAG_MESSAGE_READ, msg.getDeliveryStatus());
        // Tagged with the caller's loginName, which the per-login filters in the read, flag and
        // delete methods must match.
        initialValues.put(KEY_LOGIN_NAME, loginName);

        return mDb.insert(DATABASE_TABLE_MESSAGES, null, initialValues);
    }

    public void flagDelivered(String msgId)
    {
        ContentValues args = new ContentValues();
        // Delivery status lives in the read column. flagDelivered writes 1 and the flagRead
        // methods write 2. Room queries treat 0 as unread.
        args.put(KEY_FLAG_MESSAGE_READ, 1);

        // Matches on message id alone, across all login names, and only in the one-to-one messages
        // table; room messages are not touched.
        int rows = mDb.update(DATABASE_TABLE_MESSAGES, args, KEY_MESSAGE_ID + "=?", selectionArgs(msgId));

        Logger.logTrace("com.belrito.xmpp.android.database", "flagged as delivered: " + rows);
    }

    public void flagRead(String loginName, String msgId)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_FLAG_MESSAGE_READ, 2);

        String filter = KEY_MESSAGE_ID + "=? AND " + KEY_LOGIN_NAME + "=?";
        int rows = mDb.update(DATABASE_TABLE_MESSAGES, args, filter, selectionArgs(msgId, loginName));

        Logger.logTrace("com.belrito.xmpp.android.database", "flagged as read: " + rows);
    }

    /**
     * Flag all messages with the given chat participant as "read".
     *
     * @param loginName current login name (JID)
     * @param jid of the chat participant
     */
    public boolean flagAllRead(String loginName, String jid)
    {
        final ContentValues args = new ContentValues();
        args.put(KEY_FLAG_MESSAGE_READ, 2);

        String filter = KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?";
        // Returns true when any row matched, including rows that were already read, because update
        // counts matched rows.
        int rows = mDb.update(DATABASE_TABLE_MESSAGES, args, filter, selectionArgs(jid, loginName));

        return (rows > 0);
    }

    public void flagReadForRoom(String loginName, String msgId)
    {
        ContentValues args = new ContentValues();
        args.put(KEY_FLAG_MESSAGE_READ, 2);

        String filter = KEY_MESSAGE_ID + "=? AND " + KEY_LOGIN_NAME + "=?";
        int rows = mDb.update(DATABASE_TABLE_ROOM_MESSAGES, args, filter, selectionArgs(msgId, loginName));

        Logger.logTrace("com.belrito.xmpp.android.database", "flagged as read: " + rows);
    }

    /**
     * Flag all messages in the chat room as "read".
     *
     * @param loginName current login name (JID)
     * @param jid of the chat room
     */
    public boolean flagAllReadForRoom(String loginName, String jid)
    {
        final ContentValues args = new ContentValues();
        args.put(KEY_FLAG_MESSAGE_READ, 2);

        String filter = KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?";
        int rows = mDb.update(DATABASE_TABLE_ROOM_MESSAGES, args, filter, selectionArgs(jid, loginName));

        return (rows > 0);
    }

    /**
     * Return the guests of the room that still have messages in it, mapped to their client names.
     * Guests without messages are removed from the database.
     *
     * @param loginName login name (JID) use to login the XMPP server
     * @param roomId (JID) of room
     */
    public HashMap<String, String> getAllGuestsForRoom(String loginName, String roomId) {
    	HashMap<String, String> result = new HashMap<String, String>();
    	ArrayList<String> guestsToDelete = new ArrayList<String>();

    	Cursor c = getGuestsForRoomCursor(loginName, roomId);
    	if (c.moveToFirst()) {
    		do {
    			String userId = c.getString(c.getColumnIndex(KEY_USER_ID));

    			Cursor mc = getMessagesForGuestUserCursor(loginName, roomId, userId);
    			if (mc.moveToFirst()) {
    				// The client name comes from the outer guest cursor c; mc projects only _id
    				// and is used just to test whether the guest has any message in this room.
    				String guestName = c.getString(c.getColumnIndex(KEY_GUEST_CLIENT_NAME));

    				result.put(userId, guestName);
    			} else {
    				guestsToDelete.add(userId);
    			}
    			mc.close();
    		} while (c.moveToNext());
    	}
    	c.close();

    	// Guests are deleted only after the guest cursor is closed, so the table is not changed
    	// while it is being iterated.
    	for (String user : guestsToDelete) {
    		deleteRoomGuest(loginName, roomId, user);
    	}

        return result;
    }

    /**
     * Get whether a message with the given message id exists.
     *
     * @param loginName current login name (JID)
     * @param msgId the message id
     * @return true if a message exists with the given message id, otherwise false
     */
    public boolean hasMessageByID(String loginName, String msgId) {
        Cursor c = hasMessagesByIDCursor(loginName, msgId);

        boolean result = c.moveToFirst();
        c.close();

        return result;
    }

    /**
     * Get a DBMessage by message id.
     *
     * @param loginName current login name (JID)
     * @param msgId the message id
     * @return the message with the given message id, or null if there is none
     */
    public DBMessage getMessageByID(String loginName, String msgId)
    {
        DBMessage result = null;

        Cursor c = getMessagesByIDCursor(loginName, msgId);
        // Rows are ordered by date ascending, so with duplicate message ids the oldest one is
        // returned.
        if (c.moveToFirst()) {
            result = new DBMessage();
            result.setUserId(c.getString(c.getColumnIndex(KEY_USER_ID)));
            // Flags are stored as 1 or 0, so any value other than 1 reads as false.
            result.setReceived(c.getLong(c.getColumnIndex(KEY_FLAG_MESSAGE_RECEIVED)) == 1);
            result.setSystem(c.getLong(c.getColumnIndex(KEY_FLAG_MESSAGE_SYSTEM)) == 1);
            result.setMessage(c.getString(c.getColumnIndex(KEY_MESSAGE_BODY)));
            result.setMsgId(c.getString(c.getColumnIndex(KEY_MESSAGE_ID)));
            result.setArchivedTime(c.getLong(c.getColumnIndex(KEY_MESSAGE_DATE)));
            result.setDeliveryStatus(c.getInt(c.getColumnIndex(KEY_FLAG_MESSAGE_READ)));
        }
        c.close();

        return result;
    }

    /**
     * Returns the room's messages that are unread or not older than seven days
     *
     * @param jid the room's JID
     */
    public ArrayList<DBMessage> getAllUnreadMessagesForRoom(String loginName, String jid)
    {
        ArrayList<DBMessage> result = new ArrayList<DBMessage>();

        // Pruning runs before the query on every call, so reading a room also trims its stored
        // history for this login.
        deleteOldRoomMessages(loginName, jid);

        Cursor c = getMessagesForRoomCursor(loginName, jid);
        if (c.moveToFirst()) {
            do {
                DBMessage msg = new DBMessage();
                msg.setUserId(c.getString(c.getColumnIndex(KEY_USER_ID)));
                msg.setReceived(c.getLong(c.getColumnIndex(KEY_FLAG_MESSAGE_RECEIVED)) == 1);
                msg.setSystem(c.getLong(c.getColumnIndex(KEY_FLAG_MESSAGE_SYSTEM)) == 1);
                msg.setMessage(c.getString(c.getColumnIndex(KEY_MESSAGE_BODY)));
                msg.setMsgId(c.getString(c.getColumnIndex(KEY_MESSAGE_ID)));
                msg.setArchivedTime(c.getLong(c.getColumnIndex(KEY_MESSAGE_DATE)));
                msg.setDeliveryStatus(c.getInt(c.getColumnIndex(KEY_FLAG_MESSAGE_READ)));
                Logger.logTrace("com.belrito.xmpp.android.database","ArchivedTime: " +msg.getArchivedTime() + "; isRead="+msg.getDeliveryStatus());

                result.add(msg);
            } while (c.moveToNext());
        }
        c.close();

        return result;
    }

    /**
     * Returns all messages for particular contact
     *
     * @param jid the contact's id
     */
    public ArrayList<DBMessage> getAllMessagesForUser(String loginName, String jid)
    {
        ArrayList<DBMessage> result = new ArrayList<DBMessage>();

        // Pruning runs before the query on every call. Unlike rooms, one-to-one pruning removes
        // rows older than the cutoff whatever their read flag.
        deleteOldMessages(loginName, jid);

        Cursor c = getMessagesForUserCursor(loginName, jid);
        if (c.moveToFirst()) {
            do {
                DBMessage msg = new DBMessage();
                msg.setUserId(c.getString(c.getColumnIndex(KEY_USER_ID)));
                msg.setReceived(c.getLong(c.getColumnIndex(KEY_FLAG_MESSAGE_RECEIVED)) == 1);
                msg.setSystem(c.getLong(c.getColumnIndex(KEY_FLAG_MESSAGE_SYSTEM)) == 1);
                msg.setMessage(c.getString(c.getColumnIndex(KEY_MESSAGE_BODY)));
                msg.setMsgId(c.getString(c.getColumnIndex(KEY_MESSAGE_ID)));
                msg.setArchivedTime(c.getLong(c.getColumnIndex(KEY_MESSAGE_DATE)));
                msg.setDeliveryStatus(c.getInt(c.getColumnIndex(KEY_FLAG_MESSAGE_READ)));
                Logger.logTrace("com.belrito.xmpp.android.database", "ArchivedTime: " +msg.getArchivedTime() + "; isRead="+msg.getDeliveryStatus());

                result.add(msg);
            } while (c.moveToNext());
        }
        c.close();

        return result;
    }

    /**
     * Return a Cursor over the list of all contacts in the database
     *
     * @param loginName current login name (JID)
     * @return Cursor over all contacts from database
     */
    private Cursor getAllContactsCursor(String loginName) {
        return mDb.query(DATABASE_TABLE_CONTACTS, new String[] { KEY_ROWID, KEY_USER_ID, KEY_USER_NAME, KEY_USER_TYPE,
            KEY_USER_STATUS }, KEY_LOGIN_NAME + "=?", selectionArgs(loginName), null, null, null);
    }

    /**
     * Return a Cursor over the list of all rooms in the database
     *
     * @param loginName current login name (JID)
     * @return Cursor over all rooms from database
     */
    private Cursor getAllRoomsCursor(String loginName) {
        return mDb.query(DATABASE_TABLE_ROOMS, new String[] { KEY_ROWID, KEY_ROOM_ID, KEY_ROOM_NAME, KEY_ROOM_TYPE }, KEY_LOGIN_NAME + "=?", selectionArgs(loginName), null, null, null);
    }

    /**
     * Return a Cursor positioned at the room that matches the given jid
     *
     * @param loginName current login name (JID)
     * @param jid the room's jid
     */
    private Cursor getRoomCursor(String loginName, String jid) {
    	String whereClause = KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?";

    	return mDb.query(DATABASE_TABLE_ROOMS, new String[] { KEY_ROWID, KEY_ROOM_ID, KEY_ROOM_NAME, KEY_ROOM_TYPE }, whereClause, selectionArgs(jid, loginName), null, null, null);
    }

    /**
     * Return a Cursor positioned at the contact that matches the given userId
     *
     * @param loginName current login name (JID)
     * @param userId the contact's id
     */
    private Cursor getContactCursor(String loginName, String userId)
    {
        return mDb.query(DATABASE_TABLE_CONTACTS, new String[] { KEY_ROWID, KEY_USER_ID, KEY_USER_NAME, KEY_USER_TYPE,
            KEY_USER_STATUS }, KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?",
            selectionArgs(userId, loginName), null, null, null);
    }

    private Cursor getVCardCursor(String jid)
    {
        return mDb.query(DATABASE_TABLE_VCARDS, new String[] { KEY_ROWID, KEY_USER_ID, KEY_USER_AVATAR,
            KEY_USER_SIP_URI, KEY_USER_ROOM_ID, KEY_USER_CALL_ID }, KEY_USER_ID + "=?", selectionArgs(jid), null, null, null);
    }

    /**
     * Check to see if a particular message is already in the database.
     *
     * @param loginName current login name (JID)
     * @return Cursor over the messages with the given message id
     */
    private Cursor hasMessagesByIDCursor(String loginName, String msgId)
    {
        String query = KEY_MESSAGE_ID + "=? AND " + KEY_LOGIN_NAME + "=?";
        Logger.logTrace("com.belrito.xmpp.android.database", query);

        // The ascending order has no effect on hasMessageByID, which only checks whether a first
        // row exists.
        return mDb.query(DATABASE_TABLE_MESSAGES, new String[] {KEY_ROWID}, query, selectionArgs(msgId, loginName), null, null, KEY_MESSAGE_DATE + " ASC");
    }

    /**
     * Return a Cursor over the messages with the given message id
     *
     * @param loginName current login name (JID)
     * @return Cursor over the messages with the given message id
     */
    private Cursor getMessagesByIDCursor(String loginName, String msgId)
    {
        String query = KEY_MESSAGE_ID + "=? AND " + KEY_LOGIN_NAME + "=?";
        Logger.logTrace("com.belrito.xmpp.android.database", query);

        return mDb.query(DATABASE_TABLE_MESSAGES, new String[] { KEY_ROWID, KEY_USER_ID, KEY_FLAG_MESSAGE_RECEIVED,
                KEY_FLAG_MESSAGE_SYSTEM, KEY_MESSAGE_BODY, KEY_MESSAGE_ID, KEY_MESSAGE_DATE, KEY_FLAG_MESSAGE_READ},
                query, selectionArgs(msgId, loginName), null, null, KEY_MESSAGE_DATE + " ASC");
    }

    /**
     * Return a Cursor over the list of all messages from given contact in the database
     *
     * @param loginName current login name (JID)
     * @param userId the contact's id
     * @return Cursor over all messages from contact
     */
    private Cursor getMessagesForUserCursor(String loginName, String userId)
    {
        String query = KEY_USER_ID + "=? AND " + KEY_LOGIN_NAME + "=?";
        Logger.logTrace("com.belrito.xmpp.android.database", query);

        return mDb.query(DATABASE_TABLE_MESSAGES, new String[] { KEY_ROWID, KEY_USER_ID, KEY_FLAG_MESSAGE_RECEIVED,
                KEY_FLAG_MESSAGE_SYSTEM, KEY_MESSAGE_BODY, KEY_MESSAGE_ID, KEY_MESSAGE_DATE, KEY_FLAG_MESSAGE_READ},
                query, selectionArgs(userId, loginName), null, null, KEY_MESSAGE_DATE + " ASC");
    }

    /**
     * Return the start of the current day (to the minute) minus seven days
     *
     * @return time in millis used as the oldest kept message date
     */
    public static long getOlderThanSevenDaysFilter() {
        long millisOfTheDay = System.currentTimeMillis();
        // Time since 00:00:00
        long millisCurrentTime = 0;
        // We need initialize calendar with current time to do right work
        Calendar cal = Calendar.getInstance();
        // Calendar.getInstance() uses the default time zone, so the day boundary is local
        // midnight, not UTC.
        int hr = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        int minutes = hr * 60 + min;
        // Stays in int range: the largest value is 1439 minutes * 60,000 = 86,340,000, well under
        // 2,147,483,647.
        long millis = minutes * 60 * 1000;
        millisCurrentTime = millis;

        // Worked example: at 14:30:25 local time, minutes = 14 * 60 + 30 = 870 and millis = 870 *
        // 60,000 = 52,200,000, so the result is now - 52,200,000 - 604,800,000. That is 00:00:25
        // local time seven days ago; seconds and milliseconds of the current time are not removed.
        return (millisOfTheDay - millisCurrentTime - SEVEN_DAYS_IN_MILLIS);
    }

    /**
     * Return a Cursor over the room's messages that are unread or newer than seven days
     *
     * @param loginName current login name (JID)
     * @param jid the room's JID
     * @return Cursor over the room's messages
     */
    private Cursor getMessagesForRoomCursor(String loginName, String jid)
    {
        // Only unread messages or messages from the last seven days are selected
        final long oldestMessagesDate = getOlderThanSevenDaysFilter();
        // The parentheses around the OR are required; without them AND binds tighter, and unread
        // rows from other rooms and other login names would also match.
        String query = KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=? AND (" + KEY_FLAG_MESSAGE_READ + "=\"0\" OR "+KEY_MESSAGE_DATE+">\""+oldestMessagesDate+"\"" + ")";
        Logger.logTrace("com.belrito.xmpp.android.database", query);

        return mDb.query(DATABASE_TABLE_ROOM_MESSAGES, new String[] { KEY_ROWID, KEY_USER_ID, KEY_FLAG_MESSAGE_RECEIVED,
                KEY_FLAG_MESSAGE_SYSTEM, KEY_MESSAGE_BODY, KEY_MESSAGE_ID, KEY_MESSAGE_DATE, KEY_FLAG_MESSAGE_READ }, query,
            selectionArgs(jid, loginName), null, null, KEY_MESSAGE_DATE + " ASC");
    }

    /**
     * Return a Cursor over the room messages of the given guest
     *
     * @param loginName login name (JID) of local user
     * @param roomId (JID) of room
     * @param userLoginName (JID) of room guest
     */
    private Cursor getMessagesForGuestUserCursor(String loginName, String roomId, String userLoginName) {
    	String whereClause = KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?"
    	  + " AND " + KEY_USER_ID + "=?";

    	Logger.logTrace("com.belrito.xmpp.android.database", whereClause);

        // Only _id is projected because callers only test whether a first row exists.
        return mDb.query(DATABASE_TABLE_ROOM_MESSAGES, new String[] { KEY_ROWID}, whereClause, selectionArgs(roomId, loginName, userLoginName), null, null, null);
    }

    /**
     * Return a Cursor over the guests of the given room
     *
     * @param loginName login name (JID) of local user
     * @param roomId (JID) of room
     */
    private Cursor getGuestsForRoomCursor(String loginName, String roomId) {
    	String whereClause = KEY_ROOM_ID + "=? AND " + KEY_LOGIN_NAME + "=?";

    	Logger.logTrace("com.belrito.xmpp.android.database", whereClause);

        return mDb.query(DATABASE_TABLE_ROOM_GUESTS, new String[] { KEY_ROWID, KEY_USER_ID, KEY_GUEST_CLIENT_NAME}, whereClause, selectionArgs(roomId, loginName), null, null, null);
    }
}
