/*
 * Holds a conference bridge's dial string, moderator PIN, conference id and security PIN, plus an
 * auto-provisioned flag. It writes them as a my-room-call-bridge element in the
 * bsft-private-storage namespace for Smack private data storage. The four text fields start as
 * empty strings, so isPopulated stays false until a setter stores non-empty text. toXML writes
 * either an empty auto-provisioned child or the four value children, never both.
 */
package com.belrito.xmpp.android.callbridge;

import android.text.TextUtils;
import android.util.Xml;

import com.belrito.android.utils.Log;

import java.io.StringWriter;

import org.jivesoftware.smackx.packet.PrivateData;
import org.xmlpull.v1.XmlSerializer;

public class MyRoomCallBridge implements PrivateData {

    /**
     * The defaults are empty strings rather than null, and toXML passes them straight to the
     * serializer's text call.
     */
    private String dial = "";
    private String moderatorPin = "";
    private String confId = "";
    private String securityPin = "";
    private boolean isAutoprovisioned = false;
    
    public String getDial() {
        return dial;
    }

    public void setDial(String dial) {
        this.dial = dial;
    }

    public String getModeratorPin() {
        return moderatorPin;
    }

    public void setModeratorPin(String moderatorPin) {
        this.moderatorPin = moderatorPin;
    }

    public String getConfId() {
        return confId;
    }

    public void setConfId(String confId) {
        this.confId = confId;
    }

    public String getSecurityPin() {
        return securityPin;
    }

    public void setSecurityPin(String securityPin) {
        this.securityPin = securityPin;
    }

    public boolean isAutoprovisioned() {
        return isAutoprovisioned;
    }

    public void setAutoprovisioned(boolean isAutoprovisioned) {
        this.isAutoprovisioned = isAutoprovisioned;
    }

    public String getElementName() {
        return "my-room-call-bridge";
    }

    public String getNamespace() {
        return "bsft-private-storage";
    }
    
    
    /**
     * True when at least one of the four text fields is non-empty. The auto-provisioned flag is
     * not checked, so an auto-provisioned bridge with no values reports false.
     */
    public boolean isPopulated() {
        return !TextUtils.isEmpty(dial) || !TextUtils.isEmpty(moderatorPin) || !TextUtils.isEmpty(confId) || !TextUtils.isEmpty(securityPin); 
    }
    
    

    /**
     * Serializes this call bridge to its private storage XML form.
     */
    public String toXML() {
        // This is assigned only after the whole document is written, so callers get null when
        // serialization throws.
        String result = null;
        StringWriter fileos = new StringWriter();
        XmlSerializer serializer = Xml.newSerializer();
        try {
            serializer.setOutput(fileos);
            serializer.startTag(null, getElementName());
            // The tag is started with a null namespace, so the namespace is written as an ordinary
            // attribute named xmlns.
            serializer.attribute(null, "xmlns", getNamespace());
            // An auto-provisioned bridge writes only the marker element, and any stored dial, PIN
            // or id values are left out.
            if (isAutoprovisioned) {
                serializer.startTag(null, "auto-provisioned");
                serializer.endTag(null, "auto-provisioned");
            } else {
                serializer.startTag(null, "dial");
                serializer.text(dial);
                serializer.endTag(null, "dial");
                serializer.startTag(null, "moderatorPin");
                serializer.text(moderatorPin);
                serializer.endTag(null, "moderatorPin");
                serializer.startTag(null, "confId");
                serializer.text(confId);
                serializer.endTag(null, "confId");
                serializer.startTag(null, "securityPin");
                serializer.text(securityPin);
                serializer.endTag(null, "securityPin");
            }
            serializer.endTag(null, getElementName());
            // endDocument closes any open tags and flush pushes buffered output into the
            // StringWriter before its text is read.
            serializer.endDocument();
            serializer.flush();
            fileos.close();
            result = fileos.toString();
        } catch (Exception e) {
            Log.e("test", "error occurred while creating xml file");
        }
        return result;
    }

}
