/*
 * Base for text messages of the form Protocol:name/version;Destination:address;{json}, where the
 * JSON carries Method, To, From, SeqNo, Subject, Contents and Content-lines. The parsing
 * constructor checks the prefix, pulls the destination, reads the header fields and hands the
 * Contents array to the subclass's parseContents. The addressed constructor fills the fields
 * directly and is valid at once. packetize goes the other way, calling buildContents for the
 * array.
 */
package com.brivanix.sdk.connection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProtocolMessage {
    public static final String ENVELOP_DESTINATION = "Destination";
    public static final String ENVELOP_PROTOCOL = "Protocol";
    public static final String HEADER_CONTENTS = "Contents";
    public static final String HEADER_CONTENT_LINES = "Content-lines";
    public static final String HEADER_FROM = "From";
    public static final String HEADER_METHOD = "Method";
    public static final String HEADER_SEQNO = "SeqNo";
    public static final String HEADER_SUBJECT = "Subject";
    public static final String HEADER_TO = "To";

    private String envelopeDestination;
    private String from;
    private String method;
    private String protocolName;
    private String protocolPrefix;
    private String protocolVersion;
    private String subject;
    private String to;
    protected boolean valid;

    public ProtocolMessage(String message, String protocol, String version, String prefix) {
        this.protocolName = "UNP";
        this.protocolVersion = "0.1";
        this.valid = false;
        this.protocolName = protocol;
        this.protocolVersion = version;
        this.protocolPrefix = prefix;
        // Calls the subclass's parseContents from inside this constructor, so it runs before the
        // subclass's own field initializers; protocolPrefix is assigned just above because parse
        // reads it.
        this.parse(message, protocol);
    }

    public ProtocolMessage(String method, String toAddr, String fromAddr) {
        this.protocolName = "UNP";
        this.protocolVersion = "0.1";
        this.valid = false;
        this.method = method;
        this.to = toAddr;
        this.from = fromAddr;
        // The envelope destination is the To address; subject stays null until setSubject.
        this.envelopeDestination = toAddr;
        this.valid = true;
    }

    /**
     * Needs the configured prefix, then "Destination:" with a value ending at the next ';'.
     * The JSON starts at the first '{'. An empty destination or any missing part leaves the
     * message invalid.
     */
    private boolean parse(String message, String header) {
        boolean result = false;
        this.valid = false;
        if (message.length() > 0) {
            if (message.startsWith(this.protocolPrefix)) {
                int offset = message.indexOf("Destination:");
                if (offset >= 0) {
                    int nameLength = "Destination".length() + 1;
                    offset += nameLength;
                    int restOfLine = message.indexOf(';', offset);
                    // Requiring the ';' strictly after the start rejects an empty destination as
                    // well as a missing ';'.
                    if (restOfLine > offset) {
                        this.envelopeDestination = message.substring(offset, restOfLine);
                        // The JSON is taken from the first '{' anywhere in the message, not from
                        // after the destination.
                        offset = message.indexOf('{');
                        if (offset >= 0) {
                            try {
                                JSONObject info = new JSONObject(message.substring(offset));
                                // optString yields an empty string, not null, for a missing key.
                                this.from = info.optString(HEADER_FROM);
                                this.to = info.optString(HEADER_TO);
                                this.method = info.optString(HEADER_METHOD);
                                this.subject = info.optString(HEADER_SUBJECT);
                                // valid is set before parseContents, so a missing or non-array
                                // Contents, whose JSONException is caught below, still leaves the
                                // message valid.
                                this.valid = true;
                                this.parseContents(info.getJSONArray(HEADER_CONTENTS));
                            } catch (JSONException e) {
                            }
                        }
                    }
                }
            }
            result = this.valid;
        }
        return result;
    }

    protected abstract JSONArray buildContents();

    protected abstract void parseContents(JSONArray jSONArray);

    public String getEnvelopeDestination() {
        return this.envelopeDestination;
    }

    public String getFrom() {
        return this.from;
    }

    public String getMethod() {
        return this.method;
    }

    public String getSubject() {
        return this.subject;
    }

    public String getTo() {
        return this.to;
    }

    public boolean isValidMessage() {
        return this.valid;
    }

    public String packetize() {
        JSONObject info = new JSONObject();
        try {
            // org.json drops a key whose value is null, so unset fields are left out of the JSON.
            info.put(HEADER_METHOD, this.method);
            info.put(HEADER_TO, this.to);
            info.put(HEADER_FROM, this.from);
            int sequenceCounter = 0;
            info.put(HEADER_SEQNO, sequenceCounter);
            info.put(HEADER_SUBJECT, this.subject);
            JSONArray contents = this.buildContents();
            if (contents != null) {
                info.put(HEADER_CONTENTS, contents);
                // Content-lines is the number of array entries, or 0 when buildContents returns
                // null and Contents is omitted.
                info.put(HEADER_CONTENT_LINES, contents.length());
            } else {
                info.put(HEADER_CONTENT_LINES, 0);
            }
        } catch (JSONException e) {
        }
        // The envelope Destination comes from the To field, not from the parsed envelope
        // destination; a JSONException above is swallowed, leaving whatever fields were put before
        // it.
        return new StringBuilder(String.valueOf(ENVELOP_PROTOCOL)).append(":").append(this.protocolName).append("/").append(this.protocolVersion).append(";").append(ENVELOP_DESTINATION).append(":").append(this.getTo()).append(";").append(info.toString()).toString();
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setProtocolName(String name) {
        this.protocolName = name;
    }

    public void setProtocolVersion(String version) {
        this.protocolVersion = version;
    }

    public void setSubject(String subj) {
        this.subject = subj;
    }
}
