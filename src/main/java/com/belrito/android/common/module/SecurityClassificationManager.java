/*
 * Keeps the security classification state that arrives as XML text. The text is parsed into a list
 * of allowed levels and an optional override level, and the level now in effect is derived from
 * them. A single registered listener is told whether classification was updated or disabled. A
 * level change is sent on a background thread through the JNI manager. The in-call modified and
 * modify-failed notifications are only passed on to the listener; the current level changes only
 * when new XML is set. The feature counts as enabled only when both the configuration flag and the
 * parsed data allow it.
 */
package com.belrito.android.common.module;

import android.text.TextUtils;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.listener.SecurityClassificationEventListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.SecurityClassificationData;

import java.io.StringReader;
import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class SecurityClassificationManager {
    /**
     * Level in effect; "" until XML supplies a level or an override, and changed only through the
     * private data setter.
     */
    private String currentSecurityClassificationLevel = "";
    private final static String TAG = Log.getTagClient(SecurityClassificationManager.class);
    private SecurityClassificationData securityClassificationData;
	/**
	 * At most one listener; while it is null, every notification is dropped.
	 */
	private SecurityClassificationEventListener classificationListener = null;
    /**
     * True only when the last XML parsed into at least one allowed level.
     */
    private boolean isSecurityClassificationEnabled = false;
    
    public void setSecurityClassificationEventListener(SecurityClassificationEventListener listener){
        classificationListener = listener;
    }

    public void removeSecurityClassificationEventListener(){
        classificationListener = null;
    }

    /**
     * A null configuration gives false, as does a disabled configuration flag, regardless of the
     * parsed data.
     */
    public boolean isSecurityClassificationEnabled(){
        UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        return (config != null) && (config.isSecurityClassificationEnabled() && isSecurityClassificationEnabled);
    }
    
	/**
	 * Malformed XML, or XML without a SecurityClassEvent element, yields null data, so the flag
	 * turns off and the listener gets the disabled event. An element with an override but no level
	 * also disables the feature, yet the current level becomes that override.
	 */
	public void setSecurityClassificationData(String xmlString) {
    	setSecurityClassificationData(parseSecurityClassificationServicesXmlResponse(xmlString));
        if (securityClassificationData != null && !securityClassificationData.getAllowedLevels().isEmpty()) {
            isSecurityClassificationEnabled = true;
        }else{
            isSecurityClassificationEnabled = false;
        }
        if(classificationListener != null){
            if(isSecurityClassificationEnabled){
                classificationListener.onSecurityClassificationUpdated();
            }else{
                classificationListener.onSecurityClassificationDisabled();
            }
        }
    }

	/**
	 * Only forwards to the listener; the current level is left as it is.
	 */
	public void onSecurityClassificationLevelModifyFailed(){
		if(classificationListener != null){
			classificationListener.onSecurityClassificationLevelModifyFailed();
		}
	}

	public void inCallSecurityClassificationLevelModified(String newSecurityClassificationLevel){
		if(classificationListener != null){
			classificationListener.onSecurityClassificationLevelModified(newSecurityClassificationLevel);
		}
	}

	/**
	 * The first allowed level counts as the assigned one; "" when there is none.
	 */
	public String getAssignedSecurityClassificationLevel(){
		return ((securityClassificationData != null) && !(securityClassificationData.getAllowedLevels().isEmpty())) ? securityClassificationData.getAllowedLevels().get(0) : "";
	}

    public ArrayList<java.lang.String> getAllowedSecurityClassificationLevels() {
        // Returns null, not an empty list, when no levels are known.
        return ((securityClassificationData != null) && !(securityClassificationData.getAllowedLevels().isEmpty())) ? securityClassificationData.getAllowedLevels() : null;
    }
    
    /**
     * The last entry is treated as the lowest. For levels [A, B, C], A is assigned and C is
     * lowest.
     */
    public String getLowestSecurityLevel(){
		return ((securityClassificationData != null) && !(securityClassificationData.getAllowedLevels().isEmpty())) ? securityClassificationData.getAllowedLevels().get(securityClassificationData.getAllowedLevels().size() - 1) : "";
	}
	
 	public String getCurrentSecurityClassificationLevel(){
         return currentSecurityClassificationLevel;
    }
 	
    /**
     * Nothing is sent if the new level is empty or matches the current one ignoring case, so
     * "Secret" against "SECRET" sends nothing. The JNI call runs on a new thread so the caller
     * does not wait on it.
     */
    public void modifySecurityClassificationLevel(final String newSecurityClassificationLevel) {
        if (!TextUtils.isEmpty(newSecurityClassificationLevel) && !currentSecurityClassificationLevel.equalsIgnoreCase(newSecurityClassificationLevel)) {
    		new Thread() {
    			@Override
    			public void run() {
    				ClientCommonApplication.getInstance().getTPJniManager().sendSecurityClassificationLevel(newSecurityClassificationLevel);      			
                }
            }.start();
        }
    }

	/**
	 * The data must be stored before the level is derived, since the derivation reads the field.
	 */
	private void setSecurityClassificationData(SecurityClassificationData securityClassificationData){
		this.securityClassificationData = securityClassificationData;
		this.currentSecurityClassificationLevel = getActualSecurityClassificationLevel();
	}

	/**
	 * A non-empty override wins over the assigned level. With levels [A, B]: an override of ""
	 * gives A, and an override of "B" gives B.
	 */
	private String getActualSecurityClassificationLevel() {
		return ((securityClassificationData != null) && !TextUtils.isEmpty(securityClassificationData.getOverrideLevel()))? securityClassificationData.getOverrideLevel() : getAssignedSecurityClassificationLevel();
	}

    /**
     * Returns null when no SecurityClassEvent start tag is seen, or on any exception, including
     * the NullPointerException from a null input.
     */
    private SecurityClassificationData parseSecurityClassificationServicesXmlResponse(String xmlString) {
		SecurityClassificationData securityClassificationData = new SecurityClassificationData();

		StringReader dataReader = null;
		try {
			String utf8Xml = new String(xmlString.getBytes(), "utf-8");

			XmlPullParserFactory pullParserFactory;
			pullParserFactory = XmlPullParserFactory.newInstance();
			pullParserFactory.setNamespaceAware(true);
			XmlPullParser parser = pullParserFactory.newPullParser();

			dataReader = new StringReader(utf8Xml);
			parser.setInput(dataReader);
			int eventType;
			String currentTag = null;
			boolean bProperXml = false;

			// The empty list and the "" override are set up first, so callers can test isEmpty
			// without null checks.
			securityClassificationData.setAllowedLevels(new ArrayList<String>());
			securityClassificationData.setOverrideLevel("");

			eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					// Namespace awareness makes getName the local name, so prefixed tags still
					// match. The tag is cleared on each end tag, so text between elements is
					// ignored.
					currentTag = parser.getName();
					if ("SecurityClassEvent".equals(currentTag)) {
						bProperXml = true;
					}
				} else if (eventType == XmlPullParser.TEXT) {
					// Text is collected only after the SecurityClassEvent start tag has been seen;
					// any level that appears before it is skipped.
					if (bProperXml) {
						if ("level".equals(currentTag)) {
							String classification = parser.getText();
							if (!TextUtils.isEmpty(classification)) {
								// Non-empty levels are added in document order, and duplicates are
								// kept.
								securityClassificationData.getAllowedLevels().add(classification);
							}
						} else if ("overrideLevel".equals(currentTag)) {
							String overrideLevel = parser.getText();
							if (!TextUtils.isEmpty(overrideLevel)) {
								// A later non-empty override replaces an earlier one.
								securityClassificationData.setOverrideLevel(overrideLevel);
							}
						}
					}
				} else if (eventType == XmlPullParser.END_TAG) {
					currentTag = null;
				}
				eventType = parser.next();
			}
			if (!bProperXml) {
				securityClassificationData = null;
			}

		} catch (Exception e) {
			Log.e(TAG, "Cannot parse security classification", e);
			securityClassificationData = null;
		} finally {
			if (dataReader != null) {
				// Closing a StringReader releases no outside resource, but this keeps the reader
				// unusable after parsing.
				dataReader.close();
			}
		}
		Log.d(TAG, "parseSecurityClassificationServicesXmlResponse#finished");
		return securityClassificationData;
	}
}
