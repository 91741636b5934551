/*
 * Holds the settings that one ad request is made from, copied field by field from a Builder into
 * final fields. The Builder takes the keys and size up front, then chains optional setters that
 * each return the builder, and build makes the instance. Setter calls made after build do not
 * change an AdConfig that already exists.
 */
package com.mitetix.admixer.common.core;

import android.text.TextUtils;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.nativeads.NativeAdViewBinder;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable ad settings made through Builder. There is no getter for videoPlacement, so it is stored
 * but cannot be read back.
 */
public class AdConfig implements Serializable {
    /**
     * Basic is the Builder default. WebAdController sends this value only in load mode 1, and it
     * shrinks Popup pages to 85% of the fitted scale.
     */
    public enum AdType {
        Basic, Popup
    }

    public enum StreamType {
        NONE, InStream, OutStream, Reward
    }

    private final String mediaKey;
    private final String adUnitId;
    private final String format;
    private final int width;
    private final int height;
    /**
     * WebAdController treats 0 as an inline banner and 1 as a full-screen page, and sends the
     * value as the fullscreen field of the request URL.
     */
    private final int loadMode;
    private final int closeDelay;
    private final PopupOptions popupOptions;
    private final AdType adType;
    private final boolean useBackgroundAlpha;
    private final NativeAdViewBinder viewBinder;
    private final String videoType;
    private final String videoPlacement;
    /**
     * Null unless setCustomData was called; that setter turns null or empty input into "".
     */
    private final String customData;
    private final boolean muted;

    /**
     * Private, so instances come only from Builder.build. Each reference is assigned directly, so
     * objects such as popupOptions and viewBinder are shared with the builder, not copied.
     */
    private AdConfig(AdConfig.Builder builder) {
        this.mediaKey = builder.mediaKey;
        this.adUnitId = builder.adUnitId;
        this.format = builder.format;
        this.width = builder.width;
        this.height = builder.height;
        this.loadMode = builder.loadMode;
        this.closeDelay = builder.closeDelay;
        this.popupOptions = builder.popupOptions;
        this.adType = builder.adType;
        this.useBackgroundAlpha = builder.useBackgroundAlpha;
        this.viewBinder = builder.viewBinder;
        this.videoType = builder.videoType;
        this.videoPlacement = builder.videoPlacement;
        this.customData = builder.customData;
        this.muted = builder.muted;
    }

    public String getMediaKey() {
        return this.mediaKey;
    }

    public String getAdUnitId() {
        return this.adUnitId;
    }

    public String getFormat() {
        return this.format;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getLoadMode() {
        return this.loadMode;
    }

    public int getCloseDelay() {
        return this.closeDelay;
    }

    public PopupOptions getPopupOptions() {
        return this.popupOptions;
    }

    public AdConfig.AdType getAdType() {
        return this.adType;
    }

    public boolean isUseBackgroundAlpha() {
        return this.useBackgroundAlpha;
    }

    public NativeAdViewBinder getViewBinder() {
        return this.viewBinder;
    }

    public String getVideoType() {
        return this.videoType;
    }

    public String getCustomData() {
        return this.customData;
    }

    public boolean isMuted() {
        return this.muted;
    }

    /**
     * Fields mirror AdConfig. The five passed to the constructor are final; the others can be set
     * any number of times, and the last value wins.
     */
    public static class Builder {
        private final String mediaKey;
        private final String adUnitId;
        private final String format;
        private final int width;
        private final int height;
        private int loadMode;
        private int closeDelay;
        private PopupOptions popupOptions;
        private AdConfig.AdType adType;
        private boolean useBackgroundAlpha;
        private NativeAdViewBinder viewBinder;
        private String videoType;
        private String videoPlacement;
        private String customData;
        private boolean muted;

        /**
         * Defaults: loadMode 0, adType Basic and useBackgroundAlpha true. closeDelay, popupOptions,
         * videoType, customData and muted stay 0, null or false until they are set.
         */
        public Builder(String mediaKey, String adUnitId, String format, int width, int height) {
            this.loadMode = 0;
            this.adType = AdType.Basic;
            this.useBackgroundAlpha = true;
            this.mediaKey = mediaKey;
            this.adUnitId = adUnitId;
            this.format = format;
            this.width = width;
            this.height = height;
        }

        public AdConfig.Builder setLoadMode(int loadMode) {
            this.loadMode = loadMode;
            return this;
        }

        public AdConfig.Builder setCloseDelay(int closeDelay) {
            this.closeDelay = closeDelay;
            return this;
        }

        /**
         * Replaces any earlier popup options with a new PopupOptions and copies only the keys that
         * are present, so absent keys keep whatever PopupOptions starts with. A value of the wrong
         * type throws JSONException, which is printed: keys read before it are kept, later ones
         * are skipped, and the builder is still returned. options must not be null, since only
         * JSONException is caught.
         */
        public AdConfig.Builder setPopupOptions(JSONObject options) {
            this.popupOptions = new PopupOptions();

            try {
                if (options.has("disable_backKey")) {
                    this.popupOptions.setDisableBackKey(options.getBoolean("disable_backKey"));
                }

                if (options.has("left_button_text")) {
                    this.popupOptions.setLeftButtonText(options.getString("left_button_text"));
                }

                if (options.has("left_button_color")) {
                    this.popupOptions.setLeftButtonColor(options.getString("left_button_color"));
                }

                if (options.has("right_button_text")) {
                    this.popupOptions.setRightButtonText(options.getString("right_button_text"));
                }

                if (options.has("right_button_color")) {
                    this.popupOptions.setRightButtonColor(options.getString("right_button_color"));
                }

                if (options.has("button_frame_color")) {
                    this.popupOptions.setButtonFrameColor(options.getString("button_frame_color"));
                }

                if (options.has("use_right_button")) {
                    this.popupOptions.setUseRightButton(options.getBoolean("use_right_button"));
                }

                AdMixerLog.d("AdMixer Popup Option Set");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return this;
        }

        /**
         * Each change is logged, and the type is stored as given.
         */
        public AdConfig.Builder setAdType(AdType type) {
            this.adType = type;
            AdMixerLog.d("AdMixer Interstitial Ad Type Set : " + type);
            return this;
        }

        public AdConfig.Builder setUseBackgroundAlpha(boolean useBackgroundAlpha) {
            this.useBackgroundAlpha = useBackgroundAlpha;
            return this;
        }

        public AdConfig.Builder setViewBinder(NativeAdViewBinder viewBinder) {
            this.viewBinder = viewBinder;
            return this;
        }

        public AdConfig.Builder setVideoType(String videoType) {
            this.videoType = videoType;
            return this;
        }

        public AdConfig.Builder setVideoPlacement(String videoPlacement) {
            this.videoPlacement = videoPlacement;
            return this;
        }

        public AdConfig.Builder setCustomData(String customData) {
            // TextUtils.isEmpty treats null and "" alike, so after this call customData is never
            // null.
            if (!TextUtils.isEmpty(customData)) {
                this.customData = customData;
            } else {
                this.customData = "";
            }

            return this;
        }

        /**
         * Can be called more than once; each call makes a separate AdConfig from the builder's
         * current values.
         */
        public AdConfig build() {
            return new AdConfig(this);
        }

        /**
         * Sits after build but chains like the other setters, since it returns the same builder.
         */
        public Builder setMuted(boolean muted) {
            this.muted = muted;
            return this;
        }
    }
}
