/*
 * Builds a UCConfiguration from an XML string by walking it with a pull parser.
 * loadConfigFromString checks that the first element is the root. readChildren and readElement
 * then recurse through the tree, joining element names into slash-separated paths below the root.
 * Each element's trimmed text is stored under its path, and each attribute under path@name. Three
 * repeating paths are collected as list entries instead. The recursion relies on every call
 * returning with the parser on the END_TAG of the element it was entered for.
 */
package com.belrito.android.common.configuration;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;

/**
 * Reads the client configuration file into a UCConfiguration. The file is plain XML under a root element
 * {@code <config>}: each setting is an element's text or attribute, named by its path below the root
 * (see UCConfiguration); {@code tabs/tab}, {@code test-calls/number} and {@code emergency/number} repeat.
 * A document that is not well-formed, or not a configuration, is refused with an exception.
 */
public class UCConfigurationParser {

    private static final String ROOT = "config";

    public static UCConfiguration loadConfigFromString(String xml) throws XmlPullParserException, IOException {
        // A null string is refused with the same exception type as a malformed document, so
        // callers handle a single failure type.
        if (xml == null) {
            throw new XmlPullParserException("no configuration");
        }
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // nextTag skips the XML declaration, whitespace and comments to the first start tag, and
        // throws if anything else, such as text, comes first.
        parser.nextTag();
        if (!ROOT.equals(parser.getName())) {
            throw new XmlPullParserException("not a client configuration: <" + parser.getName() + ">", parser, null);
        }
        UCConfiguration config = new UCConfiguration();
        // The empty parent path marks the root: child paths start with their own name, and text
        // directly inside config is never stored.
        readChildren(parser, "", config);
        return config;
    }

    private static void readChildren(XmlPullParser parser, String parentPath, UCConfiguration config)
            throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        int event;
        // Nested elements consume their own end tags in readElement, so the first END_TAG seen
        // here closes this element. Text split by children is joined, so <a>x<b/>y</a> stores "xy"
        // under a.
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of configuration", parser, null);
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                // For example, <url> inside <server> inside the root gets the path "server/url".
                String path = parentPath.length() == 0 ? parser.getName() : parentPath + "/" + parser.getName();
                readElement(parser, path, config);
            }
        }
        String value = text.toString().trim();
        // Whitespace-only text, such as the indentation between child elements, trims to empty and
        // is not stored.
        if (parentPath.length() > 0 && value.length() > 0) {
            config.put(parentPath, value);
        }
    }

    private static void readElement(XmlPullParser parser, String path, UCConfiguration config)
            throws XmlPullParserException, IOException {
        // The full path is compared, so a tab element anywhere else is read as an ordinary
        // setting.
        if ("tabs/tab".equals(path)) {
            OrderedTab tab = new OrderedTab(parser.getAttributeValue(null, "name"));
            try {
                // A missing attribute gives null, and parseInt(null) throws NumberFormatException
                // just like a non-numeric value does.
                tab.setPosition(Integer.parseInt(parser.getAttributeValue(null, "position")));
            } catch (NumberFormatException e) {
                // an unplaced tab keeps the position after the placed ones
            }
            config.addOrderedTab(tab);
            // The tab's own children and text are ignored. The parser is left on its end tag, as
            // readChildren expects.
            skipElement(parser);
        } else if ("test-calls/number".equals(path)) {
            String language = parser.getAttributeValue(null, "language");
            // nextText returns the element's text and leaves the parser on its end tag. It throws
            // if the number element holds a child element.
            config.addTestNumber(new TestNumber(parser.nextText().trim(), language == null ? "" : language));
        } else if ("emergency/number".equals(path)) {
            config.addEmergencyNumber(parser.nextText().trim());
        } else {
            // Attributes are stored before descending, so <server port="x"> yields the key
            // "server@port" with the value "x".
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                config.put(path + "@" + parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            readChildren(parser, path, config);
        }
    }

    private static void skipElement(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Depth starts at 1 for the start tag already read, and the loop returns on its matching
        // end tag.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of configuration", parser, null);
            }
        }
    }
}
