/*
 * Shows a video ad inside a RelativeLayout that is controlled by integer codes through
 * sendCommand, with results reported to the listener's responseAXEvent by reflection. loadAd
 * builds a video AdConfig from a JSONObject and starts a VideoAdLoader. When the loader's load
 * event arrives with status 0, the loader's video view is added on a black background and
 * onReceivedAd is sent, and the loader's later playback events are mapped to listener callbacks.
 * Code 7 passes a pause to the video view, and code 4 stops the loader, drops the listener and
 * removes the views.
 */
package com.mitetix.admixer.common.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.util.DisplayUtil;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class AXAdVideo extends RelativeLayout implements SingleEventListener {
    private Object listener;
    private VideoAdLoader adLoader;
    private AXAdVideoView videoView;

    public AXAdVideo(Context context) {
        super(context);
    }

    private void stop() {
        if (adLoader == null) {
            return;
        }

        AdMixerLog.d("AdMixer VideoAd Stopping");

        adLoader.stop();
        adLoader = null;
        // With the listener gone, any event the loader still delivers reaches responseEvent and
        // stops there.
        listener = null;

        if (videoView != null) {
            videoView = null;
        }

        removeAllViews();

        AdMixerLog.d("AdMixer VideoAd Stopped");
    }

    private void loadAd(Activity activity, JSONObject adObj) {
        // One load per instance until stop clears the loader.
        if (adLoader != null) {
            AdMixerLog.d("AdMixer Video Already Loaded");
            return;
        }

        try {
            AdConfig.Builder builder = new AdConfig.Builder(adObj.getString("media_key"), adObj.getString("adunit_id"), "video", adObj.getInt("width"), adObj.getInt("height"));
            // isInterstitial (an int), videoType and videoPlacement are required in addition to
            // the common keys. Any missing key ends in JSONException and error 1.
            builder.setMode(adObj.getInt("isInterstitial"));
            builder.setVideoType(adObj.getString("videoType"));
            builder.setVideoPlacement(adObj.getString("videoPlacement"));
            AdConfig adConfig = builder.build();

            adLoader = new VideoAdLoader(activity.getApplicationContext(), adConfig);
            adLoader.setListener(this);

            int width = DisplayUtil.dpToPx(activity.getApplicationContext(), (float) adObj.getInt("width"));
            int height = DisplayUtil.dpToPx(activity.getApplicationContext(), (float) adObj.getInt("height"));

            Rect rect = new Rect(0, 0, width, height);
            adLoader.setContainerRect(rect);
            adLoader.start();
        } catch (JSONException e) {
            AdMixerLog.d("AdMixer Video Load Failed : errorCode - 1, errorMsg : " + "Error Parsing Ad Info");
            responseEvent("onFailedToReceiveAd", 1, "Error Parsing Ad Info");
        }
    }

    // The listener is invoked reflectively through its responseAXEvent method
    private void responseEvent(String callback, int errorCode, Object paramObj) {
        if (listener == null) {
            return;
        }

        try {
            Method method = listener.getClass().getMethod("responseAXEvent", Object.class, String.class, Integer.class, Object.class);
            method.invoke(listener, this, callback, errorCode, paramObj);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    private void handleLoadCompleted(int errorCode, Object response) {
        // With no listener, a successful load is dropped entirely and the video view is never
        // added.
        if (listener == null) {
            return;
        }

        if (errorCode == 0) {
            AdMixerLog.d("AdMixer videoAd received ad");

            setBackgroundColor(Color.parseColor("#000000"));

            // The video view fills the width and wraps its height inside this layout.
            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            videoView = adLoader.getVideoView();
            addView(videoView, lp);

            responseEvent("onReceivedAd", 0, null);
        } else {
            AdMixerLog.d("AdMixer videoAd failed to receive ad");
            responseEvent("onFailedToReceiveAd", errorCode, response);
        }

    }

    /**
     * Stops playback and then the view's own work, and always drops the reference. With no view
     * present, it only clears the field.
     */
    private void stopVideo() {
        if (videoView != null) {
            videoView.stopVideo();
            videoView.stop();
        }

        videoView = null;
    }

    /**
     * Reached through code 7. Before a load finishes there is no view, and nothing happens.
     */
    private void onPause() {
        if (this.videoView != null) {
            this.videoView.onPause();
        }
    }

    /**
     * Uses the same codes as the native view (1 listener, 3 load, 4 stop, 6 loader response), plus
     * 7 to pause. Any other code returns null.
     */
    public Object sendCommand(int command, Object param1, Object param2) {
        Object response = null;

        switch (command) {
            case 1:
                setListener(param1);
                break;
            case 3:
                loadAd((Activity) param1, (JSONObject) param2);
                break;
            case 4:
                stop();
                break;
            case 6:
                if (adLoader != null) {
                    response = adLoader.getResponse();
                }
                break;
            case 7:
                onPause();
                break;
        }

        return response;
    }

    void setListener(Object listener) {
        this.listener = listener;
    }

    /**
     * Ids 1003 to 1007 pass playback events straight through to the listener without checking
     * status.
     */
    @Override
    public void handleSingleEvent(int event, int status, int errorCode, Object result) {
        // Every event is logged before dispatch, including ids that nothing below handles.
        AdMixerLog.d("handleSingleEvent : " + event + " / paramObj : " + ((result != null) ? result : ""));

        switch (event) {
            case 1:
                handleLoadCompleted(status, result);
                break;

            case 1005:
                responseEvent("onClickedAd", 0, null);
                break;
            case 1004:
                responseEvent("onDisplayedAd", 0, null);
                break;
            case 1006:
                responseEvent("onCompletion", 0, null);
                break;
            case 1007:
                responseEvent("onSkipped", 0, null);
                break;
            case 1003:
                responseEvent("onClosedAd", 0, null);
                break;
        }
    }
}
