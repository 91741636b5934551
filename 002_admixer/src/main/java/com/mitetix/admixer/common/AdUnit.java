/*
 * Immutable description of one ad unit, built through the nested AdUnitBuilder. The builder's
 * constructor fixes the unit id and ad format, chained setters fill in the rest, and build copies
 * every builder field into a new AdUnit. Fields never set keep Java defaults, 0 for numbers and
 * null for strings. Format and size are stored but reach callers only through toString.
 */
package com.mitetix.admixer.common;

import androidx.annotation.NonNull;

public class AdUnit {
    private final String adUnitId;
    private final String adFormat;
    private final String size;
    private final int width;
    private final int height;
    /**
     * Kept as an int flag; InterstitialVideoAdView sends 1 for interstitial.
     */
    private final int interstitial;
    private final long interval;
    private final String videoType;
    private final String videoPlacement;

    /**
     * Private, so build is the only way in; because values are copied, later builder changes do
     * not affect units already built.
     */
    private AdUnit(AdUnitBuilder adUnitBuilder){
        this.adUnitId = adUnitBuilder.adUnitId;
        this.adFormat = adUnitBuilder.adFormat;
        this.size = adUnitBuilder.size;
        this.width = adUnitBuilder.width;
        this.height = adUnitBuilder.height;
        this.interstitial = adUnitBuilder.interstitial;
        this.interval = adUnitBuilder.interval;
        this.videoType = adUnitBuilder.videoType;
        this.videoPlacement = adUnitBuilder.videoPlacement;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getInterstitial() {
        return interstitial;
    }

    public long getInterval() {
        return interval;
    }

    public String getVideoType() {
        return videoType;
    }

    public String getVideoPlacement() {
        return videoPlacement;
    }

    @NonNull
    @Override
    public String toString() {
        // Lists all nine fields, including format and size, which have no getters.
        return "AdUnit{" +
                "adUnitId='" + adUnitId + '\'' +
                ", adFormat='" + adFormat + '\'' +
                ", size='" + size + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", interstitial='" + interstitial + '\'' +
                ", interval=" + interval +
                ", videoType='" + videoType + '\'' +
                ", videoPlacement='" + videoPlacement + '\'' +
                '}';
    }

    /**
     * Each setter returns this so calls can chain; build may be called more than once, each time
     * giving a separate AdUnit with the values set so far.
     */
    public static class AdUnitBuilder{
        private final String adUnitId;
        private final String adFormat;
        private String size;
        private int width;
        private int height;
        private int interstitial;
        private long interval;
        private String videoType;
        private String videoPlacement;

        /**
         * Id and format are final with no setters, so they can only be given here.
         */
        public AdUnitBuilder(String adUnitId, String adFormat){
            this.adUnitId = adUnitId;
            this.adFormat = adFormat;
        }

        public AdUnitBuilder setSize(String size){
            this.size = size;
            return this;
        }

        public AdUnitBuilder setWidth(int width) {
            this.width = width;
            return this;
        }

        public AdUnitBuilder setHeight(int height) {
            this.height = height;
            return this;
        }

        public AdUnitBuilder setInterstitial(int interstitial) {
            this.interstitial = interstitial;
            return this;
        }

        public AdUnitBuilder setInterval(long interval) {
            this.interval = interval;
            return this;
        }

        public AdUnitBuilder setVideoType(String videoType) {
            this.videoType = videoType;
            return this;
        }

        public AdUnitBuilder setVideoPlacement(String videoPlacement) {
            this.videoPlacement = videoPlacement;
            return this;
        }

        public AdUnit build(){
            return new AdUnit(this);
        }
    }
}
