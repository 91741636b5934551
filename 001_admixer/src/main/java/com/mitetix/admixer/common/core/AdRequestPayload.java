/*
 * Collects the fields of an ad report through a fluent builder and turns them into a hand-built
 * JSON object string, such as the monitoring report VideoAdController posts. PayloadBuilder takes
 * the media key and ad unit id up front, and its setters fill in the rest. build copies each field
 * into an immutable AdRequestPayload. toJsonString then mixes those fields with device data from
 * AdIdPreferences, the default locale and AdMixer's child-directed setting, all read at call time,
 * so two calls can differ if that shared state changes. Every value, numbers included, is written
 * as a JSON string.
 */
package com.mitetix.admixer.common.core;

import android.text.TextUtils;

import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.util.AdIdPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONObject;

public class AdRequestPayload {

    private final String mediaKey;
    private final String adUnitId;
    private final String network;
    private final String adFormat;
    private final int fullscreen;
    private final String placement;
    private final String sessionId;
    private final AdConfig.AdType fullscreenType;
    private final int width;
    private final int height;
    private final String carrier;
    private final String packageName;
    private final String videoType;
    private final String videoPosition;
    private final String actionType;
    private final String dspName;
    private final String impResult;
    private final String message;
    private final String data;

    /**
     * Copies each builder field, so later setter calls on the builder do not change this payload.
     */
    public AdRequestPayload(PayloadBuilder builder) {
        mediaKey = builder.mediaKey;
        adUnitId = builder.adUnitId;
        network = builder.network;
        adFormat = builder.adFormat;
        fullscreen = builder.fullscreen;
        placement = builder.placement;
        sessionId = builder.sessionId;
        fullscreenType = builder.fullscreenType;
        width = builder.width;
        height = builder.height;
        carrier = builder.carrier;
        packageName = builder.packageName;
        videoType = builder.videoType;
        videoPosition = builder.videoPosition;
        actionType = builder.actionType;
        dspName = builder.dspName;
        impResult = builder.impResult;
        message = builder.message;
        data = builder.data;
    }

    /**
     * Appends "key":"value", pairs in a fixed order, which keeps the keys in the order written,
     * and trims the final comma at the end. Optional keys (adid, adformat, fullscreen,
     * fullscreen_type, video_type, video_position, dsp_name) are left out when empty or not
     * applicable. Example: a payload built with only media key m1 and ad unit u1 still contains
     * "network":"null", because String.valueOf turns a null field into the text null.
     */
    public String toJsonString() {
        StringBuilder builder = new StringBuilder("{");

        // Values are written as JSON strings, escaped by JSONObject.quote. Null values come out as
        // the text null inside quotes.
        builder.append("\"media_key\":").append(JSONObject.quote(String.valueOf(mediaKey))).append(",");

        builder.append("\"adunit_id\":").append(JSONObject.quote(String.valueOf(adUnitId))).append(",");

        builder.append("\"platform\":").append("\"").append("android").append("\",");

        builder.append("\"os\":").append("\"").append("android").append("\",");

        // os_ver here, and sdk_ver and lang below, sit between plain quotes without
        // JSONObject.quote, so they must contain no quote or backslash or the JSON breaks.
        builder.append("\"os_ver\":").append("\"").append(AdIdPreferences.getOsVersion()).append("\",");

        builder.append("\"sdk_ver\":").append("\"").append("3.0.10").append("\",");

        builder.append("\"model\":").append(JSONObject.quote(AdIdPreferences.getDeviceModel())).append(",");

        builder.append("\"lang\":").append("\"").append(Locale.getDefault().getLanguage()).append("\",");

        builder.append("\"network\":").append(JSONObject.quote(String.valueOf(network))).append(",");

        // The adid key appears only when an advertising id is available. A null id drops the key
        // rather than writing null.
        String adid = AdIdPreferences.getAdvertisingId();
        if (adid != null) {
            builder.append("\"adid\":").append(JSONObject.quote(adid)).append(",");
        }

        // adformat and fullscreen go together: both appear only for a non-empty format. fullscreen
        // is its int in quotes, so 1 becomes "1".
        if (!TextUtils.isEmpty(adFormat)) {
            builder.append("\"adformat\":").append(JSONObject.quote(adFormat)).append(",");
            builder.append("\"fullscreen\":").append("\"").append(fullscreen).append("\",");
        }

        // Applies only to a full-screen banner. Any fullscreenType other than Basic, null
        // included, is reported as popup.
        if (Objects.equals(adFormat, "banner") && fullscreen == 1) {
            builder.append("\"fullscreen_type\":").append(Objects.equals(fullscreenType, AdConfig.AdType.Basic) ? "\"basic\"" : "\"popup\"").append(",");
        }

        builder.append("\"width\":").append("\"").append(width).append("\",");
        builder.append("\"height\":").append("\"").append(height).append("\",");
        // adid_use is the inverse of the limit-ad-tracking setting: "0" when tracking is limited,
        // "1" otherwise.
        builder.append("\"adid_use\":").append("\"").append((AdIdPreferences.isLimitAdTrackingEnabled()) ? "0" : "1").append("\",");

        builder.append("\"carrier\":").append(JSONObject.quote(String.valueOf(carrier))).append(",");

        builder.append("\"pkg_name\":").append(JSONObject.quote(String.valueOf(packageName))).append(",");

        builder.append("\"message\":").append(JSONObject.quote(String.valueOf(message))).append(",");

        try {
            // data is URL-encoded and written as a string. If encoding is unsupported, the whole
            // data field is left out.
            builder.append("\"data\":").append("\"").append(URLEncoder.encode(String.valueOf(data), "UTF-8")).append("\",");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // A value above -1 is sent as is. -1 or lower gives an empty string, so the coppa key is
        // always present, for example "coppa":"".
        int coppaValue = AdMixer.getTagForChildDirectedTreatment();
        builder.append("\"coppa\":").append("\"").append((coppaValue > -1) ? coppaValue : "").append("\",");

        if (!TextUtils.isEmpty(videoType))
            builder.append("\"video_type\":").append(JSONObject.quote(videoType)).append(",");

        if (!TextUtils.isEmpty(videoPosition))
            builder.append("\"video_position\":").append(JSONObject.quote(videoPosition)).append(",");

        builder.append("\"action_type\":").append(JSONObject.quote(String.valueOf(actionType))).append(",");

        if (!TextUtils.isEmpty(dspName))
            builder.append("\"dsp_name\":").append(JSONObject.quote(dspName)).append(",");

        // Every pair ends with a comma, so the last one is removed before the closing brace to
        // keep the object valid JSON.
        if (builder.lastIndexOf(",") == builder.length() - 1)
            builder.deleteCharAt(builder.length() - 1);

        builder.append("}");

        return String.valueOf(builder);
    }

    /**
     * Fluent builder in which each setter returns this for chaining. Fields left unset stay null
     * or 0 and are serialised as described in toJsonString.
     */
    public static class PayloadBuilder {
        private final String mediaKey;
        private final String adUnitId;
        private String network;
        private String adFormat;
        private int fullscreen;
        private String placement;
        private String sessionId;
        private AdConfig.AdType fullscreenType;
        private int width;
        private int height;
        private String carrier;
        private String packageName;
        private String videoType;
        private String videoPosition;
        private String actionType;
        private String dspName;
        private String impResult;
        private String message;
        private String data;

        /**
         * The media key and ad unit id are required up front; everything else is optional.
         */
        public PayloadBuilder(String mediaKey, String adUnitId) {
            this.mediaKey = mediaKey;
            this.adUnitId = adUnitId;
        }

        public PayloadBuilder setNetwork(String network) {
            this.network = network;
            return this;
        }

        public PayloadBuilder setAdFormat(String adFormat) {
            this.adFormat = adFormat;
            return this;
        }

        public PayloadBuilder setFullscreen(int fullscreen) {
            this.fullscreen = fullscreen;
            return this;
        }

        public PayloadBuilder setCarrier(String carrier) {
            this.carrier = carrier;
            return this;
        }

        public PayloadBuilder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public PayloadBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public PayloadBuilder setData(String data) {
            this.data = data;
            return this;
        }

        /**
         * Each call makes a new payload from the builder's current values, so one builder can
         * produce several payloads.
         */
        public AdRequestPayload build() {
            return new AdRequestPayload(this);
        }
    }
}
