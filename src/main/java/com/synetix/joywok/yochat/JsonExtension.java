/*
 * Wraps a JSON string as a Smack message extension. toXML writes the string as the text of a json
 * element in its namespace, and the nested Provider reads that text back into a new instance.
 * ELEMENT and NAMESPACE are the names Smack matches against, so the two halves must agree on them.
 */
package com.synetix.joywok.yochat;

import java.io.IOException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.provider.ExtensionElementProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * JSON payload carried in a message: &lt;json xmlns="urn:xmpp:json:0"&gt;{...}&lt;/json&gt;.
 */
public class JsonExtension implements ExtensionElement {

    public static final String ELEMENT = "json";
    public static final String NAMESPACE = "urn:xmpp:json:0";

    private final String mJson;

    public JsonExtension(String json) {
        mJson = json;
    }

    public String getJson() {
        return mJson;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    /**
     * Only &amp;, &lt; and &gt; are escaped, so the stored packet keeps the JSON quotes as they are.
     */
    @Override
    public CharSequence toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\">");
        // A null string gives an empty element. Provider reads that back as an empty string, not
        // null.
        if (mJson != null) {
            sb.append(JWChatTool.escapeXML(mJson));
        }
        sb.append("</").append(ELEMENT).append('>');
        return sb.toString();
    }

    public static class Provider extends ExtensionElementProvider<JsonExtension> {
        @Override
        public JsonExtension parse(XmlPullParser parser, int initialDepth)
                throws XmlPullParserException, IOException, SmackException {
            // nextText returns the element's text and leaves the parser on its end tag. The
            // element holds only text, so initialDepth is not needed.
            String json = parser.nextText();
            return new JsonExtension(json);
        }
    }
}
