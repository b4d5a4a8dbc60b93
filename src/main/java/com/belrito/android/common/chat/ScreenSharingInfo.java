/*
 * Parses a screen-sharing XML fragment into a room address, room id and room IP, and derives a
 * host and port by reading the room IP as a URI. set() clears the previous values, walks
 * pull-parser events until the document ends or the closing uss-share tag is reached, and stores
 * the text of each recognised element. The result is kept only if all three strings are non-empty;
 * otherwise they are cleared again. The getters expose whatever the last set() call left behind.
 */
package com.belrito.android.common.chat;

import android.text.TextUtils;

import com.belrito.android.utils.Log;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ScreenSharingInfo {

    private static final String TAG = Log.getTagUI(ScreenSharingInfo.class);
    private String              roomIp;
    private int                 port;
    private String              host;
    private String              roomId;
    private String              roomAddress;

    /**
     * True only when room address, room id and room IP are all non-null and non-empty; host and
     * port play no part in the check.
     */
    public boolean hasScreenSharing() {
        return !TextUtils.isEmpty(roomAddress) && !TextUtils.isEmpty(roomId) && !TextUtils.isEmpty(roomIp);
    }

    public void set(String xml) {
        // A null or empty input resets the three strings and skips parsing entirely.
        if (TextUtils.isEmpty(xml)) {
            clear();
            return;
        }
        try {
            // Rebuilds the string by decoding its default-charset bytes as UTF-8; if that throws,
            // the original string is used unchanged.
            xml = new String(xml.getBytes(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            // utf-8 is always available; keep the original string
        }

        clear();
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xml));
            int eventType = xpp.getEventType();
            String currentTag = xpp.getName();
            // The tag name is re-read after every next() call, so the loop stops once it has
            // processed the END_TAG of uss-share, or at document end if that tag never closes.
            while (eventType != XmlPullParser.END_DOCUMENT
                    && !(eventType == XmlPullParser.END_TAG && "uss-share".equals(currentTag))) {
                eventType = xpp.next();
                currentTag = xpp.getName();
                if (eventType == XmlPullParser.START_TAG) {
                    if ("room-ip".equals(currentTag)) {
                        // Steps from the start tag to its content event so that getText() returns
                        // the element's text rather than the tag.
                        xpp.next();
                        roomIp = xpp.getText();
                        URI uri = new URI(roomIp);
                        host = uri.getHost();
                        port = uri.getPort();
                        // Skips the remaining tag checks, since a start tag matches at most one
                        // name.
                        continue;
                    }

                    if ("room-id".equals(currentTag)) {
                        xpp.next();
                        roomId = xpp.getText();
                        continue;
                    }

                    if ("room-address".equals(currentTag)) {
                        xpp.next();
                        roomAddress = xpp.getText();
                        continue;
                    }
                }
            }

        } catch (Exception e) {
            // Any parser or URI failure is logged, and values read before the failure stay in
            // place until the completeness check below.
            Log.e(TAG, e.getMessage(), e);
        }
        // Discards partial results, so callers see either all three strings or none of them.
        if (!hasScreenSharing()) {
            clear();
        }
    }

    public void clear() {
        roomAddress = null;
        roomIp = null;
        roomId = null;
    }

    public String getRoomId() {
        return roomId;
    }

    public String getRoomIp() {
        return roomIp;
    }

    public String getRoomAddress() {
        return roomAddress;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
