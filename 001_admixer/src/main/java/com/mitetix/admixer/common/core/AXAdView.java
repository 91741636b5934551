/*
 * Turns a WebAdController into a RelativeLayout banner. An outside caller drives it through
 * sendCommand with integer codes and hears back through a listener that is reached only by
 * reflection. The caller should set the listener (0x01) and the parent rectangle (0x02) before
 * starting (0x03), because start passes parentRect to the controller and every later event goes to
 * the listener. The controller reports back through handleSingleEvent: event 1 ends loading and
 * adds the web view, and event 2 is a click whose URL gets opened. Stopping (0x04) tears down the
 * controller and drops the listener, so a later start builds a new controller.
 */
package com.mitetix.admixer.common.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.mitetix.admixer.common.AdMixerLog;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class AXAdView extends RelativeLayout implements AdEventListener {

    /**
     * Non-null from a start whose JSON parsed until stop; start uses it as its already-started
     * guard.
     */
    WebAdController controller = null;
    /**
     * Stored by command 0x02 and handed to the controller at start, which keeps its own copy, so
     * changing it afterwards does not reach a running controller.
     */
    Rect parentRect;
    /**
     * Any object will do, as long as it has a public responseAXEvent(Object, String, Integer,
     * Object) method, which notifyListener looks up by reflection.
     */
    Object listener;

    public AXAdView(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
    }

    private void notifyListener(String event, int errorCode, Object data) {
        if (listener == null) {
            return;
        }

        try {
            // errorCode is boxed to Integer to match this signature. A listener without the method
            // throws NoSuchMethodException, which is printed and ignored like any exception thrown
            // inside the listener.
            Method m = listener.getClass().getMethod("responseAXEvent", Object.class, String.class, Integer.class, Object.class);
            m.invoke(listener, this, event, errorCode, data);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private void stop() {
        if (controller == null) {
            return;
        }

        AdMixerLog.d("AdMixer Banner Stopping");
        controller.stop();
        // Clearing the controller lets a later start create a new one, and removing the views
        // detaches the old web view.
        controller = null;
        listener = null;
        removeAllViews();
        AdMixerLog.d("AdMixer Banner Stopped");
    }

    /**
     * Only 0x06 returns a value: the controller's ad data, or null before start. Every other code,
     * unknown ones included, returns null, and param2 is never read.
     */
    public Object sendCommand(int command, Object param1, Object param2) {
        switch (command) {
            case 0x01: {
                setListener(param1);

                break;
            }
            case 0x02: {
                setParentRect((android.graphics.Rect)param1);

                break;
            }
            case 0x03: {
                start((JSONObject)param1);

                break;
            }
            case 0x04: {
                stop();

                break;
            }
            case 0x06: {
                // getAdData
                if (controller != null) {
                    return controller.getAdData();
                }

                break;
            }
        }

        return null;
    }

    void setListener(Object l) {
        listener = l;
    }

    void setParentRect(Rect rect) {
        parentRect = rect;
    }

    /**
     * Any missing or mistyped media_key, adunit_id, width or height key becomes
     * onFailedToReceiveAd with code 1, and no controller is created.
     */
    void start(JSONObject userData) {
        if (controller != null) {
            AdMixerLog.d("AdMixer Banner Already Started");
            return;
        }

        try {
            String key = userData.getString("media_key");
            String id = userData.getString("adunit_id");
            String ad_format = "banner";
            int width = userData.getInt("width");
            int height = userData.getInt("height");

            // Load mode 0 makes this an inline banner: WebAdController then grows the bounds to
            // the configured size and injects no Device script.
            AdConfig adConfig = new AdConfig.Builder(key, id, ad_format, width, height).setLoadMode(0).build();
            controller = new WebAdController(getContext(), adConfig);
            controller.setListener(this);
            controller.setBounds(parentRect);
            controller.start();
            AdMixerLog.d("AdMixer Banner Started");
        } catch (JSONException e) {
            String errorMessage = "Error Parsing Ad Info";
            AdMixerLog.d("AdMixer Banner Load Failed : errorCode - 1, errorMsg : " + errorMessage);
            notifyListener("onFailedToReceiveAd", 1, errorMessage);
        }
    }

    @Override
    public void handleSingleEvent(int event, int status, int errorCode, Object result) {
        switch (event) {
            case 1: {
                onLoadResult(status, (String) result);

                break;
            }
            case 2: {
                if (UrlOpener.openUrl(getContext(), (String) result)) {
                    notifyListener("onClickedAd", 0, null);
                }

                break;
            }
        }
    }

    void onLoadResult(int code, String msg) {
        if (code == 0) {
            AdMixerLog.d("AdMixer Banner Loaded");

            try {
                // ext_color is read as six hex digits RRGGBB, so "FF8000" gives Color.rgb(255,
                // 128, 0). Any lookup or parse failure leaves the background transparent.
                String color = controller.getAdData().getString("ext_color");
                if (color.length() > 0) {
                    this.setBackgroundColor(Color.rgb(Integer.parseInt(color.substring(0, 2), 16), Integer.parseInt(color.substring(2, 4), 16), Integer.parseInt(color.substring(4, 6), 16)));
                }
            } catch (Throwable t) {
            }

            // The controller's bounds are its copy of parentRect, grown to at least the configured
            // size in pixels.
            int width = controller.bounds.width();
            int height = controller.bounds.height();

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
            // With loadForce true, the first page starts loading the adm markup if it is still in
            // Init.
            addView(controller.getWebView(0, true), params);
            notifyListener("onReceivedAd", 0, null);
        } else {
            AdMixerLog.d("AdMixer Banner Load Failed : errorCode - " + code + ", errorMsg : " + msg);
            notifyListener("onFailedToReceiveAd", code, msg);
        }
    }
}
