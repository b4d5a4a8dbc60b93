package com.welmelin.android.common.util;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.belrito.android.common.chat.Smiley;
import com.belrito.android.utils.Log;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.belrito.android.R;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A helper class for smiley icons.
 */
public class SmileyHelper {
	private static final String TAG = Log.getTagClient(SmileyHelper.class);

	/**
	 * HTML temporary code when format the smiley icons.
	 */
	public static final String temp_smiley_html_format = "[SMILYIMG_START]%1$s[SMILYIMG_END]";
	/**
	 * HTML code when format the smiley icons.
	 */
	public static final String smily_html_format = "<img src='%1$s'/>";

	/**
	 * Match the regular expression of &lt;p. &lt;u&gt;, &lt;br&gt; and their
	 * ending.
	 */
	private static final String regxpreplace = "(</?p[^>]*>)|(</?u[^>]*>)|(<br>)|(<br/>)";
	/**
	 * Match the regular expression of &lt;img src=''&gt;
	 */
	private static final String regxpForImgSrc = "<img\\s+src=['\"]((.)*?)['\"](.)*?>";

	/**
	 * Reverse of toXmlCharacter for the entities it emits, so filterHtml undoes strToHtml;
	 * "&nbsp;" becomes a plain space.
	 */
	private static final Map<String, String> htmlCharMap = new HashMap<String, String>() {
		/**
         * serialVersionUID
         */
        public static final long serialVersionUID = -6640726621902367739L;

        {
			put("&lt;", "<");
			put("&gt;", ">");
			put("&amp;", "&");
			put("&quot;", "\"");
			put("&copy;", "©");
			put("&reg;", "®");
			put("&reg;", "®");
			put("&euro;", "€");
			put("&nbsp;", " ");
		}
	};

	/**
	 * Keyed by the "name" attribute of R.xml.smiley; filterHtml looks up an img src here.
	 */
	private static final Map<String, Smiley> smileysMap = Collections.synchronizedMap(new LinkedHashMap<String, Smiley>());
	/**
	 * Maps a smiley text to its key from R.xml.smileylist. strToHtml writes that key as the img
	 * src, so it must match a name in smileysMap for filterHtml to turn it back into text.
	 * Insertion order decides which text is replaced first.
	 */
	private static final Map<String, String> smileysKeyMap = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    private static Smiley[] nullSmily = new Smiley[0];

    /**
     * Read the smiley xml file and init the smiley map.
     * 
     * @param context
     * 		The caller's context
     * 
     * @throws XmlPullParserException
     * 			If something goes wrong during parsing.
     * @throws IOException
     * 			If some I/O error occurs.
     */
    public static void initSmileysMap(Context context) throws XmlPullParserException, IOException {
        // Neither map is cleared, so a repeated call overwrites entries by key.
        Log.started(TAG, "initSmileysMap()#started   context=" + context);

        XmlResourceParser parser = context.getResources().getXml(R.xml.smiley);
        parser.next();
        int eventType = parser.getEventType();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();

                String key = parser.getAttributeValue(null, "name");
                // Entries without a name are skipped; the image attribute must be "@type/name" or
                // the resource id is 0.
                if ("item".equals(name) && !TextUtils.isEmpty(key)) {
                    String text = parser.getAttributeValue(null, "text");
                    String imageResName = parser.getAttributeValue(null, "image");
                    Smiley smiley = new Smiley();
                    smiley.setKey(key);
                    smiley.setText(text);
                    smiley.setDrawableName(imageResName);
                    smiley.setDrawableResId(ResUtils.getResourceId(context, imageResName));
                    smileysMap.put(key, smiley);
                }
            }
            eventType = parser.next();
        }

        parser = context.getResources().getXml(R.xml.smileylist);
        parser.next();
        eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = parser.getName();

                if ("item".equals(name)) {
                    String key = parser.getAttributeValue(null, "key");
                    String text = parser.getAttributeValue(null, "text");

                    // An item without text is stored under a null key, which strToHtml skips.
                    smileysKeyMap.put(text, key);
                }
            }
            eventType = parser.next();
        }
    }

    /**
	 * Get all the smile object.
	 * @return all smiles
	 */
	public static Smiley[] getSmilys() {
		return smileysMap.values().toArray(nullSmily);
	}

	/**
	 * Get the specified smiley object by id.
	 * 
	 * @param key
	 * 			the id of the smiley
	 * @return the specified smiley
	 */
	public static Smiley findSimelyByKey(String key) {
		return smileysMap.get(key);
	}

	/**
	 * Filter the HTML of current message as the requirement.
	 * 1. Remove the P U Br tag.
	 * 2. Convert the img to the related text.
	 * 3. Recover the common character  to string.
	 * 
	 * @param html the HTML String will be handled
	 * @return the string after handle
	 */
	public static String filterHtml(String html) {
		Log.started(TAG, "filterHtml()#started");
		
		if (!TextUtils.isEmpty(html)) {
			//1. remove the p u br tag
			Pattern pattern = Pattern.compile(regxpreplace);
			Matcher matcher = pattern.matcher(html);
			StringBuffer sbPTag = new StringBuffer();
					
			String leftPad;
			
			while (matcher.find()) {
				String matchText = matcher.group(0);
				if (matchText.length() > 3) {
					leftPad = matchText.substring(0, 3);
					Log.i(TAG, "leftPad=" + leftPad);
					matcher.appendReplacement(sbPTag, "");
				} else {
					matcher.appendReplacement(sbPTag, "");
				}
			}
			matcher.appendTail(sbPTag);
			
			//2. Convert the img to the related text
			Pattern patternImgSrc = Pattern.compile(regxpForImgSrc, 2);
			Matcher matcherImgSrc = patternImgSrc.matcher(sbPTag.toString());
			StringBuffer sbImgSrc = new StringBuffer();
			while (matcherImgSrc.find()) { 
				Log.i(TAG, "matcherImgSrc.group(0)=" + matcherImgSrc.group(0)
						+ " matcherImgSrc.group(1)=" + matcherImgSrc.group(1));
				String key = matcherImgSrc.group(1);
				// An img whose src is not a smiley key stays in place, since appendTail copies
				// everything after the last replacement. appendReplacement treats '$' and '\' in
				// the smiley text as group references and escapes.
				if (smileysMap.containsKey(key)) {
					matcherImgSrc.appendReplacement(sbImgSrc, smileysMap.get(key).getText());
				} 
			}
			matcherImgSrc.appendTail(sbImgSrc);
			 
			//3. Recover the common character  to string.
			if (sbImgSrc.length() > 0) {
				int index = sbImgSrc.indexOf("&");
				if (index >= 0) {
					int endindex;
					int endindex2;
					do {
						 endindex = sbImgSrc.indexOf(";", index + 1);
		                  if (endindex <= 0) {
		                      break;
		                  }
		                  
		                  endindex2 = sbImgSrc.indexOf("&", index + 1);
		                  // Another '&' before the ';' means this one starts no entity, e.g. "a &
		                  // b&lt;" moves on to the second '&'.
		                  if (endindex2 > 0 && endindex2 < endindex) {
							  index = endindex2;
	                          continue;
	                      }
		                  
		                  
	                      
	                      String mp = sbImgSrc.substring(index, index + 2);
	                      String value;
	                      if (mp.equals("&#")) {
	                          // Only decimal references decode; "&#x41;" fails to parse and is
	                          // left as is.
	                          value = sbImgSrc.substring(index + 2, endindex);
	                          int v;
	                          try {
	                              v = Integer.parseInt(value);
	                          } catch (NumberFormatException e) {
	                              index = sbImgSrc.indexOf("&", endindex);
	                              continue;
	                          }
	                          char c = (char) v;
	                          sbImgSrc.replace(index, endindex + 1, String.valueOf(c)); 
	                          // Moves endindex to just after the inserted char: for "x&#65;y",
	                          // index 1 and endindex 5 give "xAy" and endindex 5-3=2.
	                          endindex -= value.length() + 1;
	                          index = sbImgSrc.indexOf("&", endindex);
	                          continue;
	                      }
	                      
	                      value = sbImgSrc.substring(index, endindex + 1);
	                      if (htmlCharMap.containsKey(value)) {
	                          sbImgSrc.replace(index, endindex + 1, (String) htmlCharMap.get(value));
	                          // Likewise points just after the replacement: "&lt;" at index i has
	                          // endindex i+3, which becomes i+3-4+2 = i+1. Unknown entities keep
	                          // endindex, so the search resumes past their ';'. The search never
	                          // goes back, so "&amp;lt;" decodes once to "&lt;".
	                          endindex = (endindex - value.length()) + 2;
	                      }
	                      index = sbImgSrc.indexOf("&", endindex);
				} while (index >= 0);
			}
			}
			html = sbImgSrc.toString();
		}
		
		return html;
	}

	/**
	 * Convert the text 2 HTML according to the related string.
	 * @param text need to convert to HTML string
	 * @return the HTML string of text
	 */
	public static String strToHtml(String text) {
		Log.started(TAG, "strToHtml()#started");

		if (!TextUtils.isEmpty(text)) {
			// first replace the smiley texts with temporary markers
			String ret = text;
			boolean result = false;

			// Smiley texts become bracket markers before escaping so the markers survive
			// toXmlCharacter.
			for (String key : smileysKeyMap.keySet()) {
				if (!TextUtils.isEmpty(key) && ret.indexOf(key) >= 0) {
					String replacement = String.format(SmileyHelper.temp_smiley_html_format, smileysKeyMap.get(key));
					ret = ret.replace(key, replacement);
					result = true;
				}
			}

			ret = toXmlCharacter(ret);
			if (result) {
				// last change the [SMILYIMG_START] to <img>
				ret = ret.replace("[SMILYIMG_START]", smily_html_format.substring(0, "<img src='".length()));
				ret = ret.replace("[SMILYIMG_END]", smily_html_format.substring(smily_html_format.length() - "'/>".length()));
			}
			text = ret;
		}
		return text;
	}

	/**
	 * The common character to XML character handling.
	 * 
	 * @param text need convert
	 * @return the text after convert
	 */
	private static String toXmlCharacter(String text) {
		Log.started(TAG, "toXmlCharacter()#started");
		if (!TextUtils.isEmpty(text)) {
			// '&' is escaped first so the entities added by later replacements are not escaped
			// again; "\n" becomes "<br>" after '<' is escaped so the tag survives.
			String content = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\"", "&quot;").replace(" ", "&nbsp;").replace("\n", "<br>")
					.replace("©", "&copy;").replace("®", "&reg;").replace("€", "&euro;");
			text = content;
		}
		return text;
	}
}
