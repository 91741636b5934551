/*
 * Builds request URLs by appending query parameters to a base URL. UrlBuilder gathers the values,
 * and build copies them into an immutable AdRequestUrl. toUrlString reads device data from
 * AdIdPreferences, the default locale and AdMixer at call time. The base URL's path decides which
 * extra parameters follow: one containing /ad_req gets size, fullscreen type, carrier, package,
 * coppa and video parameters; /log gets action, impression and DSP data; /ga gets flag and
 * package. VideoAdController builds its ad requests with it against Constants.adReqUrl.
 */
package com.mitetix.admixer.common.core;

import android.text.TextUtils;

import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.util.AdIdPreferences;
import com.mitetix.admixer.common.util.StringEncoder;

import java.util.Locale;
import java.util.Objects;

public class AdRequestUrl {
    private final String baseUrl;
    private final String mediaKey;
    private final String adUnitId;
    private final String network;
    private final String adFormat;
    private final int fullscreen;
    private final String flag;
    private final String gaPackage;
    private final AdConfig.AdType fullscreenType;
    private final int width;
    private final int height;
    private final String carrier;
    private final String pkgName;
    private final String videoType;
    private final String videoPosition;
    private final String actionType;
    private final String dspName;
    private final String impResult;

    /**
     * Copies each builder field, so later builder changes do not alter this URL.
     */
    public AdRequestUrl(UrlBuilder builder) {
        baseUrl = builder.baseUrl;
        mediaKey = builder.mediaKey;
        adUnitId = builder.adUnitId;
        network = builder.network;
        adFormat = builder.adFormat;
        fullscreen = builder.fullscreen;
        flag = builder.flag;
        gaPackage = builder.gaPackage;
        fullscreenType = builder.fullscreenType;
        width = builder.width;
        height = builder.height;
        carrier = builder.carrier;
        pkgName = builder.pkgName;
        videoType = builder.videoType;
        videoPosition = builder.videoPosition;
        actionType = builder.actionType;
        dspName = builder.dspName;
        impResult = builder.impResult;
    }

    /**
     * Common parameters come first, then the path-specific ones. /ad_req is checked before /log
     * and /ga, so a base URL containing both /ad_req and /log is treated as an ad request. Unset
     * string values appear as the text null, e.g. network=null, because StringBuilder appends null
     * that way.
     */
    public String toUrlString() {
        StringBuilder builder = new StringBuilder(baseUrl);

        // Values other than the model are appended without URL encoding, so they must already be
        // URL-safe.
        builder.append("?media_key=").append(mediaKey);

        builder.append("&adunit_id=").append(adUnitId);

        builder.append("&platform=").append("android");

        builder.append("&os=").append("android");

        builder.append("&os_ver=").append(AdIdPreferences.getOsVersion());

        builder.append("&sdk_ver=").append("3.0.10");

        builder.append("&model=").append(StringEncoder.urlEncode(AdIdPreferences.getDeviceModel()));

        builder.append("&lang=").append(Locale.getDefault().getLanguage());

        builder.append("&network=").append(network);

        // adid is added only when an advertising id is available, so a missing id drops the
        // parameter.
        String adid = AdIdPreferences.getAdvertisingId();
        if (adid != null) {
            builder.append("&adid=").append(adid);
        }

        // adformat and fullscreen are sent together, and only for a non-empty format.
        if (!TextUtils.isEmpty(adFormat)) {
            builder.append("&adformat=").append(adFormat);
            builder.append("&fullscreen=").append(fullscreen);
        }

        if (!baseUrl.contains("/ad_req")) {
            if (baseUrl.contains("/log")) {
                // equals is called on actionType, so a /log URL needs an action type set.
                // imp_result follows only for the action imp, and dsp_name only when non-empty.
                builder.append("&action_type=").append(actionType);
                if (actionType.equals("imp")) {
                    builder.append("&imp_result=").append(impResult);
                }
                if (!TextUtils.isEmpty(dspName))
                    builder.append("&dsp_name=").append(dspName);
            } else if (baseUrl.contains("/ga")) {
                // The /ga branch sends flag and package; unset values appear as null.
                builder.append("&flag=").append(flag);
                builder.append("&package=").append(gaPackage);
            }
        } else {
            // fullscreen_type is only for a full-screen banner, and equals is called on
            // fullscreenType, so it must be set in that case. Anything other than Basic is
            // reported as popup.
            if (Objects.equals(adFormat, "banner") && fullscreen == 1) {
                builder.append((fullscreenType.equals(AdConfig.AdType.Basic)) ? "&fullscreen_type=basic" : "&fullscreen_type=popup");
            }

            // Width and height are 0 unless set on the builder.
            builder.append("&width=").append(width);
            builder.append("&height=").append(height);
            // adid_use is "0" when limit ad tracking is on, "1" otherwise.
            builder.append("&adid_use=").append((AdIdPreferences.isLimitAdTrackingEnabled()) ? "0" : "1");

            builder.append("&carrier=").append(carrier);

            builder.append("&pkg_name=").append(pkgName);

            // A coppa value above -1 is sent as is. -1 or lower gives an empty value, as in
            // coppa=.
            int coppaValue = AdMixer.getTagForChildDirectedTreatment();
            builder.append("&coppa=").append((coppaValue > -1) ? coppaValue : "");

            // The video parameters are sent only when non-empty.
            if (!TextUtils.isEmpty(videoType))
                builder.append("&video_type=").append(videoType);

            if (!TextUtils.isEmpty(videoPosition))
                builder.append("&video_position=").append(videoPosition);
        }
        return String.valueOf(builder);
    }

    /**
     * Fluent builder in which each setter returns this. The base URL, media key and ad unit id are
     * required in the constructor; all other fields default to null or 0.
     */
    public static class UrlBuilder {
        private final String baseUrl;
        private final String mediaKey;
        private final String adUnitId;
        private String network;
        private String adFormat;
        private int fullscreen;
        private String flag;
        private String gaPackage;
        private AdConfig.AdType fullscreenType;
        private int width;
        private int height;
        private String carrier;
        private String pkgName;
        private String videoType;
        private String videoPosition;
        private String actionType;
        private String dspName;
        private String impResult;

        public UrlBuilder(String baseUrl, String mediaKey, String adUnitId) {
            this.baseUrl = baseUrl;
            this.mediaKey = mediaKey;
            this.adUnitId = adUnitId;
        }

        public UrlBuilder setNetwork(String network) {
            this.network = network;
            return this;
        }

        public UrlBuilder setAdFormat(String adFormat) {
            this.adFormat = adFormat;
            return this;
        }

        public UrlBuilder setFullscreen(int fullscreen) {
            this.fullscreen = fullscreen;
            return this;
        }

        public UrlBuilder setFlag(String flag) {
            this.flag = flag;
            return this;
        }

        public UrlBuilder setGaPackage(String gaPackage) {
            this.gaPackage = gaPackage;
            return this;
        }

        public UrlBuilder setFullscreenType(AdConfig.AdType type) {
            this.fullscreenType = type;
            return this;
        }

        public UrlBuilder setWidth(int width) {
            this.width = width;
            return this;
        }

        public UrlBuilder setHeight(int height) {
            this.height = height;
            return this;
        }

        public UrlBuilder setCarrier(String carrier) {
            this.carrier = carrier;
            return this;
        }

        public UrlBuilder setPkgName(String pkgName) {
            this.pkgName = pkgName;
            return this;
        }

        public UrlBuilder setActionType(String actionType) {
            this.actionType = actionType;
            return this;
        }

        public UrlBuilder setDspName(String dspName) {
            this.dspName = dspName;
            return this;
        }

        public UrlBuilder setImpResult(String impResult) {
            this.impResult = impResult;
            return this;
        }

        /**
         * Each call creates a new AdRequestUrl from the builder's current values.
         */
        public AdRequestUrl build() {
            return new AdRequestUrl(this);
        }
    }
}
