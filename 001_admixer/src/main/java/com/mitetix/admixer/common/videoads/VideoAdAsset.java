/*
 * A serializable holder for one video ad's parsed data: single strings such as version, title,
 * duration and skip offset, lists of strings, and two maps from a string key to a list of strings.
 * Every setter stores its argument as given and returns this, so a builder can chain calls. The
 * object is carried to InterstitialVideoAdActivity as an intent extra, and that is why it must be
 * serializable. The nested EventType enum supplies the lowercase event names used for tracker
 * calls.
 */
package com.mitetix.admixer.common.videoads;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Serialization works only while every field type is serializable. String, ArrayList and HashMap
 * are; a field of another type would make putting this object into an intent fail.
 */
public class VideoAdAsset implements Serializable {

    /**
     * Every field stays null until its setter is called; no defaults are filled in.
     */
    private String version;
    private String adSystem;
    private String adTitle;
    private String description;
    private String  advertiser;
    private ArrayList<String> error;
    private ArrayList<String>  impression;
    private String VASTAdTagURI;
    /**
     * Duration and skip offset are kept as the raw strings given; nothing here parses them into
     * numbers.
     */
    private String duration;
    private String skipOffset;

    /**
     * These callback lists, along with the companion and static resource fields below, are left
     * out of toString.
     */
    private ArrayList<String> videoCompleteCallback;
    private ArrayList<String> videoImpressionCallback;
    private ArrayList<String> videoFirstQuartileCallback;
    private ArrayList<String> VideoMidpointCallback;
    private ArrayList<String> VideoThirdQuartileCallback;
    private ArrayList<String> videoStartCallBack;
    /**
     * Both maps hold whatever keys the caller put in; this class neither reads nor checks them.
     */
    private HashMap<String, ArrayList<String>>  trackingEventList;
    private HashMap<String, ArrayList<String>> trackingEventProgressList;
    private ArrayList<String> mediaFileList;
    private ArrayList<String> clickThrough;
    private ArrayList<String> clickTracking;

    private ArrayList<String> staticResource;
    private ArrayList<String>  companionClickThrough;
    private ArrayList<String> companionClickTracking;



    public String getVersion() {
        return version;
    }

    /**
     * Returns this, so calls chain, as in new VideoAdAsset().setVersion(v).setAdSystem(s).
     */
    public VideoAdAsset setVersion(String version) {
        this.version = version;
        return this;
    }

    public String getAdSystem() {
        return adSystem;
    }

    public VideoAdAsset setAdSystem(String adSystem) {
        this.adSystem = adSystem;
        return this;
    }

    public String getAdTitle() {
        return adTitle;
    }

    public VideoAdAsset setAdTitle(String adTitle) {
        this.adTitle = adTitle;
        return this;
    }

    public String getDescription() {
        return description;
    }

    public VideoAdAsset setDescription(String description) {
        this.description = description;
        return this;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public VideoAdAsset setAdvertiser(String advertiser) {
        this.advertiser = advertiser;
        return this;
    }

    public ArrayList<String> getError() {
        return error;
    }

    /**
     * The caller's list is stored by reference rather than copied, so later changes to it show
     * through getError.
     */
    public VideoAdAsset setError(ArrayList<String> error) {
        this.error = error;
        return this;
    }

    public ArrayList<String> getImpression() {
        return impression;
    }

    public VideoAdAsset setImpression(ArrayList<String> impression) {
        this.impression = impression;
        return this;
    }

    public String getVASTAdTagURI() {
        return VASTAdTagURI;
    }

    public VideoAdAsset setVASTAdTagURI(String VASTAdTagURI) {
        this.VASTAdTagURI = VASTAdTagURI;
        return this;
    }

    public String getDuration() {
        return duration;
    }

    public VideoAdAsset setDuration(String duration) {
        this.duration = duration;
        return this;
    }

    public String getSkipOffset() {
        return skipOffset;
    }

    public VideoAdAsset setSkipOffset(String skipOffset) {
        this.skipOffset = skipOffset;
        return this;
    }

    /**
     * Returns the stored map itself, so edits made through the result change this asset.
     */
    public HashMap<String, ArrayList<String>>  getTrackingEventList() {
        return trackingEventList;
    }

    public VideoAdAsset setTrackingEventList(HashMap<String, ArrayList<String>> trackingEventList) {
        this.trackingEventList = trackingEventList;
        return this;
    }

    public HashMap<String, ArrayList<String>>  getTrackingEventProgressList() {
        return trackingEventProgressList;
    }

    public VideoAdAsset setTrackingEventProgressList(HashMap<String,ArrayList<String>> trackingEventProgressList) {
        this.trackingEventProgressList = trackingEventProgressList;
        return this;
    }

    public ArrayList<String> getMediaFileList() {
        return mediaFileList;
    }

    /**
     * The same list reference is kept, so an empty list and null remain different states for
     * callers to check.
     */
    public VideoAdAsset setMediaFileList(ArrayList<String> mediaFileList) {
        this.mediaFileList = mediaFileList;
        return this;
    }

    public ArrayList<String> getClickThrough() {
        return clickThrough;
    }

    public VideoAdAsset setClickThrough(ArrayList<String> clickThrough) {
        this.clickThrough = clickThrough;
        return this;
    }

    public ArrayList<String> getClickTracking() {
        return clickTracking;
    }

    public VideoAdAsset setClickTracking(ArrayList<String> clickTracking) {
        this.clickTracking = clickTracking;
        return this;
    }

    public ArrayList<String> getVideoCompleteCallback() {
        return videoCompleteCallback;
    }

    public VideoAdAsset setVideoCompleteCallback(ArrayList<String>  videoCompleteCallback) {
        this.videoCompleteCallback = videoCompleteCallback;
        return this;
    }

    public ArrayList<String> getStaticResource() {
        return staticResource;
    }

    public VideoAdAsset setStaticResource(ArrayList<String> staticResource) {
        this.staticResource = staticResource;
        return this;
    }

    public ArrayList<String> getCompanionClickThrough() {
        return companionClickThrough;
    }

    public VideoAdAsset setCompanionClickThrough(ArrayList<String> companionClickThrough) {
        this.companionClickThrough = companionClickThrough;
        return this;
    }

    public ArrayList<String> getCompanionClickTracking() {
        return companionClickTracking;
    }

    public VideoAdAsset setCompanionClickTracking(ArrayList<String> companionClickTracking) {
        this.companionClickTracking = companionClickTracking;
        return this;
    }


    public ArrayList<String> getVideoFirstQuartileCallback() {
        return videoFirstQuartileCallback;
    }

    public VideoAdAsset setVideoFirstQuartileCallback(ArrayList<String>  videoFirstQuartileCallback) {
        this.videoFirstQuartileCallback = videoFirstQuartileCallback;
        return this;
    }

    public ArrayList<String> getVideoMidpointCallback() {
        return VideoMidpointCallback;
    }

    /**
     * Assigns to the field spelled with a capital V; the parameter name differs only in case, so
     * no this prefix is needed.
     */
    public VideoAdAsset setVideoMidpointCallback(ArrayList<String>  videoMidpointCallback) {
        VideoMidpointCallback = videoMidpointCallback;
        return this;
    }

    public ArrayList<String> getVideoThirdQuartileCallback() {
        return VideoThirdQuartileCallback;
    }

    /**
     * Like setVideoMidpointCallback, this writes the capitalised field directly.
     */
    public VideoAdAsset setVideoThirdQuartileCallback(ArrayList<String>  videoThirdQuartileCallback) {
        VideoThirdQuartileCallback = videoThirdQuartileCallback;
        return this;
    }

    public ArrayList<String> getVideoImpressionCallback() {
        return videoImpressionCallback;
    }

    public VideoAdAsset setVideoImpressionCallback(ArrayList<String>  videoImpressionCallback) {
        this.videoImpressionCallback = videoImpressionCallback;
        return this;
    }

    public ArrayList<String> getVideoStartCallBack() {
        return videoStartCallBack;
    }

    public VideoAdAsset setVideoStartCallBack(ArrayList<String>  videoStartCallBack) {
        this.videoStartCallBack = videoStartCallBack;
        return this;
    }

    /**
     * Strings are wrapped in single quotes, while lists and maps print through their own toString;
     * an unset field shows as null.
     */
    @Override
    public String toString() {
        return "VideoAdAsset{" +
                "version='" + version + '\'' +
                ", adSystem='" + adSystem + '\'' +
                ", adTitle='" + adTitle + '\'' +
                ", description='" + description + '\'' +
                ", advertiser='" + advertiser + '\'' +
                ", error=" + error +
                ", impression=" + impression +
                ", VASTAdTagURI='" + VASTAdTagURI + '\'' +
                ", duration='" + duration + '\'' +
                ", skipOffset='" + skipOffset + '\'' +
                ", trackingEventList=" + trackingEventList +
                ", trackingEventProgressList=" + trackingEventProgressList +
                ", mediaFileList=" + mediaFileList +
                ", clickThrough=" + clickThrough +
                ", clickTracking=" + clickTracking +
                '}';
    }

    /**
     * Each constant carries a lowercase event string. toString returns that string instead of the
     * constant name, so EventType.FULLSCREEN.toString() gives "fullscreen", while name() still
     * gives "FULLSCREEN".
     */
    public enum EventType {
        CREATIVE_VIEW("creativeView"),
        START("start"),
        FIRST_QUARTILE("firstQuartile"),
        MID_POINT("midpoint"),
        THIRD_QUARTILE("thirdQuartile"),
        COMPLETE("complete"),
        MUTE("mute"),
        UN_MUTE("unmute"),
        PAUSE("pause"),
        REWIND("rewind"),
        RESUME("resume"),
        FULLSCREEN("fullscreen"),
        EXIT_FULLSCREEN("exitFullscreen"),
        EXPAND("expand"),
        COLLAPSE("collapse"),
        ACCEPT_INVITATION_LINEAR("acceptInvitationLinear"),
        CLOSE_LINEAR("closeLinear"),
        SKIP("skip"),
        PROGRESS("progress");


        /**
         * Fixed at construction, so each constant always maps to the same string.
         */
        private final String value;

        private EventType(final String value) {
            this.value = value;
        }

        /**
         * Overriding toString means that string concatenation and String.valueOf also produce the
         * event string, not the constant name.
         */
        @Override
        public String toString() {
            return value;
        }

    }
}
