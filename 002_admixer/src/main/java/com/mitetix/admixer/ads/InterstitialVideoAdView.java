/*
 * Loads and shows one full-screen video ad. createAdView queues a timeout message on the handler,
 * builds the ad object, registers this view with it and sends it the unit settings. The ad object
 * reports back as string events through responseAXEvent, which turns them into AdListener
 * callbacks and log calls. A failed load may be retried on the handler after a delay while the
 * slot is still inside its timeout and under its retry cap; otherwise the failure goes to the
 * listener. The closed, clicked, adReady and timedOut flags are shared between these paths, and
 * stopLoad tears down the ad object and both kinds of pending handler message.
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

import org.json.JSONObject;

public class InterstitialVideoAdView extends BaseAdView {

    /**
     * The ad object every command goes to; stopLoad sends it command 4 and sets it to null, so it
     * holds an ad only between createAdView and the next stop.
     */
    private Object videoAd;
    /**
     * May stay null; every notification checks it before calling.
     */
    private AdListener listener;
    /**
     * Set once the close event has gone out, so CLOSE reaches the listener at most once per ad.
     */
    private boolean closed = false;
    /**
     * Set once the click event has gone out, so CLICK reaches the listener at most once per ad.
     */
    private boolean clicked = false;
    /**
     * True from onReceivedAd until showAd consumes it, so one received ad is shown at most once.
     */
    private boolean adReady;
    /**
     * Set when the load timer fires, and it stops any further retry after a later failure, until
     * stopLoad clears it.
     */
    private boolean timedOut = false;
    private VideoAdAsset asset;

    /**
     * Marks the view as a video interstitial for the base class before any load; the same
     * isInterstitial value later goes into the settings JSON.
     */
    public InterstitialVideoAdView(Context context) {
        super(context);
        AdMixerLog.d("InterstitialVideoAd created : " + getClass().getSimpleName());

        adFormat = Constants.ADFORMAT_VIDEO;
        isInterstitial = 1;
    }

    /**
     * Uses the unit's interstitial timeout, or the default when that is zero or negative; the
     * second check keeps a non-positive default from posting anything, in which case no timeout
     * fires.
     */
    private void startTimer() {

        long timeout;
        if ((timeout = adInfo.getInterstitialTimeout()) <= 0) {
            timeout = Constants.defaultInterstitialTimeout;
        }

        if (timeout > 0) {
            // message 5: interstitial load timeout
            Message message = handler.obtainMessage(MSG_TYPE_INTERSTITIAL_TIMEOUT);
            handler.sendMessageDelayed(message, timeout);

            AdMixerLog.d("InterstitialVideoAd Timer Started : " + timeout);
        }
    }

    /**
     * Drops any queued timeout message so it cannot fire after the load has ended, whether it
     * succeeded, failed or was stopped.
     */
    private void stopTimer() {
        handler.removeMessages(MSG_TYPE_INTERSTITIAL_TIMEOUT);
        AdMixerLog.d("InterstitialVideoAd Timer Stopped");
    }

    private void notifyClosed() {
        if (closed) {
            return;
        }

        closed = true;
        if (listener != null) {
            listener.onEventAd(this, AdEvent.CLOSE);
        }
    }

    /**
     * The cast throws ClassCastException for anything that is not an AdListener; null is accepted.
     */
    @Override
    protected void setAdViewListener(Object listener) {
        this.listener = (AdListener) listener;
    }

    /**
     * The timer starts before the ad object exists, so the timeout also covers building it; each
     * call replaces videoAd with a fresh ad object.
     */
    @Override
    protected void createAdView() {
        AdMixerLog.d("[AdMixer] start InterstitialVideoAd");
        startTimer();

        videoAd = new AXAdInterstitialVideoAd();
        // Settings read per ad unit from the AdMixer instance, plus this view's interstitial flag
        // and the unit's mute state.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("media_key", AdMixer.getInstance().getMediaKey());
            jsonObject.put("adunit_id", adInfo.getAdUnitId());
            jsonObject.put("width", AdMixer.getInstance().getWidth(adInfo.getAdUnitId()));
            jsonObject.put("height", AdMixer.getInstance().getHeight(adInfo.getAdUnitId()));
            jsonObject.put("isInterstitial", isInterstitial);
            jsonObject.put("videoType", AdMixer.getInstance().getVideoType(adInfo.getAdUnitId()));
            jsonObject.put("videoPlacement", AdMixer.getInstance().getVideoPlacement(adInfo.getAdUnitId()));
            jsonObject.put("mute_state", adInfo.getMuteState());
        } catch (Exception e) {
        }

        // command 1 registers this view as the event receiver, command 3 passes the ad unit settings
        sendCommand(videoAd, 1, this, null);
        sendCommand(videoAd, 3, baseActivity, jsonObject);
    }

    @Override
    protected void processHandlerMessage(Message msg) {
        switch (msg.what) {
            // message 6: delayed reload after a failed load
            case MSG_TYPE_ROLLING:
                loadAds();
                break;

            // Recomputes the same timeout as startTimer and backdates slotLoadingTime by one
            // millisecond more than it, e.g. a timeout of 20000 puts the start 20001 ms in the
            // past, so a later elapsed-time check against the timeout already counts as expired;
            // timedOut is also set before loadAds so no retry follows.
            case MSG_TYPE_INTERSTITIAL_TIMEOUT: {
                AdMixerLog.d("InterstitialVideoAd Timer Timeout");

                long timeout;
                if ((timeout = adInfo.getInterstitialTimeout()) <= 0) {
                    timeout = Constants.defaultInterstitialTimeout;
                }

                slotLoadingTime = System.currentTimeMillis() - (timeout + 1);
                timedOut = true;

                loadAds();
                break;
            }

            default:
                super.processHandlerMessage(msg);
                break;
        }
    }

    @Override
    public void responseAXEvent(Object sender, @NonNull String event, Integer intParam, Object objParam) {
        // The asset object is left out of the log line for onReceivedAd.
        AdMixerLog.d("[AdMixer] InterstitialVideoAd - "
                + ", Event : " + event
                + ", intParam : " + intParam
                + ", objParam : " + ((event.equals("onReceivedAd")) ? "" : objParam));
        // Event names not matched by a case fall through the switch and are ignored.
        switch (event) {
            // adReady is set before onAdReceived, so the following showAd finds it true; unless
            // the view is load-only the ad is shown at once, and any throwable from that is caught
            // and printed.
            case "onReceivedAd": {
                AdMixerLog.d("[AdMixer] received InterstitialVideoAd");
                adReady = true;
                asset = (VideoAdAsset) objParam;

                onAdReceived();

                if (!isLoadOnly()) {
                    try {
                        AdMixerLog.d("[AdMixer] show interstitialVideoAd called");
                        if (!adReady) {
                            AdMixerLog.d("[AdMixer] has no ad");
                        }
                        showAd();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

                break;
            }

            // intParam is unboxed here, so this event needs a non-null code; that code is only
            // logged, and a fixed code with the message is passed on.
            case "onFailedToReceiveAd": {
                int errCode = intParam;
                String errMsg = (String) objParam;

                AdMixerLog.d("[AdMixer] InterstitialVideoAd error : " + errMsg + "(" + errCode + ")");
                onAdReceiveAdFailed(-2147483640, errMsg);
                break;
            }

            // The listener hears DISPLAYED before the impression log goes out for this ad unit.
            case "onDisplayedAd": {
                AdMixerLog.d("[AdMixer] InterstitialVideoAd displayed");

                if (listener != null) {
                    listener.onEventAd(this, AdEvent.DISPLAYED);
                }

                sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));
                break;
            }

            // Closing stops the load first and then reports CLOSE once.
            case "onClosedAd":
                AdMixerLog.d("[AdMixer] InterstitialVideoAd closed");
                closeAd();
                break;

            // The click log goes out on every click event, while onAdClicked passes only the first
            // one to the listener.
            case "onClickedAd": {
                AdMixerLog.d("[AdMixer] InterstitialVideoAd clicked");
                sendClickLog();
                onAdClicked();
                break;
            }

            case "onSkipped": {
                AdMixerLog.d("[AdMixer] InterstitialVideoAd skipped");

                if (listener != null) {
                    listener.onEventAd(this, AdEvent.SKIPPED);
                }
                break;
            }

            case "onCompletion":
                AdMixerLog.d("[AdMixer] InterstitialVideoAd completion");

                if (listener != null) {
                    listener.onEventAd(this, AdEvent.COMPLETION);
                }
                break;
        }
    }

    /**
     * Runs the base handling first, then stops the timer so a timeout cannot follow a success.
     */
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
    protected void onAdLoadFailed(int errCode, String errMsg) {
        if (listener != null) {
            listener.onFailedToReceiveAd(this, errCode, errMsg);
        }
    }

    /**
     * Retries only while the unit allows retry, the timer has not fired, the time since
     * slotLoadingTime is within the timeout and retryCountInSlot is under the cap, where -1 means
     * no cap; e.g. with a cap of 2, counts 0 and 1 schedule a reload after
     * DEFAULT_ROLLING_INTERVAL and count 2 reports the failure. A scheduled retry returns without
     * telling the listener.
     */
    @Override
    protected void onAdReceiveAdFailed(int errCode, String errMsg) {
        super.onAdReceiveAdFailed(errCode, errMsg);

        stopTimer();
        long timeout;
        if (adInfo.isRetry() && !timedOut) {
            long diffTime = System.currentTimeMillis() - slotLoadingTime;

            if ((timeout = adInfo.getInterstitialTimeout()) <= 0) {
                timeout = Constants.defaultInterstitialTimeout;
            }

            AdMixerLog.i("InterstitialVideoAd Time diffTime : " + diffTime + " & timeout : " + timeout);
            // Past the timeout there is no retry, and the failure is reported below.
            if (diffTime > timeout) {
                AdMixerLog.d("Reload timeout");
            } else {
                boolean isRetryOverflow = adInfo.getMaxRetryCountInSlot() != -1
                        && retryCountInSlot >= adInfo.getMaxRetryCountInSlot();

                if (!isRetryOverflow && (adInfo.getMaxRetryCountInSlot() == -1 || retryCountInSlot < adInfo.getMaxRetryCountInSlot())) {
                    retryCountInSlot++;

                    handler.sendMessageDelayed(handler.obtainMessage(MSG_TYPE_ROLLING), DEFAULT_ROLLING_INTERVAL);
                    return;
                }
            }
        }

        onAdLoadFailed(errCode, errMsg);
    }

    @Override
    protected void onAdClicked() {
        if (clicked) {
            return;
        }

        clicked = true;
        if (listener != null) {
            listener.onEventAd(this, AdEvent.CLICK);
        }
    }

    /**
     * Nulling the ad object makes repeated calls send command 4 only once; removing the reload and
     * timeout messages keeps either from firing after the stop, and resetting timedOut lets the
     * next load retry again.
     */
    @Override
    public void stopLoad() {
        if (videoAd != null) {
            AdMixerLog.d("[AdMixer] stop interstitialVideoAd");
            sendCommand(videoAd, 4, null, null);
            videoAd = null;
        }

        handler.removeMessages(MSG_TYPE_ROLLING);
        stopTimer();
        timedOut = false;
        super.stopLoad();
    }

    /**
     * Clearing adReady before command 5 means a second call for the same ad only logs; throwables
     * from sending are caught and printed.
     */
    public void showAd() {
        try {
            AdMixerLog.d("[AdMixer] show interstitialVideoAd called");
            if (!adReady) {
                AdMixerLog.d("[AdMixer] has no ad");
                return;
            }
            adReady = false;
            sendCommand(videoAd, 5, null, null);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Does nothing when adInfo is null; otherwise tears the load down before the listener hears
     * CLOSE.
     */
    public void closeAd() {
        if (adInfo != null) {
            AdMixerLog.d("InterstitialVideoAd Ad will closed ( " + adInfo.getAdUnitId() + " )");
            stopLoad();

            notifyClosed();
        }
    }

    /**
     * Returns whatever command 6 gives back, cast to JSONObject; a result of another type throws
     * ClassCastException.
     */
    @Override
    protected JSONObject getData() {
        return (JSONObject) sendCommand(videoAd, 6, null, null);
    }

}
