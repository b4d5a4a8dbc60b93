/*
 * Strips font tags out of HTML text.
 */
package com.welmelin.android.common.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HtmlUtils {

    public static String filterFont(String filterHtml){
        // Matches opening and closing font tags with any attributes, case-sensitively. So "<font
        // color=red>hi</font>" becomes "hi", text between tags is kept, and "<FONT>" stays.
        String regxpForFontTag = "</?font[^>]*>";
        Pattern pattern = Pattern.compile(regxpForFontTag);
        Matcher matcher = pattern.matcher(filterHtml);

        StringBuffer sbPTag = new StringBuffer();

        boolean result = matcher.find();

        while(result) {
            matcher.appendReplacement(sbPTag, "");
            result = matcher.find();
        }
        matcher.appendTail(sbPTag);
        return sbPTag.toString();
    }
}
