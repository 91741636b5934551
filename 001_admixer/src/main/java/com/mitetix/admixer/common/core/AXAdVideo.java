/*
 * Shows a video ad inside a RelativeLayout and is driven by sendCommand codes: 1 sets the
 * listener, 3 loads, 4 stops, 6 returns the controller's JSON response and 7 pauses playback.
 * Loading builds a video AdConfig from JSON and asks a VideoAdController for an ad. Its events
 * return through handleSingleEvent, where a successful result adds the controller's video view to
 * this layout, and playback events are forwarded by name to the listener through reflection.
 */
package com.mitetix.admixer.common.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.util.DensityUtils;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class AXAdVideo extends RelativeLayout implements AdEventListener {
    /**
     * Non-null from load until stop, and used both as the guard against loading twice and as the
     * "running" check in stop.
     */
    private VideoAdController videoLoader;
    private Object listener;
    private AXAdVideoView videoView;
    private Context context;

    public AXAdVideo(Context context) {
        super(context);
    }

    /**
     * Does nothing before a load. Clearing the listener stops any further events, and clearing
     * videoLoader lets load run again.
     */
    private void stop() {
        if (videoLoader == null) return;
        AdMixerLog.d("AdMixer VideoAd Stopping");
        videoLoader.stopRequest();
        videoLoader = null;
        listener = null;
        if(videoView != null) {
            videoView = null;
        }
        this.removeAllViews();
        AdMixerLog.d("AdMixer VideoAd Stopped");
    }

    /**
     * Expects media_key, adunit_id, width, height, isInterstitial, videoType and videoPlacement in
     * the JSON; any missing key is reported as error code 1. Width and height are in dp and are
     * converted to pixels for the bounds.
     */
    private void load(Context context, JSONObject jsonObject) {
        if (videoLoader != null) {
            AdMixerLog.d("AdMixer Video Already Loaded");
            return;
        }
        try {

            AdConfig adConfig = new AdConfig.Builder(jsonObject.getString("media_key"),
                    jsonObject.getString("adunit_id"),
                    "video",
                    jsonObject.getInt("width"),
                    jsonObject.getInt("height"))
                    .setLoadMode(jsonObject.getInt("isInterstitial"))
                    .setVideoType(jsonObject.getString("videoType"))
                    .setVideoPlacement(jsonObject.getString("videoPlacement"))
                    .build();

            this.context = context;
            this.videoLoader = new VideoAdController(context, adConfig);
            videoLoader.setListener(this);
            int width = DensityUtils.dpToPx(context, jsonObject.getInt("width"));
            int height = DensityUtils.dpToPx(context, jsonObject.getInt("height"));

            Rect rect = new Rect(0, 0, width, height);
            videoLoader.setBounds(rect);
            videoLoader.requestAd();
        } catch(JSONException e){
            AdMixerLog.d("AdMixer Video Load Failed : errorCode - 1, errorMsg : " + "Error Parsing Ad Info");
            sendEvent("onFailedToReceiveAd", 1, "Error Parsing Ad Info");
        }

    }

    // Delivers the event to the listener's responseAXEvent method via reflection
    private void sendEvent(String adEventType, int errorCode, Object paramObj) {
        if (listener == null) return;
        try {
            // The method is looked up by exact parameter types, so the listener must declare the
            // third parameter as Integer; any failure is printed and the event is dropped.
            Method method = listener.getClass().getMethod("responseAXEvent", Object.class, String.class, Integer.class, Object.class);
            method.invoke(listener, this, adEventType, errorCode, paramObj);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    /**
     * On success, the background is set to black and the controller's video view is added at full
     * width and wrap-content height. With no listener set, the method returns before any view is
     * added.
     */
    private void handleAdResult(int result, Object obj){
        if(listener == null) return;
        if(result == 0 ) {
            AdMixerLog.d("AdMixer videoAd received ad");
            this.setBackgroundColor(Color.parseColor("#000000"));
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            videoView = videoLoader.getVideoView();
            this.addView(videoView, layoutParams);
            sendEvent("onReceivedAd", 0, null);
        } else {
            AdMixerLog.d("AdMixer videoAd failed to receive ad");
            sendEvent("onFailedToReceiveAd", result, obj);
        }
    }

    /**
     * Does nothing before an ad has arrived or after stop.
     */
    private void pauseVideo() {
        if(videoView != null)
        videoView.onPause();
    }

    public Object sendCommand(int command, Object param1, Object param2) {
        switch (command) {
            case 1:
                setListener(param1);
                break;
            case 3:
                load((Context) param1, (JSONObject) param2);
                break;
            case 4:
                stop();
                break;
            case 6:
                if(videoLoader!=null) return videoLoader.getJsonResponse();
                break;
            case 7:
                pauseVideo();
                break;
        }

        return null;
    }

    void setListener(Object listener) {
        this.listener = listener;
    }

    /**
     * Maps controller event codes to listener event names. Codes not handled here are only logged.
     */
    @Override
    public void handleSingleEvent(int eventType, int status, int errorCode, Object paramObj) {
        AdMixerLog.d("handleSingleEvent : " + eventType + " / paramObj : " + ((paramObj != null) ? paramObj : ""));
        switch (eventType) {
            case 1:
                handleAdResult(status, paramObj);
                break;
            case 1004:
                sendEvent("onDisplayedAd", 0, null);
                break;
            case 1005:
                sendEvent("onClickedAd", 0, null);
                break;
            case 1006:
                sendEvent("onCompletion", 0, null);
                break;
            case 1007:
                sendEvent("onSkipped", 0, null);
                break;
            case 1003:
                sendEvent("onClosedAd", 0, null);
                break;
        }
    }
}
