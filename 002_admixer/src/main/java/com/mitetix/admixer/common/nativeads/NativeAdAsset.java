/*
 * Holds the parts of a native ad: text fields, image and video strings, and ordered string maps
 * for event trackers, link, click trackers and privacy. Each setter returns the same object, so an
 * asset can be filled in one chained expression. AssetType gives each kind of asset a numeric
 * code, and its toString returns that code rather than the constant name.
 */
package com.mitetix.admixer.common.nativeads;

import androidx.annotation.NonNull;

import java.util.LinkedHashMap;

public class NativeAdAsset {
    /**
     * Text assets use codes in the 100s and media assets use codes in the 200s.
     */
    public enum AssetType {
        TITLE_ASSET(100),
        ADVERTISER_ASSET(101),
        CTA_ASSET(102),
        DESCRIPTION_ASSET(103),
        MAIN_IMAGE_ASSET(200),
        ICON_IMAGE_ASSET(201),
        MAIN_VIDEO_ASSET(202);

        private final int code;

        AssetType(int code) {
            this.code = code;
        }

        @NonNull
        @Override
        public String toString() {
            // Concatenating a constant therefore yields its number, so "id=" + TITLE_ASSET gives
            // "id=100"; name() still returns "TITLE_ASSET".
            return String.valueOf(code);
        }
    }

    private String title;
    private String advertiser;
    private String cta;
    private String description;
    private String mainImage;
    private String iconImage;
    private String videoVAST;
    /**
     * LinkedHashMap iterates in the order entries were put in. The setters store the caller's map
     * itself, so later changes the caller makes to that map show up here.
     */
    private LinkedHashMap<String, String> eventTrackers;
    private LinkedHashMap<String, String> link;
    private LinkedHashMap<String, String> clickTrackers;
    private LinkedHashMap<String, String> privacy;

    public String getTitle() {
        return title;
    }

    /**
     * Returns this so calls chain, for example new NativeAdAsset().setTitle(t).setCta(c).
     */
    public NativeAdAsset setTitle(String title) {
        this.title = title;
        return this;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public NativeAdAsset setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
        return this;
    }

    public String getCta() {
        return cta;
    }

    public NativeAdAsset setCta(String cta) {
        this.cta = cta;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public NativeAdAsset setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getMainImage() {
        return mainImage;
    }

    public NativeAdAsset setMainImage(String mainImage) {
        this.mainImage = mainImage;
        return this;
    }

    public String getIconImage() {
        return iconImage;
    }

    public NativeAdAsset setIconImage(String iconImage) {
        this.iconImage = iconImage;
        return this;
    }

    public String getVideoVAST() {
        return videoVAST;
    }

    public NativeAdAsset setVideoVAST(String videoVAST) {
        this.videoVAST = videoVAST;
        return this;
    }

    /**
     * Returns the stored map itself, or null if it was never set.
     */
    public LinkedHashMap<String, String> getEventTrackers() {
        return eventTrackers;
    }

    public NativeAdAsset setEventTrackers(LinkedHashMap<String, String> eventTrackers) {
        this.eventTrackers = eventTrackers;
        return this;
    }

    public LinkedHashMap<String, String> getLink() {
        return link;
    }

    public NativeAdAsset setLink(LinkedHashMap<String, String> link) {
        this.link = link;
        return this;
    }

    public LinkedHashMap<String, String> getClickTrackers() {
        return clickTrackers;
    }

    public NativeAdAsset setClickTrackers(LinkedHashMap<String, String> clickTrackers) {
        this.clickTrackers = clickTrackers;
        return this;
    }

    public LinkedHashMap<String, String> getPrivacy() {
        return privacy;
    }

    public NativeAdAsset setPrivacy(LinkedHashMap<String, String> privacy) {
        this.privacy = privacy;
        return this;
    }

    @Override
    public String toString() {
        // Prints every field under the label "NativeAdAssetBinder". Strings appear in single
        // quotes, maps appear as {key=value} in insertion order, and unset fields show as null.
        return "NativeAdAssetBinder{" +
                "title='" + title + '\'' +
                ", advertiser='" + advertiser + '\'' +
                ", cta='" + cta + '\'' +
                ", description='" + description + '\'' +
                ", mainImage='" + mainImage + '\'' +
                ", iconImage='" + iconImage + '\'' +
                ", videoVAST='" + videoVAST + '\'' +
                ", eventTrackers=" + eventTrackers +
                ", link=" + link +
                ", clickTrackers=" + clickTrackers +
                ", privacy=" + privacy +
                '}';
    }
}
