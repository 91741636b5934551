package com.mitetix.admixer.common.core;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.nativeads.NativeAdViewBinder;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable settings for one ad request, built only through Builder. The description field is
 * stored but has no getter here.
 */
public class AdConfig implements Serializable {
    public enum AdType {
        Basic, Popup
    }

    public enum AdPlacement {
        NONE, InStream, OutStream
    }

    /**
     * slotId, appKey and format are sent with every ad request; minWidth and minHeight are in dp
     * and set the smallest container the loaders will report.
     */
    private final String slotId;
    private final String appKey;
    private final String format;
    private final int minWidth;
    private final int minHeight;
    /**
     * 0 means inline and 1 means interstitial, as the Builder states. Loaders use it to choose
     * request flags and the scaling path.
     */
    private final int mode;
    private final int count;
    private final PopupOptions popupOptions;

    private final AdType adType;
    
    private final boolean closable;
    
    private final NativeAdViewBinder nativeViewBinder;
    private final String label;
    private final String description;
    
    /**
     * Copies every field once, so later calls on the same Builder do not change an AdConfig that
     * was already built.
     */
    private AdConfig(Builder builder) {
        this.slotId = builder.slotId;
        this.appKey = builder.appKey;
        this.format = builder.format;
        this.minWidth = builder.minWidth;
        this.minHeight = builder.minHeight;
        this.mode = builder.mode;
        this.count = builder.count;
        this.popupOptions = builder.popupOptions;

        this.adType = builder.adType;
        
        this.closable = builder.closable;
        
        this.nativeViewBinder = builder.nativeViewBinder;
        this.label = builder.label;
        this.description = builder.description;
    }

    public String getSlotId() {
        return slotId;
    }

    public String getAppKey() {
        return appKey;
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

    public int getCount() {
        return count;
    }

    public PopupOptions getPopupOptions() {
        return popupOptions;
    }

    public AdType getAdType() {
        return adType;
    }

    public boolean isClosable() {
    	return closable;
    }

    public NativeAdViewBinder getNativeViewBinder() {
    	return nativeViewBinder;
    }

    public String getLabel() {
    	return label;
    }

    public static class Builder {
        private final String slotId;
        private final String appKey;
        private final String format;
        private final int minWidth;
        private final int minHeight;
        /**
         * Defaults are inline mode, Basic type and closable. A config that never calls these
         * setters still gets usable values.
         */
        private int mode = 0;
        private int count;
        private PopupOptions popupOptions;

        private AdType adType = AdType.Basic;

        private boolean closable = true;

        private NativeAdViewBinder nativeViewBinder;
        private String label;
        private String description;

        public Builder(String slotId, String appKey, String format, int minWidth, int minHeight) {
            this.slotId = slotId;
            this.appKey = appKey;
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

        public Builder setCount(int count) {
            this.count = count;
            return this;
        }

        /**
         * Always replaces popupOptions with a new object, even when uiJson has none of the keys.
         * Keys that are absent keep the PopupOptions defaults. A key with the wrong type throws
         * JSONException partway through, so the options set before it stay and the rest are
         * skipped. A null uiJson is not checked and throws.
         */
        public Builder parsePopupOptions(JSONObject uiJson) {
            popupOptions = new PopupOptions();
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

                AdMixerLog.d("AdMixer Popup Option Set");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this;
        }

        public Builder setAdType(AdType adType) {
            this.adType = adType;

            AdMixerLog.d("AdMixer Interstitial Ad Type Set : " + adType);
            return this;
        }

        public Builder setClosable(boolean enable) {
        	this.closable = enable;
        	return this;
        }
        
        public Builder setNativeViewBinder(NativeAdViewBinder binder) {
        	this.nativeViewBinder = binder;
        	return this;
        }

        public Builder setLabel(String label) {
        	this.label = label;
        	return this;
        }

        public Builder setDescription(String description) {
        	this.description = description;
        	return this;
        }

        /**
         * Each call makes a new AdConfig from the Builder's current values, so one Builder can
         * produce several configs.
         */
        public AdConfig build() {
            return new AdConfig(this);
        }
    }
}
