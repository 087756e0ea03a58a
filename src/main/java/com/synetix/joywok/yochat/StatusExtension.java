/*
 * Carries a numeric status code, a text value and an optional JSON part for group and call events.
 * toXML nests them as an x element holding one status element. The value is stored as the
 * element's text, and the JSON part, when present, goes in a json child after it. getDuration
 * reads the call length out of that JSON part on demand rather than storing it.
 */
package com.synetix.joywok.yochat;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.json.JSONObject;

/**
 * Status element of group and call events:
 * &lt;x xmlns="http://joywok.synetix.com/status"&gt;&lt;status code="N"&gt;value[&lt;json&gt;...&lt;/json&gt;]&lt;/status&gt;&lt;/x&gt;.
 * Parsed by xmpp.StatusExtensionProvider.
 */
public class StatusExtension implements ExtensionElement {

    public static final String ELEMENT = "x";
    public static final String NAMESPACE = "http://joywok.synetix.com/status";

    private final String mValue;
    private final int mCode;
    private final String mJson;

    public StatusExtension(String value, int code, String json) {
        // A null value becomes "", so getValue and toXML never meet null. The JSON part is kept as
        // given, including null.
        mValue = value == null ? "" : value;
        mCode = code;
        mJson = json;
    }

    public int getCode() {
        return mCode;
    }

    public String getValue() {
        return mValue;
    }

    public String getJson() {
        return mJson;
    }

    /**
     * Call length in seconds from the json part ({"type":"audio|video","time":seconds}); 0 when absent.
     */
    public int getDuration() {
        if (mJson == null || mJson.length() == 0) {
            return 0;
        }
        // For example, {"type":"audio","time":65} gives 65. Malformed JSON throws and is caught
        // here, and a missing or non-numeric time falls back to the default of 0.
        try {
            return new JSONObject(mJson).optInt("time", 0);
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public CharSequence toXML() {
        StringBuilder sb = new StringBuilder();
        sb.append('<').append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\">");
        sb.append("<status code=\"").append(mCode).append("\">");
        // The value is written as text ahead of the optional json child, so the status element can
        // carry mixed content.
        sb.append(JWChatTool.escapeXML(mValue));
        // An empty JSON string is treated like null: no json child is written.
        if (mJson != null && mJson.length() > 0) {
            sb.append("<json>").append(JWChatTool.escapeXML(mJson)).append("</json>");
        }
        sb.append("</status>");
        sb.append("</").append(ELEMENT).append('>');
        return sb.toString();
    }
}
