/*
 * Loads a video or reward interstitial through a VideoAdController and relays its events to a host
 * object by reflection. The host sets a listener (command 1), loads with a Context and a JSON
 * config (3), and after onReceivedAd shows the ad (5), which starts InterstitialVideoAdActivity
 * with the received asset and config. Controller events 1003 to 1007 become the close, display,
 * click, completion and skip events. Parse and VAST failures can also be posted to a monitoring
 * URL when that is enabled in preferences.
 */
package com.mitetix.admixer.common.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.command.Command;
import com.mitetix.admixer.common.command.HttpCommand;
import com.mitetix.admixer.common.util.AdIdPreferences;
import com.mitetix.admixer.common.util.DensityUtils;
import com.mitetix.admixer.common.util.NetworkUtils;
import com.mitetix.admixer.common.util.PreferenceUtils;
import com.mitetix.admixer.common.videoads.InterstitialVideoAdActivity;
import com.mitetix.admixer.common.videoads.VideoAdAsset;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class AXAdInterstitialVideoAd implements AdEventListener {
    private VideoAdController videoAd;
    private VideoAdAsset asset;
    private AdConfig adInfo;
    private Context context;
    private Object listener;
    void setListener(Object listener) {
        this.listener = listener;
    }
    /**
     * Also drops the listener, so no further events reach the host; clearing videoAd lets a later
     * loadAd go ahead.
     */
    private void stop() {
        if (videoAd == null)
            return;
        AdMixerLog.d("AdMixer InterstitialVideoAd Stopping");
        videoAd.stopRequest();
        videoAd = null;
        listener = null;
        AdMixerLog.d("AdMixer InterstitialVideoAd Stopped");

    }

    /**
     * The keys videoType, media_key, adunit_id, width, height, isInterstitial, videoPlacement and
     * mute_state are required, and any missing one reports error code 1. videoType "3" selects
     * reward, the only type that passes custom_param.
     */
    private void loadAd(Context context, JSONObject json) {
        if (videoAd != null) {
            AdMixerLog.d("AdMixer InterstitialVideoAd Already Loaded");
            return;
        }
        try {
            String adType = "video"; // video or reward
            // getString throws for a missing key, so this check only separates out an empty
            // string, which leaves adType as video.
            if (!TextUtils.isEmpty(json.getString("videoType"))) {
                String type = json.getString("videoType");
                if (type.equals("3"))
                    adType = "reward";
            }

            AdConfig.Builder builder = new AdConfig.Builder(
                    json.getString("media_key"),
                    json.getString("adunit_id"),
                    "video",
                    json.getInt("width"),
                    json.getInt("height"))
                    .setLoadMode(json.getInt("isInterstitial"))
                    .setVideoType(json.getString("videoType"))
                    .setVideoPlacement(json.getString("videoPlacement"))
                    .setMuted(json.getBoolean("mute_state"));

            if (adType.equals("reward") && json.has("custom_param"))
                builder.setCustomData(json.getString("custom_param"));

            AdConfig config = builder.build();
            this.context = context;
            this.adInfo = config;
            videoAd = new VideoAdController(context, config);
            videoAd.setListener(this);
            int videoWidth = DensityUtils.dpToPx(this.context, json.getInt("width"));
            int videoHeight = DensityUtils.dpToPx(this.context, json.getInt("height"));
            // The bounds are the configured dp size converted to px and placed at 0,0.
            videoAd.setBounds(new Rect(0, 0, videoWidth, videoHeight));
            videoAd.requestAd();
        } catch (JSONException e) {
            // adInfo here is whatever an earlier load set, so on a first load the reported data is
            // the string "null".
            sendMonitoring("Error Parsing AdInfo", String.valueOf(this.adInfo));

            AdMixerLog.d("AdMixer Video Load Failed : errorCode - 1, errorMsg : " + "Error Parsing Ad Info");

            sendEvent("onFailedToReceiveAd", 1, "Error Parsing Ad Info");
        }
    }

    @Override
    public void handleSingleEvent(int event, int responseCode, int errorCode, Object data) {
        switch (event) {
            case 1:
                onAdResult(responseCode, data);
                return;
            case 1006:
                sendEvent("onCompletion", 0, null);
                return;
            case 1007:
                sendEvent("onSkipped", 0, null);
                return;
            case 1005:
                sendEvent("onClickedAd", 0, null);
                return;
            case 1004:
                sendEvent("onDisplayedAd", 0, null);
                return;
            case 1003:
                sendEvent("onClosedAd", 0, null);
                return;
        }
    }

    private void sendEvent(String eventName, int errorCode, Object errorMsg) {
        if (this.listener == null)
            return;
        try {
            Method method = this.listener.getClass().getMethod(
                    "responseAXEvent",
                    Object.class, // AdView Object
                    String.class, // eventName
                    Integer.class, // ErrorCode
                    Object.class); // ErrorMessage
            method.invoke(this.listener, this, eventName, errorCode, errorMsg);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * With no listener, results are dropped. Success with null data is reported as failure code 1
     * with the message VAST Error.
     */
    private void onAdResult(int resultCode, Object data) {
        if (this.listener == null)
            return;
        if (resultCode == 0) {
            AdMixerLog.d("AdMixer videoAd received ad");
            this.asset = (VideoAdAsset) data;
            if (this.asset == null) {
                String errMsg = "VAST Error";
                AdMixerLog.d("AdMixer Video Load Failed : errorCode - 1, errorMsg : " + errMsg);

                // data is null whenever asset is, so this branch sends the string "null".
                sendMonitoring("VAST Error", data == null ? String.valueOf(this.asset) : data.toString());
                sendEvent("onFailedToReceiveAd", 1, errMsg);
                return;
            }
            // The asset also reaches the listener as the message argument.
            sendEvent("onReceivedAd", 0, this.asset);
        } else {
            AdMixerLog.d("AdMixer videoAd failed to receive ad");
            sendEvent("onFailedToReceiveAd", resultCode, data);
        }
    }

    /**
     * Needs a prior successful load, because context, asset and adInfo come from loadAd and
     * onAdResult. The listener is handed to the activity through a static setter, and
     * FLAG_ACTIVITY_NEW_TASK is added because context need not be an Activity.
     */
    public void showInterstitialVideoAd() {
        Intent intent = new Intent(context, InterstitialVideoAdActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("VideoAdAsset", asset);
        bundle.putSerializable("AxAdInfo", adInfo);
        intent.putExtras(bundle);
        InterstitialVideoAdActivity.setListener(this);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private void sendMonitoring(String message, String data) {
        // Posts only when monitoring_type is non-zero, monitoring_url is non-empty and a config
        // exists; the request's result is ignored.
        if (PreferenceUtils.getIntValue(context, "monitoring_type", 0) == 0) {
            return;
        }
        String url = PreferenceUtils.getStrValue(context, "monitoring_url", "");
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (adInfo == null) {
            return;
        }
        AdRequestPayload.PayloadBuilder builder = new AdRequestPayload.PayloadBuilder(adInfo.getMediaKey(), adInfo.getAdUnitId())
                .setAdFormat(adInfo.getFormat())
                .setFullscreen(adInfo.getLoadMode())
                .setNetwork(NetworkUtils.getNetworkType(context))
                .setCarrier(AdIdPreferences.getCarrierName(context))
                .setPackageName(AdIdPreferences.getEncodedPackageName(context))
                .setMessage(message)
                .setData(data);
        HttpCommand cmd = new HttpCommand(context, (Command command) -> {
        });
        cmd.setThreadPriority(Thread.NORM_PRIORITY);
        cmd.setUrl(url);
        cmd.setMethod("POST");
        cmd.setBody(String.valueOf(builder.build().toJsonString()));
        cmd.execute();
    }



    public Object sendCommand(int command, Object param1, Object param2) {
        switch (command) {
            case 3:  // 광고 요청
                loadAd((Context) param1, (JSONObject) param2);
                break;
            case 5:	// 광고 보이기.
                showInterstitialVideoAd();
                break;
            case 4:	// 광고 종료
                stop();
                break;
            case 1:
                setListener(param1);
                break;
            case 6:
                // Returns the controller's raw JSON response, or null before a load or after stop.
                if (this.videoAd != null)
                    return this.videoAd.getJsonResponse();
                break;
        }
        return null;
    }
}
