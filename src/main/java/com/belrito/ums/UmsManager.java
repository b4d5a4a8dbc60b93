/*
 * Wraps an HTTP gateway for device registration and message history. Each public method checks and
 * URL-encodes its identifiers into a gateway path, may build a JSON body, and passes the path, the
 * shared header map and a numeric request kind to the inherited sendRequest. It returns
 * sendRequest's boolean result, or false when a check or the encoding throws. When a response
 * arrives, an anonymous IResultCallback turns the "status" subtree into a Status and, for message
 * queries, the message entries into Message objects. It then forwards the status code, the Status
 * and the payload to the caller's IGenericResult when one was given. The private getters swallow
 * every exception and return null, 0 or false, so a missing or mistyped field never aborts
 * parsing.
 */
package com.belrito.ums;

import android.text.TextUtils;
import android.util.Log;

import com.belrito.rest.IResultCallback;
import com.belrito.rest.Manager;
import com.belrito.rest.Settings;
import com.belrito.rest.Variant;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class UmsManager extends Manager {
    /**
     * Tag for the Log.e calls in the catch blocks below.
     */
    private static final String TAG = "UmsManager";

    private static final String UTF8 = "UTF-8";
    /**
     * One mutable map built once in the static block and sent with every request, so any change to
     * it affects all requests from all instances.
     */
    private final static Map<String, String> UMS_HEADERS;

    static {
        UMS_HEADERS = new HashMap<String, String>();
        UMS_HEADERS.put("content-type", "application/json; charset=utf-8");
    }

    /**
     * Any exception thrown by the Manager constructor propagates to the caller.
     */
    public UmsManager(Settings settings) throws Exception {
        super(settings);
    }

    /**
     * The caller receives the "version" field as data, or null if it is absent; the Status is null
     * when getSubValue returns null for "status".
     */
    public boolean getVersion(final IGenericResult callback) {
        return sendRequest("/gateway/version", UMS_HEADERS, null, null, 1, new IResultCallback() {
            @Override
            public void onRequestFinished(int statusCode, Variant data) {
                if (callback != null) {
                    callback.onRequestFinished(statusCode, parseStatus(data.getSubValue("status", -1)),
                            getString(data, "version"));
                }
            }
        });
    }

    /**
     * An empty jid or udid throws IllegalArgumentException, which is caught here, logged, and
     * turned into a false return. In that case no request is sent and the callback is never
     * called.
     */
    public boolean registerDevice(String jid, String udid, String appId, String deviceType, String deviceVersion,
                                  String clientVersion, String token, final IGenericResult callback) {
        boolean result = false;
        try {
            if (TextUtils.isEmpty(jid)) {
                throw new IllegalArgumentException("'jid' should not be empty");
            }
            if (TextUtils.isEmpty(udid)) {
                throw new IllegalArgumentException("'udid' should not be empty");
            }
            // Encoding keeps reserved characters out of the path, for example "a@b/c" becomes
            // "a%40b%2Fc", and a space becomes "+".
            String JID_Escaped = URLEncoder.encode(jid, "UTF-8");
            String UDID_Escaped = URLEncoder.encode(udid, "UTF-8");

            JSONObject jsonDoc = new JSONObject();
            JSONObject node = new JSONObject();
            node.put("token", token);
            node.put("app-id", appId);
            node.put("device-type", deviceType);
            node.put("device-version", deviceVersion);
            node.put("client-version", clientVersion);
            jsonDoc.put("registration", node);
            // The body is {"registration":{...}} pretty-printed with an indent of two spaces;
            // request kind 4 separates this call from the unregister call on the same path.
            result = sendRequest("/gateway/v2/registration/" + JID_Escaped + "/" + UDID_Escaped, UMS_HEADERS,
                    jsonDoc.toString(2), null, 4, new IResultCallback() {
                        @Override
                        public void onRequestFinished(int statusCode, Variant data) {
                            // Registration returns no payload, so data is always null here and
                            // only the status code and Status carry the outcome.
                            if (callback != null) {
                                callback.onRequestFinished(statusCode, parseStatus(data.getSubValue("status", -1)),
                                        null);
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "registerDevice", e);
        }
        return result;
    }

    /**
     * Uses the same path as registerDevice but sends no body and request kind 5. The checks and
     * the false return on bad input match registerDevice.
     */
    public boolean unregisterDevice(String jid, String udid, final IGenericResult callback) {
        boolean result = false;
        try {
            if (TextUtils.isEmpty(jid)) {
                throw new IllegalArgumentException("'jid' should not be empty");
            }
            if (TextUtils.isEmpty(udid)) {
                throw new IllegalArgumentException("'udid' should not be empty");
            }
            String JID_Escaped = URLEncoder.encode(jid, "UTF-8");
            String UDID_Escaped = URLEncoder.encode(udid, "UTF-8");
            result = sendRequest("/gateway/v2/registration/" + JID_Escaped + "/" + UDID_Escaped, UMS_HEADERS, null,
                    null, 5, new IResultCallback() {
                        @Override
                        public void onRequestFinished(int statusCode, Variant data) {
                            if (callback != null) {
                                callback.onRequestFinished(statusCode, parseStatus(data.getSubValue("status", -1)),
                                        null);
                            }
                        }
                    });
        } catch (Exception e) {
            Log.e(TAG, "unregisterDevice", e);
        }
        return result;
    }

    /**
     * The time is appended in decimal, for example udid "dev 1" and time 0 give
     * "/gateway/v2/msg/history/dev+1/0". Parsing is delegated to sendMessageRequest, so the
     * callback receives a List of Message.
     */
    public boolean getMessages(String udid, long time, final IGenericResult callback) {
        boolean result = false;
        try {
            if (TextUtils.isEmpty(udid)) {

                throw new IllegalArgumentException("'udid' should not be empty");
            }
            String UDID_Escaped = URLEncoder.encode(udid, "UTF-8");
            result = sendMessageRequest("/gateway/v2/msg/history/" + UDID_Escaped + "/" + time, callback);
        } catch (Exception e) {
            Log.e(TAG, "getMessages", e);
        }
        return result;
    }

    /**
     * Same shape as getMessages but on the changelog path, so the callback also receives a List of
     * Message.
     */
    public boolean getMessageChangeLog(final String udid, final long time, final IGenericResult callback) {
        boolean result = false;
        try {
            if (TextUtils.isEmpty(udid)) {
                throw new IllegalArgumentException("'udid' should not be empty");
            }

            String UDID_Escaped = URLEncoder.encode(udid, "UTF-8");

            result = sendMessageRequest("/gateway/v2/msg/changelog/" + UDID_Escaped + "/" + time, callback);
        } catch (Exception e) {
            Log.e(TAG, "getMessageChangeLog", e);
        }
        return result;
    }

    /**
     * With a null list, no message IDs survive, so the request always takes the branch that sends
     * the "from" value.
     */
    public boolean markMessagesAsRead(final String udid, String from, final IGenericResult callback) {
        return markMessagesAsRead(udid, from, null, callback);
    }

    /**
     * "all" is sent only when the list holds no non-empty IDs; otherwise "from" is left out of the
     * body.
     */
    public boolean markMessagesAsRead(final String udid, final List<String> list, final IGenericResult callback) {
        return markMessagesAsRead(udid, "all", list, callback);
    }

    public boolean markMessagesAsRead(final String udid, String from, final List<String> list, final IGenericResult callback) {
        boolean result = false;
        try {
            if (TextUtils.isEmpty(udid)) {
                throw new IllegalArgumentException("'udid' should not be empty");
            }

            String UDID_Escaped = URLEncoder.encode(udid, "UTF-8");
            StringBuilder request = new StringBuilder("/gateway/v2/msg/read/").append(UDID_Escaped);

            JSONObject jsonDoc = new JSONObject();
            JSONArray readMessages = new JSONArray();

            // Null and empty IDs are skipped, so a list of only such entries counts as empty.
            if (list != null) {
                for (String str : list) {
                    if (!TextUtils.isEmpty(str)) {
                        JSONObject node = new JSONObject();
                        node.put("msgid", str);
                        readMessages.put(node);
                    }
                }
            }

            // When no IDs remain, a single placeholder msgid "0" and the "from" value are sent
            // instead. For example, from "all" with a null list gives
            // {"from":"all","readMessages":[{"msgid":"0"}]}.
            if (readMessages.length() == 0) {
                JSONObject obj = new JSONObject();
                obj.put("msgid", "0");
                readMessages.put(obj);
                jsonDoc.put("from", from);
            }

            jsonDoc.put("readMessages", readMessages);
            result = sendRequest(request.toString(), UMS_HEADERS, jsonDoc.toString(2), null, 3,
                    new IResultCallback() {
                        @Override
                        public void onRequestFinished(int statusCode, Variant data) {
                            if (callback != null) {
                                callback.onRequestFinished(statusCode, parseStatus(data.getSubValue("status", -1)),
                                        null);
                            }
                        }
                    });

        } catch (Exception e) {
            Log.e(TAG, "getMessageChangeLog", e);
        }
        return result;
    }

    /**
     * Expects a path that is already encoded. The caller gets a List of Message, which is empty
     * rather than null when "messages*" is missing, and entries that parseMessage rejects are
     * dropped.
     */
    public boolean sendMessageRequest(String request, final IGenericResult callback) {
        return sendRequest(request, UMS_HEADERS, null, null, 1, new IResultCallback() {
            @Override
            public void onRequestFinished(int statusCode, Variant data) {
                if (callback != null) {
                    List<Message> messages = new ArrayList<Message>();
                    List<Variant> list = getList(data, "messages*");
                    if (list != null) {
                        for (Variant message : list) {
                            Message msg = parseMessage(message);
                            if (msg != null) {
                                messages.add(msg);
                            }
                        }
                    }
                    callback.onRequestFinished(statusCode, parseStatus(data.getSubValue("status", -1)), messages);
                }
            }
        });
    }

    // ================================== private methods
    // ==================================

    private Status parseStatus(Variant data) {
        // Returns null for a null subtree; any of the three fields is null when it is absent.
        Status status = null;
        if (data != null) {
            status = new Status();
            status.m_type = getString(data, "type");
            status.m_code = getString(data, "code");
            status.m_message = getString(data, "message");
        }
        return status;
    }

    /**
     * Reads the node with getSubValue(path, 2) and converts it to a string; a missing node or any
     * exception gives null.
     */
    private String getString(Variant data, String path) {
        String res = null;
        try {
            if (data != null && path != null) {
                res = data.getSubValue(path, 2).getString();
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Returns 0 both when the value is missing and when it is really 0, which is why
     * getTimestampValue treats 0 as "not found".
     */
    private long getLong(Variant data, String path) {
        long res = 0;
        try {
            if (data != null && path != null) {
                res = data.getSubValue(path, 1).getInt();
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * True only for the exact, case-sensitive string "true"; "TRUE", "1" or a missing field all
     * give false.
     */
    private boolean getBoolean(Variant data, String path) {
        boolean res = false;
        try {
            if (data != null && path != null) {
                String str = data.getSubValue(path, 2).getString();
                if (str != null && str.equals("true")) {
                    res = true;
                }
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Null when the path is missing or the node cannot be read as a list; callers check for null
     * before iterating.
     */
    private List<Variant> getList(Variant data, String path) {
        List<Variant> res = null;
        try {
            if (data != null && path != null) {
                res = data.getSubValue(path, 3).getList();
            }
        } catch (Exception e) {
        }
        return res;
    }

    /**
     * Returns null unless message is non-null and getType() is 4, and sendMessageRequest drops
     * such nulls. Missing string fields become null, missing booleans false, and missing
     * timestamps NOT_VALID.
     */
    private Message parseMessage(Variant message) {
        Message msg = null;
        if (message != null && message.getType() == 4) {
            msg = new Message();
            msg.m_msgid = getString(message, "msgid");
            msg.m_to = getString(message, "to");
            msg.m_from = getString(message, "from");
            msg.m_type = getString(message, "type");
            msg.m_lang = getString(message, "lang");
            msg.m_body = getString(message, "body");

            msg.m_stamp = getTimestampValue(message, "stamp");

            msg.m_isSender = getBoolean(message, "isSender");
            msg.m_participant = getString(message, "participant");
            msg.m_guestFirst = getString(message, "guestFirst");
            msg.m_guestLast = getString(message, "guestLast");
            msg.m_read = getBoolean(message, "read");
            msg.m_thread_id = getString(message, "thread_id");

            msg.m_createdTs = getTimestampValue(message, "createdTs");
            msg.m_updatedTs = getTimestampValue(message, "updatedTs");

            // m_members is set only for a non-empty list, so it stays null when there are no
            // members; entries whose asString is null are skipped.
            List<Variant> list = getList(message, "members/jid*");
            if (list != null && !list.isEmpty()) {
                msg.m_members = new ArrayList<String>();
                for (Variant data : list) {
                    String jid = data.asString();
                    if (jid != null) {
                        msg.m_members.add(jid);
                    }
                }
            }

        }
        return msg;
    }

    /**
     * Tries the numeric form first and, on 0, re-reads the same field as a string and parses it.
     * For example, if getLong gives 0 and the string is "1700", the result is 1700; an empty or
     * unparseable string such as "abc" gives NOT_VALID.
     */
    private long getTimestampValue(Variant message, final String path) {
        long timestampLong = getLong(message, path);
        if (timestampLong == 0) {
            timestampLong = Message.NOT_VALID;
            String timestamp = getString(message, path);
            if (!TextUtils.isEmpty(timestamp)) {
                try {
                    timestampLong = Long.parseLong(timestamp);
                } catch (Exception e) {
                }
            }
        }
        return timestampLong;
    }


    /**
     * Holds the type, code and message strings of the response's "status" object; any of them may
     * be null.
     */
    public static class Status {
        public String m_type;
        public String m_code;
        public String m_message;
    }

    /**
     * compareTo orders messages by getTimestamp in ascending order, so sorting puts the oldest
     * first.
     */
    public static class Message implements Comparable<Message> {
        /**
         * Marker for a timestamp that is absent or cannot be parsed.
         */
        public static long NOT_VALID = -1;
        public String m_msgid;
        public String m_to;
        public String m_from;
        public String m_type;
        public String m_lang;
        public String m_body;
        public long m_stamp;
        public boolean m_isSender;
        public String m_participant;
        public String m_guestFirst;
        public String m_guestLast;
        public boolean m_read;
        public String m_thread_id;
        public long m_createdTs;
        public long m_updatedTs;
        /**
         * Null when the response has no members or an empty member list.
         */
        public List<String> m_members;

        public Message() {
        }

        /**
         * Falls back to m_createdTs when m_stamp is NOT_VALID; if both are invalid the result is
         * -1, which sorts before any real time.
         */
        public long getTimestamp() {
            return m_stamp == NOT_VALID ? m_createdTs : m_stamp;
        }

        @Override
        public int compareTo(Message another) {
            long mine = getTimestamp();
            long theirs = another.getTimestamp();
            // Compares explicitly rather than subtracting, because casting a long difference to
            // int could overflow and flip the sign.
            int result = mine > theirs ? 1 : (mine < theirs ? -1 : 0);
            return result;
        }
    }

    /**
     * data is the version String for getVersion, null for register, unregister and mark-read, and
     * a List of Message for the message queries; status may be null.
     */
    public interface IGenericResult {
        public void onRequestFinished(int statusCode, Status status, Object data);
    }
}
