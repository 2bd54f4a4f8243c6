/*
 * Holds a push message keyed by a scheme, a scheme-specific part and an extra string, with an
 * optional title. Messages are built either from parts or from a JSON string, and toString writes
 * JSON that the string constructor reads back. Equality and hashing use only scheme, ssp and
 * extra.
 */
package com.brivanix.transfer.api;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class DmPushMessage implements Serializable {
    public static final String SCHEME_APK = "apk";
    public static final String SCHEME_APP = "app";
    public static final String SCHEME_AUDIO = "audio";
    public static final String SCHEME_CONTACT = "contact";
    public static final String SCHEME_DOODLE = "paint";
    public static final String SCHEME_FILE = "folder";
    public static final String SCHEME_FILE_VIDEO = "folder_video";
    public static final String SCHEME_IMAGE = "image";
    public static final String SCHEME_VIDEO = "video";
    private static final long serialVersionUID = 7065543601557105899L;
    private String extra;
    public int replaceFlag;
    private String scheme;
    private String ssp;
    private String title;

    /**
     * optString turns missing keys into empty strings, not null. Malformed JSON leaves all four
     * fields null, and replaceFlag is still 0.
     */
    public DmPushMessage(String message) {
        this.replaceFlag = 0;
        try {
            JSONObject json = new JSONObject(message);
            this.scheme = json.optString("scheme");
            this.ssp = json.optString("ssp");
            this.extra = json.optString("extra");
            this.title = json.optString("title");
        } catch (JSONException e) {
        }
    }

    /**
     * Title stays null, so toString omits it.
     */
    public DmPushMessage(String scheme, String ssp, String extra) {
        this.replaceFlag = 0;
        this.scheme = scheme;
        this.ssp = ssp;
        this.extra = extra;
    }

    public DmPushMessage(String scheme, String ssp, String extra, String title) {
        this.replaceFlag = 0;
        this.scheme = scheme;
        this.ssp = ssp;
        this.extra = extra;
        this.title = title;
    }

    /**
     * Title and replaceFlag are ignored. A null scheme, ssp or extra matches only a null one, as
     * hashCode requires.
     */
    @Override
    public boolean equals(Object o) {
        boolean equal = true;
        if (!(this == o)) {
            if (!(o instanceof DmPushMessage)) {
                return false;
            }
            DmPushMessage other = (DmPushMessage) o;
            if (this.scheme != null ? this.scheme.equals(other.getScheme()) : other.getScheme() == null) {
                if (this.ssp != null ? this.ssp.equals(other.getSchemeSpecificPart())
                        : other.getSchemeSpecificPart() == null) {
                    equal = this.extra != null ? this.extra.equals(other.getExtra()) : other.getExtra() == null;
                } else {
                    equal = false;
                }
            } else {
                equal = false;
            }
        }
        return equal;
    }

    public String getExtra() {
        return this.extra;
    }

    public String getScheme() {
        return this.scheme;
    }

    public String getSchemeSpecificPart() {
        return this.ssp;
    }

    public String getTitle() {
        return this.title;
    }

    @Override
    public int hashCode() {
        // A null field is rendered as "null", so scheme "apk", ssp "x" and a null extra hash as
        // "apkxnull". Equal messages always build the same string.
        return new StringBuilder(String.valueOf(this.scheme)).append(this.ssp).append(this.extra).toString()
                .hashCode();
    }

    public boolean isBatch() {
        // True only for the folder scheme with an ssp not starting with "/": ssp "a/b" gives true,
        // while "/data/x" gives false.
        return "folder".equals(this.scheme) && !this.ssp.startsWith("/");
    }

    /**
     * Changes the fields that equals and hashCode use, so a message should not be changed while it
     * sits in a hash-based collection.
     */
    public void set(String scheme, String ssp) {
        this.scheme = scheme;
        this.ssp = ssp;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            // With org.json, putting a null value removes the key, so a null scheme or ssp is left
            // out. After a round trip through the string constructor, it comes back as an empty
            // string.
            json.put("scheme", this.scheme);
            json.put("ssp", this.ssp);
            if (this.extra != null) {
                json.put("extra", this.extra);
            }
            if (this.title != null) {
                json.put("title", this.title);
            }
        } catch (JSONException e) {
        }
        return json.toString();
    }
}
