/*
 * Smack provider that turns an <x> element shaped like <x><status
 * code="N">text<json>...</json></status></x> into a StatusExtension. It steps through the parser
 * one event at a time, with no whitespace skipping, and throws a SmackException whenever an event
 * differs from that shape. The text and the <json> child are optional and default to "" and null.
 */
package com.synetix.joywok.xmpp;

import com.synetix.joywok.yochat.StatusExtension;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 解析<x>的扩展元素,读取status的code、文本以及可选的JSON字符串
 */
public class StatusExtensionProvider extends ExtensionElementProvider<StatusExtension> {
    @Override
    public StatusExtension parse(XmlPullParser parser, int initialDepth) throws XmlPullParserException, IOException, SmackException {
        String value = "";
        String jsonString = null;
        if (parser.getEventType() != XmlPullParser.START_TAG || !parser.getName().equalsIgnoreCase("x")) {
            throw new SmackException("Malformed Status element");
        }
        parser.next(); //status
        if (parser.getEventType() != XmlPullParser.START_TAG || !parser.getName().equalsIgnoreCase("status")) {
            throw new SmackException("Malformed Status element");
        }
        // A missing or non-numeric code attribute makes Integer.parseInt throw
        // NumberFormatException instead of a SmackException.
        int code = Integer.parseInt(parser.getAttributeValue(null, "code"));
        parser.next();  // text, <json> or </status>
        if (parser.getEventType() == XmlPullParser.TEXT) {
            value = parser.getText();
            parser.next(); // <json> or </status>
        }
        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("json")) {
            parser.next(); // text of <json>
            // An empty <json></json> goes straight to its end tag, leaving jsonString null.
            if (parser.getEventType() == XmlPullParser.TEXT) {
                jsonString = parser.getText();
                parser.next(); // end-tag for </json>
            }
            if (parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equalsIgnoreCase("json")) {
                throw new SmackException("Malformed Status element");
            }
            parser.next();
        }
        if (parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equalsIgnoreCase("status")) {
            throw new SmackException("Malformed Status element:" + parser.getName());
        }
        // Parsing ends with the parser on the closing </x> tag, the element that the initial depth
        // refers to.
        parser.next();
        if (parser.getEventType() != XmlPullParser.END_TAG || !parser.getName().equalsIgnoreCase("x")) {
            throw new SmackException("Malformed Status element:" + parser.getName());
        }
        StatusExtension response = new StatusExtension(value, code, jsonString);
        return response;
    }
}
