/*
 * Carries the settings of one ad request from the caller to the loaders. A Builder takes five
 * required values in its constructor and optional values through chained setters, and build()
 * copies them into final fields. NativeAdLoader, VideoAdLoader and WebAdLoader read the media key,
 * unit id, format and mode to build the request URL, and they use the minimum size to grow the
 * container rect. parsePopupOptions turns a JSON object of popup settings into a PopupOptions that
 * the config holds by reference.
 */
package com.mitetix.admixer.common.core;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.nativeads.NativeAdViewBinder;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable settings for one ad request, built only through Builder. The videoPlacement field is
 * stored but has no getter here.
 */
public class AdConfig implements Serializable {
    /**
     * Popup makes WebAdLoader.computeScale cut its scale to 85 percent, and in mode 1 the type is
     * also sent with the request.
     */
    public enum AdType {
        Basic, Popup
    }

    public enum AdPlacement {
        NONE, InStream, OutStream
    }

    /**
     * mediaKey, adUnitId and format go with every ad request; minWidth and minHeight are in dp
     * and set the smallest container the loaders will report.
     */
    private final String mediaKey;
    private final String adUnitId;
    private final String format;
    private final int minWidth;
    private final int minHeight;
    /**
     * Sent as the fullscreen value of the request. WebAdLoader treats 1 as fullscreen sizing, and
     * 0 as inline sizing with minimum-size growth and beacons.
     */
    private final int mode;
    /**
     * Stays 0 unless setCloseDelay is called.
     */
    private final int closeDelay;
    /**
     * Null unless parsePopupOptions ran on the builder. The config keeps the same PopupOptions
     * object, so later setter calls on that object show through this config.
     */
    private final PopupOptions popupOptions;

    private final AdType adType;
    
    private final boolean useBackgroundAlpha;
    
    /**
     * Null unless setNativeViewBinder was called.
     */
    private final NativeAdViewBinder nativeViewBinder;
    private final String videoType;
    private final String videoPlacement;
    
    /**
     * Copies every builder field, so a builder used again after build() changes only the configs
     * built afterwards.
     */
    private AdConfig(Builder builder) {
        this.mediaKey = builder.mediaKey;
        this.adUnitId = builder.adUnitId;
        this.format = builder.format;
        this.minWidth = builder.minWidth;
        this.minHeight = builder.minHeight;
        this.mode = builder.mode;
        this.closeDelay = builder.closeDelay;
        this.popupOptions = builder.popupOptions;

        this.adType = builder.adType;
        
        this.useBackgroundAlpha = builder.useBackgroundAlpha;
        
        this.nativeViewBinder = builder.nativeViewBinder;
        this.videoType = builder.videoType;
        this.videoPlacement = builder.videoPlacement;
    }

    public String getMediaKey() {
        return mediaKey;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getFormat() {
        return format;
    }

    public int getMinWidth() {
        return minWidth;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getMode() {
        return mode;
    }

    public int getCloseDelay() {
        return closeDelay;
    }

    public PopupOptions getPopupOptions() {
        return popupOptions;
    }

    public AdType getAdType() {
        return adType;
    }

    public boolean isUseBackgroundAlpha() {
    	return useBackgroundAlpha;
    }

    public NativeAdViewBinder getNativeViewBinder() {
    	return nativeViewBinder;
    }

    public String getVideoType() {
    	return videoType;
    }

    /**
     * Each setter returns this same builder, so calls chain into build().
     */
    public static class Builder {
        private final String mediaKey;
        private final String adUnitId;
        private final String format;
        private final int minWidth;
        private final int minHeight;
        /**
         * Defaults are inline mode, Basic type and useBackgroundAlpha true. A config that never
         * calls these setters still gets usable values.
         */
        private int mode = 0;
        private int closeDelay;
        private PopupOptions popupOptions;

        private AdType adType = AdType.Basic;

        private boolean useBackgroundAlpha = true;

        private NativeAdViewBinder nativeViewBinder;
        private String videoType;
        private String videoPlacement;

        /**
         * No argument is checked: null strings and zero or negative sizes pass straight through to
         * the config and the loaders.
         */
        public Builder(String mediaKey, String adUnitId, String format, int minWidth, int minHeight) {
            this.mediaKey = mediaKey;
            this.adUnitId = adUnitId;
            this.format = format;
            this.minWidth = minWidth;
            this.minHeight = minHeight;
        }

        /**
         * @param mode 0:inline, 1: interstitial
         * @return Builder
         */
        public Builder setMode(int mode) {
            this.mode = mode;
            return this;
        }

        public Builder setCloseDelay(int closeDelay) {
            this.closeDelay = closeDelay;
            return this;
        }

        /**
         * Each call replaces popupOptions with a fresh object, so values from an earlier call are
         * lost. Only keys present in uiJson are set, and absent ones keep the PopupOptions
         * defaults. uiJson must not be null, because only JSONException is caught.
         */
        public Builder parsePopupOptions(JSONObject uiJson) {
            popupOptions = new PopupOptions();
            // A key whose value has the wrong type throws part way through. Keys read before it
            // stay set, later ones keep their defaults, and the builder is still returned. For
            // {"left_button_text":"X","use_right_button":"maybe"} the text is set and the
            // right-button flag stays false.
            try {
                if (uiJson.has("disable_backKey")) {
                    popupOptions.setDisableBackKey(uiJson.getBoolean("disable_backKey"));
                }
                if (uiJson.has("left_button_text")) {
                    popupOptions.setLeftButtonText(uiJson.getString("left_button_text"));
                }
                if (uiJson.has("left_button_color")) {
                    popupOptions.setLeftButtonColor(uiJson.getString("left_button_color"));
                }
                if (uiJson.has("right_button_text")) {
                    popupOptions.setRightButtonText(uiJson.getString("right_button_text"));
                }
                if (uiJson.has("right_button_color")) {
                    popupOptions.setRightButtonColor(uiJson.getString("right_button_color"));
                }
                if (uiJson.has("button_frame_color")) {
                    popupOptions.setButtonFrameColor(uiJson.getString("button_frame_color"));
                }
                if (uiJson.has("use_right_button")) {
                    popupOptions.setUseRightButton(uiJson.getBoolean("use_right_button"));
                }

                // Logged only when every present key was read without an exception.
                AdMixerLog.d("AdMixer Popup Option Set");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        /**
         * Keep this non-null, because WebAdLoader.computeScale calls equals on the stored type.
         */
        public Builder setAdType(AdType adType) {
            this.adType = adType;

            AdMixerLog.d("AdMixer Interstitial Ad Type Set : " + adType);
            return this;
        }

        public Builder setUseBackgroundAlpha(boolean useBackgroundAlpha) {
        	this.useBackgroundAlpha = useBackgroundAlpha;
        	return this;
        }
        
        public Builder setNativeViewBinder(NativeAdViewBinder binder) {
        	this.nativeViewBinder = binder;
        	return this;
        }

        public Builder setVideoType(String videoType) {
        	this.videoType = videoType;
        	return this;
        }

        public Builder setVideoPlacement(String videoPlacement) {
        	this.videoPlacement = videoPlacement;
        	return this;
        }

        /**
         * A builder can be built more than once, and each call yields a separate config from the
         * builder's current values.
         */
        public AdConfig build() {
            return new AdConfig(this);
        }
    }
}
