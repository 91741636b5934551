/*
 * Holds six strings and four string-to-string maps for a native ad, set once from a Builder whose
 * public fields a caller fills in before calling build. The binder's fields are final and exposed
 * only through plain getters, with no defaults or checks, so any Builder field left unset reads
 * back as null.
 */
package com.mitetix.admixer.common.nativeads;

import java.util.LinkedHashMap;

public class NativeAdAssetBinder {
    private final String title;
    private final String iconImage;
    private final String mainImage;
    private final String cta;
    private final String advertiser;
    private final String description;
    /**
     * LinkedHashMap keeps insertion order, so iterating any of these maps follows the order in
     * which entries were put.
     */
    private final LinkedHashMap<String, String> eventTrackers;
    private final LinkedHashMap<String, String> link;
    private final LinkedHashMap<String, String> clickTrackers;
    private final LinkedHashMap<String, String> privacy;

    private NativeAdAssetBinder(Builder builder) {
        this.title = builder.title;
        this.iconImage = builder.iconImage;
        this.mainImage = builder.mainImage;
        this.cta = builder.cta;
        this.advertiser = builder.advertiser;
        this.description = builder.description;
        // The maps are stored by reference, not copied: changing a map on the Builder after build,
        // or one returned by a getter, changes what this binder holds.
        this.eventTrackers = builder.eventTrackers;
        this.link = builder.link;
        this.clickTrackers = builder.clickTrackers;
        this.privacy = builder.privacy;
    }

    public String getTitle() {
        return title;
    }

    public String getIconImage() {
        return iconImage;
    }

    public String getMainImage() {
        return mainImage;
    }

    public String getCta() {
        return cta;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public String getDescription() {
        return description;
    }

    public LinkedHashMap<String, String> getEventTrackers() {
        return eventTrackers;
    }

    public LinkedHashMap<String, String> getLink() {
        return link;
    }

    public LinkedHashMap<String, String> getClickTrackers() {
        return clickTrackers;
    }

    public LinkedHashMap<String, String> getPrivacy() {
        return privacy;
    }

    /**
     * Builder fields are public and unchecked; build can be called more than once, and each result
     * shares the same map objects.
     */
    public static final class Builder {
        public String title;
        public String iconImage;
        public String mainImage;
        public String cta;
        public String advertiser;
        public String description;
        public LinkedHashMap<String, String> eventTrackers;
        public LinkedHashMap<String, String> link;
        public LinkedHashMap<String, String> clickTrackers;
        public LinkedHashMap<String, String> privacy;

        public NativeAdAssetBinder build() {
            return new NativeAdAssetBinder(this);
        }
    }
}
