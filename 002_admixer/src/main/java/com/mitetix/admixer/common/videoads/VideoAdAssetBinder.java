/*
 * Carries values for a video ad, namely a version, description, error, skip offset, an impression
 * list and three string maps, copied once from a Builder whose public fields are filled in before
 * build. Four more fields with getters sit alongside these but the Builder cannot supply them.
 * toString renders all twelve fields on one line.
 */
package com.mitetix.admixer.common.videoads;

import java.util.ArrayList;
import java.util.HashMap;

public class VideoAdAssetBinder {
    private final String version;
    private final String adSystem;
    private final String adTitle;
    private final String description;
    private final String advertiser;
    private final String error;
    private final String duration;
    private final String skipOffset;
    /**
     * HashMap keeps no key order, so iterating these maps may not follow the order entries were
     * put, unlike the LinkedHashMap used for native assets.
     */
    private final HashMap<String, String> trackingEventList;
    private final HashMap<String, String> mediaFileList;
    private final ArrayList<String> impression;
    private final HashMap<String, String> clickThrough;

    private VideoAdAssetBinder(Builder builder) {
        this.version = builder.version;
        // ad system, title, advertiser and duration are never filled in
        this.adSystem = null;
        this.adTitle = null;
        this.description = builder.description;
        this.advertiser = null;
        this.error = builder.error;
        // The list and maps are stored by reference: later changes to the Builder's collections
        // show through this object and its getters.
        this.impression = builder.impression;
        this.duration = null;
        // Kept as the raw string given, with no parsing or range check.
        this.skipOffset = builder.skipOffset;
        this.trackingEventList = builder.trackingEventList;
        this.mediaFileList = builder.mediaFileList;
        this.clickThrough = builder.clickThrough;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Always returns null because the constructor sets adSystem to null; getAdTitle, getAdvertiser
     * and getDuration behave the same way.
     */
    public String getAdSystem() {
        return adSystem;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public String getDescription() {
        return description;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public String getError() {
        return error;
    }

    public ArrayList<String> getImpression() {
        return impression;
    }

    public String getDuration() {
        return duration;
    }

    public String getSkipOffset() {
        return skipOffset;
    }

    public HashMap<String, String> getTrackingEventList() {
        return trackingEventList;
    }

    public HashMap<String, String> getMediaFileList() {
        return mediaFileList;
    }

    public HashMap<String, String> getClickThrough() {
        return clickThrough;
    }

    @Override
    public String toString() {
        // The impression list is wrapped in single quotes like the string fields while the maps
        // are not; a null field prints as the text null without failing.
        return "VideoAdAssetBinder{" +
                "version='" + version + '\'' +
                ", adSystem='" + adSystem + '\'' +
                ", adTitle='" + adTitle + '\'' +
                ", description='" + description + '\'' +
                ", advertiser='" + advertiser + '\'' +
                ", error='" + error + '\'' +
                ", impression='" + impression + '\'' +
                ", duration='" + duration + '\'' +
                ", skipOffset='" + skipOffset + '\'' +
                ", trackingEventList=" + trackingEventList +
                ", mediaFileList=" + mediaFileList +
                ", clickThrough=" + clickThrough +
                '}';
    }

    /**
     * Only these eight values can be supplied, and each one left unset becomes null in the built
     * object.
     */
    public static final class Builder {
        public String version;
        public String description;
        public String error;
        public ArrayList<String> impression;
        public String skipOffset;
        public HashMap<String, String> trackingEventList;
        public HashMap<String, String> mediaFileList;
        public HashMap<String, String> clickThrough;


        public VideoAdAssetBinder build() {
            return new VideoAdAssetBinder(this);
        }
    }
}
