/*
 * Runs one interstitial video ad request with an AXAdInterstitialVideoAd object, using the same
 * timer, retry and event flow as InterstitialAdView. createAdView arms the load timeout and sends
 * video settings and custom parameters together with baseActivity. responseAXEvent turns the
 * object's string events into AdListener callbacks, click and impression logs, and completion or
 * skip events. A received ad is shown at once unless loading is load-only, and a close from the ad
 * object stops loading before firing CLOSE. The closed and clicked flags re-arm on each received
 * ad, while stopLoad clears timedOut and the pending timeout and retry messages.
 */
package com.mitetix.admixer.ads;

import android.content.Context;
import android.os.Message;

import androidx.annotation.NonNull;

import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.Constants;
import com.mitetix.admixer.common.core.AXAdInterstitialVideoAd;
import com.mitetix.admixer.common.videoads.VideoAdAsset;

import java.util.Map;

import org.json.JSONObject;

public class InterstitialRewardVideoAdView extends BaseAdView {
    private AdListener listener;

    private Object adObject;
    /**
     * Defaults to false; set on onReceivedAd and cleared by each show that sends command 5.
     */
    private boolean adReceived;
    private boolean closed = false;
    private boolean clicked = false;
    /**
     * Set when the load timeout fires and cleared by stopLoad; while set, failures are reported
     * without retrying.
     */
    private boolean timedOut = false;
    /**
     * Holds the asset that came with onReceivedAd and is replaced on each received ad.
     */
    private VideoAdAsset videoAsset;

    public InterstitialRewardVideoAdView(Context context) {
        super(context);
        AdMixerLog.d("InterstitialRewardAd created : " + this.getClass().getSimpleName());
        adFormat = "video";
        isInterstitial = 1;
    }

    // Message 5 fires when the interstitial load timeout expires
    private void startTimer() {
        long timeout;
        // When the ad unit's timeout is zero or less, this falls back to
        // Constants.defaultInterstitialTimeout, not the DEFAULT_INTERSTITIAL_TIMEOUT used by
        // InterstitialAdView.
        if ((timeout = adInfo.getInterstitialTimeout()) <= 0) {
            timeout = Constants.defaultInterstitialTimeout;
        }
        if (timeout > 0) {
            Message msg = handler.obtainMessage(MSG_TYPE_INTERSTITIAL_TIMEOUT);
            handler.sendMessageDelayed(msg, timeout);
            AdMixerLog.d("InterstitialRewardAd Timer Started : " + timeout);
        }
    }

    private void stopTimer() {
        handler.removeMessages(MSG_TYPE_INTERSTITIAL_TIMEOUT);
        AdMixerLog.d("InterstitialRewardAd Timer Stopped");
    }

    private void fireCloseEvent() {
        // Reached from onClosedAd and from external close calls, so CLOSE fires at most once per
        // ad.
        if (closed) {
            return;
        }

        closed = true;
        if (listener != null) {
            listener.onEventAd(this, AdEvent.CLOSE);
        }
    }

    protected void setAdViewListener(Object listener) {
        // The cast throws ClassCastException if the object is not an AdListener.
        this.listener = (AdListener) listener;
    }

    @Override
    protected void createAdView() {
        AdMixerLog.d("[AdMixer] start InterstitialRewardAd");
        // The timer starts before the request object is created, so the timeout covers building
        // the request too.
        startTimer();

        adObject = new AXAdInterstitialVideoAd();

        JSONObject param = new JSONObject();
        // Exceptions are printed, and the request may go out with only some of these fields.
        try {
            param.put("media_key", AdMixer.getInstance().getMediaKey());
            param.put("adunit_id", adInfo.getAdUnitId());
            param.put("width", AdMixer.getInstance().getWidth(adInfo.getAdUnitId()));
            param.put("height", AdMixer.getInstance().getHeight(adInfo.getAdUnitId()));
            // isInterstitial is the 1 set by the constructor; the video type, placement and mute
            // state come from the ad unit's settings.
            param.put("isInterstitial", isInterstitial);
            param.put("videoType", AdMixer.getInstance().getVideoType(adInfo.getAdUnitId()));
            param.put("videoPlacement", AdMixer.getInstance().getVideoPlacement(adInfo.getAdUnitId()));
            param.put("mute_state", adInfo.getMuteState());

            // Joins entries as "cpl_key=value" pairs separated by "&". For example, {a=1, b=2}
            // gives "cpl_a=1&cpl_b=2" in map iteration order. A null key or value is written as
            // null.
            if (adInfo.getCustomParams() != null) {
                StringBuilder sb = new StringBuilder();
                for (Map.Entry<String, String> e : adInfo.getCustomParams().entrySet()) {
                    if (sb.length() > 0) {
                        sb.append("&");
                    }
                    sb.append(String.format("cpl_%s=%s", e.getKey(), e.getValue()));
                }
                param.put("custom_param", sb.toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Command 1 passes this view before command 3 sends the parameters, which go with
        // baseActivity instead of the mContext used by InterstitialAdView.
        sendCommand(adObject, 1, this, null);
        sendCommand(adObject, 3, baseActivity, param);
    }

    @Override
    protected void processHandlerMessage(Message msg) {
        switch (msg.what) {
            case MSG_TYPE_INTERSTITIAL_TIMEOUT: {
                AdMixerLog.d("InterstitialRewardAd Timer Timeout");
                long timeout;
                if ((timeout = adInfo.getInterstitialTimeout()) <= 0) {
                    timeout = Constants.defaultInterstitialTimeout;
                }
                // Backdating by timeout + 1 blocks later retries: a 3000 ms timeout at time 50000
                // gives 46999, so diffTime is at least 3001.
                slotLoadingTime = System.currentTimeMillis() - (timeout + 1);
                timedOut = true;
                loadAds();
                break;
            }
            case MSG_TYPE_ROLLING: {
                // delayed retry
                loadAds();
                break;
            }
            default: {
                super.processHandlerMessage(msg);
                break;
            }
        }
    }

    public void responseAXEvent(Object caller, @NonNull String event, Integer intParam, Object objParam) {
        // For onReceivedAd the log prints an empty string in place of objParam, which then carries
        // the video asset.
        AdMixerLog.d("[AdMixer] InterstitialRewardAd - , Event : " + event + ", intParam : " + intParam + ", objParam : " + (event.equals("onReceivedAd") ? "" : objParam));
        switch (event) {
            case "onReceivedAd": {
                AdMixerLog.d("[AdMixer] received InterstitialRewardAd");
                adReceived = true;
                // objParam must be a VideoAdAsset or null, otherwise the cast throws before
                // onAdReceived runs.
                videoAsset = (VideoAdAsset) objParam;
                onAdReceived();

                // Outside load-only mode the ad is shown at once through showInterstitialVideoAd,
                // which clears adReceived.
                if (!isLoadOnly()) {
                    try {
                        AdMixerLog.d("[AdMixer] show InterstitialRewardAd called");
                        if (!adReceived) {
                            AdMixerLog.d("[AdMixer] has no ad");
                        }
                        showInterstitialVideoAd();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                break;
            }
            case "onFailedToReceiveAd": {
                // intParam is unboxed, so a null value throws NullPointerException. Only the fixed
                // code reaches the failure path.
                int errorCode = intParam;
                String errorMessage = (String) objParam;
                AdMixerLog.d("[AdMixer] InterstitialRewardAd error : " + errorMessage + "(" + errorCode + ")");
                onAdReceiveAdFailed(-2147483640, errorMessage);
                break;
            }
            case "onClickedAd": {
                AdMixerLog.d("[AdMixer] InterstitialRewardAd clicked");
                // The click log is sent on every onClickedAd, while onAdClicked lets CLICK reach
                // the listener only once per ad.
                sendClickLog();
                onAdClicked();
                break;
            }
            case "onDisplayedAd": {
                AdMixerLog.d("[AdMixer] InterstitialRewardAd displayed");
                if (listener != null) {
                    listener.onEventAd(this, AdEvent.DISPLAYED);
                }
                sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));
                break;
            }
            case "onClosedAd": {
                AdMixerLog.d("[AdMixer] InterstitialRewardAd closed");
                // A close from the ad object goes through closeInterstitialVideoAd, so it also
                // stops loading and drops the request object before CLOSE fires.
                closeInterstitialVideoAd();
                break;
            }
            case "onCompletion": {
                // Completion and skip go straight to the listener with no guard, so repeated
                // events are delivered each time.
                AdMixerLog.d("[AdMixer] InterstitialRewardAd completion");
                if (listener != null) {
                    listener.onEventAd(this, AdEvent.COMPLETION);
                }
                break;
            }
            case "onSkipped": {
                AdMixerLog.d("[AdMixer] InterstitialRewardAd skipped");
                if (listener != null) {
                    listener.onEventAd(this, AdEvent.SKIPPED);
                }
                break;
            }
        }
    }

    @Override
    protected void onAdReceived() {
        super.onAdReceived();

        stopTimer();
        // A new ad re-arms the close and click events so they are reported again.
        closed = false;
        clicked = false;

        if (listener != null) {
            listener.onReceivedAd(this);
        }
    }

    @Override
    protected void onAdLoadFailed(int errorCode, String errorMessage) {
        if (listener != null) {
            listener.onFailedToReceiveAd(this, errorCode, errorMessage);
        }
    }

    @Override
    protected void onAdReceiveAdFailed(int errorCode, String errorMessage) {
        super.onAdReceiveAdFailed(errorCode, errorMessage);

        stopTimer();

        // Retry needs retry enabled and no timeout. With max -1, retries continue while diffTime
        // stays within the timeout. With max 1 and retryCountInSlot 0, one retry is scheduled and
        // the next failure is reported.
        if (adInfo.isRetry() && !timedOut) {
            long timeout;
            long diffTime = System.currentTimeMillis() - slotLoadingTime;
            if ((timeout = adInfo.getInterstitialTimeout()) <= 0) {
                timeout = Constants.defaultInterstitialTimeout;
            }

            AdMixerLog.i("InterstitialRewardAd Time diffTime : " + diffTime + " & timeout : " + timeout);
            if (diffTime > timeout) {
                AdMixerLog.d("Reload timeout");
            } else {
                boolean skip = false;
                if (adInfo.getMaxRetryCountInSlot() != -1 && retryCountInSlot >= adInfo.getMaxRetryCountInSlot()) {
                    skip = true;
                }
                if (!skip && (adInfo.getMaxRetryCountInSlot() == -1 || retryCountInSlot < adInfo.getMaxRetryCountInSlot())) {
                    retryCountInSlot++;
                    // Returning here skips onAdLoadFailed, so the listener hears nothing while a
                    // retry is pending.
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_TYPE_ROLLING), DEFAULT_ROLLING_INTERVAL);
                    return;
                }
            }
        }
        onAdLoadFailed(errorCode, errorMessage);
    }

    protected void onAdClicked() {
        // The clicked guard lets CLICK reach the listener once per ad, even if onClickedAd
        // repeats.
        if (clicked) {
            return;
        }
        clicked = true;

        if (listener != null) {
            listener.onEventAd(this, AdEvent.CLICK);
        }
    }

    @Override
    public void stopLoad() {
        // Command 4 is sent only while a request object exists, so a second stopLoad sends
        // nothing.
        if (adObject != null) {
            AdMixerLog.d("[AdMixer] stop InterstitialRewardAd");
            sendCommand(adObject, 4, null, null);
            adObject = null;
        }

        // Removing both handler messages keeps a retry or a timeout from calling loadAds after
        // stopping.
        handler.removeMessages(MSG_TYPE_ROLLING);
        stopTimer();
        timedOut = false;
        super.stopLoad();
    }

    public void showInterstitialVideoAd() {
        // Shows only an ad that has arrived and has not been shown, clearing adReceived first so
        // each ad is shown at most once. Throwables are printed, not rethrown.
        try {
            AdMixerLog.d("[AdMixer] show InterstitialRewardAd called");
            if (!adReceived) {
                AdMixerLog.d("[AdMixer] has no ad");
                return;
            }
            adReceived = false;
            sendCommand(adObject, 5, null, null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void closeInterstitialVideoAd() {
        // Does nothing until adInfo is set; otherwise it stops loading before firing CLOSE once.
        if (adInfo != null) {
            AdMixerLog.d("InterstitialRewardAd Ad will closed ( " + adInfo.getAdUnitId() + " )");
            stopLoad();
            fireCloseEvent();
        }
    }

    @Override
    protected JSONObject getData() {
        // Returns the result of command 6 cast to JSONObject; a result of another type throws
        // ClassCastException.
        return (JSONObject) sendCommand(adObject, 6, null, null);
    }
}
