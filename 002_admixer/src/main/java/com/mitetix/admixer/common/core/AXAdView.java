/*
 * Hosts a web banner ad in a RelativeLayout and is driven through sendCommand integer codes rather
 * than direct calls. loadAd builds an AdConfig from caller JSON and starts a WebAdLoader, which
 * reports back through handleSingleEvent; a successful load adds the loader's web view sized by
 * its container rect and applies an optional background color. Results reach an untyped listener
 * by reflection, so the listener only needs a public responseAXEvent method. Set the listener and
 * parent rect before command 3, since loadAd hands parentRect straight to the loader.
 */
package com.mitetix.admixer.common.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mitetix.admixer.common.AdMixerLog;

import org.json.JSONException;
import org.json.JSONObject;

public class AXAdView extends RelativeLayout implements SingleEventListener {

    WebAdLoader adLoader = null;
    Object listener;
    Rect parentRect;

    public AXAdView(Context context) {
        super(context);
        this.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * Looks up responseAXEvent(Object, String, Integer, Object) on the listener's class on each
     * call, with errorCode boxed to Integer to match. A missing method or a throwing listener is
     * only printed, never rethrown.
     */
    private void responseEvent(String eventAction, int errorCode, Object msg) {
        if (listener == null) {
            return;
        }

        try {
            listener.getClass().getMethod("responseAXEvent", Object.class, String.class, Integer.class, Object.class).invoke(listener, this, eventAction, errorCode, msg);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    //////////////////////////////////////////////////////////
    //COMMON
    //////////////////////////////////////////////////////////
    private void stop(){
        // Does nothing when no ad was loaded. Clearing the listener drops later events, so a new
        // load needs command 1 again.
        if(adLoader == null) return;
        AdMixerLog.d("AdMixer Banner Stopping");
        adLoader.stop();
        adLoader = null;
        listener = null;
        this.removeAllViews();
        AdMixerLog.d("AdMixer Banner Stopped");
    }

    /**
     * Commands are 1 set listener, 2 parent rect, 3 load, 4 stop and 6 get response. Only
     * command 6 returns a value, and it is null when no ad is loaded.
     */
    public Object sendCommand(int command, Object param1, Object param2) {
        Object response = null;
        switch (command) {
            case 1:
                setListener(param1);
                break;
            case 2:
                setParentRect((Rect) param1);
                break;
            case 3:
                loadAd((JSONObject) param1);
                break;
            case 6:
                if(adLoader != null) response = adLoader.getResponse();
                break;
            case 4:
                stop();
                break;
        }
        return response;
    }

    void setListener(Object listener) {
        this.listener = listener;
    }

    void setParentRect(Rect rect) {
        parentRect = rect;
    }

    void loadAd(JSONObject userData) {
        // A second load while a loader exists is ignored; command 4 must run first.
        if (adLoader != null) {
            AdMixerLog.d("AdMixer Banner Already Started");
            return;
        }
        AdConfig adInfo = null;
        try {
            // A missing or mistyped media_key, adunit_id, width or height throws JSONException,
            // which is reported as failure code 1.
            adInfo = new AdConfig.Builder(
                    userData.getString("media_key"),
                    userData.getString("adunit_id"),
                    "banner",
                    userData.getInt("width"),
                    userData.getInt("height")).setMode(0).build();

            adLoader = new WebAdLoader(this.getContext(), adInfo);
            adLoader.setListener(this);
            adLoader.setContainerRect(parentRect);
            adLoader.start();
            AdMixerLog.d("AdMixer Banner Started");
        } catch (JSONException e) {
            AdMixerLog.d("AdMixer Banner Load Failed : errorCode - 1, errorMsg : " + "Error Parsing Ad Info");
            responseEvent("onFailedToReceiveAd", 1, "Error Parsing Ad Info");
        }
    }

    @Override
    public void handleSingleEvent(int event, int status, int errorCode, Object result) {
        // For event 1 the status becomes the error code, with 0 meaning success; event 2 carries
        // the URL to open, and onClickedAd is sent only if it opened.
        switch (event) {
            case 2:
                if (UrlLauncher.openUrl(getContext(), (String) result)) {
                    responseEvent("onClickedAd", 0, null);
                }
                break;
            case 1:
                handleLoadCompleted(status, (String) result);
                break;
        }
    }

    void handleLoadCompleted(int errorCode, String errorMsg) {
        if (errorCode == 0) {
            AdMixerLog.d("AdMixer Banner Loaded");

            try {
                ///////////////////////
                //Set Background Color
                String color = adLoader.getResponse().getString("ext_color");
                if(color.length() > 0) {
                    this.setBackgroundColor(Color.rgb(Integer.parseInt(color.substring(0, 2), 16), Integer.parseInt(color.substring(2, 4), 16), Integer.parseInt(color.substring(4, 6), 16)));
                }
                ///////////////////////
            } catch(Throwable t) { }

            // Sizes the web view from the loader's container rect, which is the one set from
            // parentRect before start.
            int width = adLoader.containerRect.width();
            int height = adLoader.containerRect.height();
            LayoutParams params = new LayoutParams(width, height);
            this.addView(adLoader.getWebView(0, true), params);
            responseEvent("onReceivedAd", 0, null);
        } else {
            AdMixerLog.d("AdMixer Banner Load Failed : errorCode - " + errorCode + ", errorMsg : " + errorMsg);
            responseEvent("onFailedToReceiveAd", errorCode, errorMsg);
        }
    }

}
