/*
 * Builds the query URLs for ad requests, event logs and "/ga" calls. A Builder takes the base URL,
 * media key and ad unit id up front, gathers optional values through chained setters, and build()
 * copies them into the final fields of an AdRequestUrl. buildUrl() then appends the shared device
 * parameters and adds one extra group, picked by whether the base URL contains "/ad_req", "/log"
 * or "/ga", tested in that order. Device details come from AdvertisingIdStore and the COPPA flag
 * comes from AdMixer at the moment buildUrl() runs, so two calls can give different URLs.
 */
package com.mitetix.admixer.common.core;

import android.text.TextUtils;

import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.util.AdvertisingIdStore;
import com.mitetix.admixer.common.util.StringEncoder;

import java.util.Locale;
import java.util.Objects;

/**
 * 광고 요청, 로그 전송 등을 위한 URL과 파라미터를 생성하는 클래스
 */
public class AdRequestUrl {
    private final String baseUrl;
    private final String mediaKey;
    private final String adUnitId;
    private final int width;
    private final int height;
    private final String network;
    /**
     * Written as a number; the value 1 together with the "banner" format is what adds a
     * fullscreen_type parameter on ad requests.
     */
    private final int fullscreen;
    private final AdConfig.AdType fullscreenType;
    private final String adFormat;
    private final String carrier;
    private final String pkgName;
    private final String videoType;
    private final String videoPosition;
    private final String actionType;
    private final String dspName;
    private final String impResult;
    private final String flag;
    private final String packageName;

    /**
     * Copies each builder field once, so later setter calls on the same Builder do not change an
     * AdRequestUrl that was already built.
     */
    public AdRequestUrl(Builder builder) {
        this.baseUrl = builder.baseUrl;
        this.mediaKey = builder.mediaKey;
        this.adUnitId = builder.adUnitId;
        this.network = builder.network;
        this.adFormat = builder.adFormat;
        this.fullscreen = builder.fullscreen;
        this.flag = builder.flag;
        this.packageName = builder.packageName;
        this.fullscreenType = builder.fullscreenType;
        this.width = builder.width;
        this.height = builder.height;
        this.carrier = builder.carrier;
        this.pkgName = builder.pkgName;
        this.videoType = builder.videoType;
        this.videoPosition = builder.videoPosition;
        this.actionType = builder.actionType;
        this.dspName = builder.dspName;
        this.impResult = builder.impResult;
    }

    /**
     * Builds the query string with values other than the model appended as given, without URL
     * encoding; a null field appears as the text "null".
     */
    public String buildUrl() {

        // The base URL must be non-null and must not already carry a query, because "?media_key="
        // is appended straight after it.
        StringBuilder urlBuilder = new StringBuilder(baseUrl);

        urlBuilder.append("?media_key=").append(mediaKey);
        urlBuilder.append("&adunit_id=").append(adUnitId);
        urlBuilder.append("&platform=").append("android");
        urlBuilder.append("&os=").append("android");
        urlBuilder.append("&os_ver=").append(AdvertisingIdStore.getOsVersion());
        urlBuilder.append("&sdk_ver=").append("3.0.0");
        urlBuilder.append("&model=").append(StringEncoder.urlEncode(AdvertisingIdStore.getModel()));
        // Only the language part of the default locale is sent, for example "ko" for a Korean
        // locale, with no country suffix.
        urlBuilder.append("&lang=").append(Locale.getDefault().getLanguage());
        urlBuilder.append("&network=").append(network);

        // When the store returns null the adid parameter is left out entirely; an empty id is
        // still appended as "&adid=".
        String adId = AdvertisingIdStore.getAdvertisingId();
        if(adId != null) {
            urlBuilder.append("&adid=").append(adId);
        }
        // The two parameters go in only as a pair; an unset fullscreen is sent as 0.
        if(!TextUtils.isEmpty(adFormat)) {
            urlBuilder.append("&adformat=").append(adFormat);
            urlBuilder.append("&fullscreen=").append(fullscreen);
        }

        // These are substring tests, so a base URL containing both "/ad_req" and "/log" gets only
        // the ad request parameters, and one containing none of the three gets only the shared
        // ones.
        if(baseUrl.contains("/ad_req")) {
            // Objects.equals accepts a null adFormat and simply gives false.
            if(Objects.equals(adFormat, "banner") && fullscreen == 1) {
                // Popup is the default; only AdType.Basic changes it, so banner + fullscreen 1 +
                // Basic gives "&fullscreen_type=basic" and any other type gives popup.
                String fullscreenParam = "&fullscreen_type=popup";

                if(fullscreenType.equals(AdConfig.AdType.Basic)) {
                    fullscreenParam = "&fullscreen_type=basic";
                }

                urlBuilder.append(fullscreenParam);
            }

            // Width and height are 0 when no setter was called.
            urlBuilder.append("&width=").append(width);
            urlBuilder.append("&height=").append(height);
            // The flag is the inverse of limit-ad-tracking: when tracking is limited it sends
            // "&adid_use=0", otherwise "&adid_use=1".
            urlBuilder.append("&adid_use=").append(AdvertisingIdStore.isLimitAdTrackingEnabled() ? "0" : "1");
            urlBuilder.append("&carrier=").append(carrier);
            urlBuilder.append("&pkg_name=").append(pkgName);

            int coppa = AdMixer.getTagForChildDirectedTreatment();
            // A value of -1 or lower sends an empty value, giving "&coppa="; 0 or above is sent as
            // the number itself, for example "&coppa=1".
            urlBuilder.append("&coppa=").append(coppa > -1 ? coppa : "");

            // Each video parameter is added only when it holds text, so null and "" both leave it
            // out.
            if(!TextUtils.isEmpty(videoType)) {
                urlBuilder.append("&video_type=").append(videoType);
            }
            if(!TextUtils.isEmpty(videoPosition)) {
                urlBuilder.append("&video_position=").append(videoPosition);
            }
        } else if(baseUrl.contains("/log")) {
            // The imp_result parameter follows only when the action type is exactly "imp",
            // compared case-sensitively.
            urlBuilder.append("&action_type=").append(actionType);

            if(actionType.equals("imp")) {
                urlBuilder.append("&imp_result=").append(impResult);
            }

            if(!TextUtils.isEmpty(dspName)) {
                urlBuilder.append("&dsp_name=").append(dspName);
            }
        } else if(baseUrl.contains("/ga")) {
            // Uses packageName, which is separate from the pkgName field sent on ad requests.
            urlBuilder.append("&flag=").append(flag);
            urlBuilder.append("&package=").append(packageName);
        }

        return String.valueOf(urlBuilder);
    }

    /**
     * Only the three constructor values are fixed; every other value is optional, and an unset
     * String is written into the URL as "null".
     */
    public static class Builder {
        private final String baseUrl;
        private final String mediaKey;
        private final String adUnitId;
        private String network;
        private String adFormat;
        private int fullscreen;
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
        private String flag;
        private String packageName;

        public Builder(String baseUrl, String mediaKey, String adUnitId) {
            this.baseUrl = baseUrl;
            this.mediaKey = mediaKey;
            this.adUnitId = adUnitId;
        }

        public Builder setNetwork(String network) {
            this.network = network;
            return this;
        }

        public Builder setAdFormat(String adFormat) {
            this.adFormat = adFormat;
            return this;
        }

        public Builder setFullscreen(int fullscreen) {
            this.fullscreen = fullscreen;
            return this;
        }

        public Builder setFlag(String flag) {
            this.flag = flag;
            return this;
        }

        public Builder setPackageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder setFullscreenType(AdConfig.AdType fullscreenType) {
            this.fullscreenType = fullscreenType;
            return this;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setCarrier(String carrier) {
            this.carrier = carrier;
            return this;
        }

        public Builder setPkgName(String pkgName) {
            this.pkgName = pkgName;
            return this;
        }

        public Builder setActionType(String actionType) {
            this.actionType = actionType;
            return this;
        }

        public Builder setDspName(String dspName) {
            this.dspName = dspName;
            return this;
        }

        public Builder setImpResult(String impResult) {
            this.impResult = impResult;
            return this;
        }

        /**
         * Each call creates a new AdRequestUrl from the current builder values, so one Builder can
         * produce several snapshots.
         */
        public AdRequestUrl build() {
            return new AdRequestUrl(this);
        }
    }
}
