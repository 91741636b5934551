/*
 * Runs one interstitial video ad. createAdView starts a load timeout, then hands a JSON request to
 * an AXAdInterstitialVideoAd core through numbered sendCommand calls, and events come back through
 * responseAXEvent. A received ad is shown at once unless the load is load-only, in which case the
 * caller later uses showInterstitialVideoAd. A failure is retried through MSG_TYPE_ROLLING while
 * the timeout window and retry cap allow, and only then reaches the listener. stopLoad and
 * onAdReceived reset the shared timeoutFired and closed flags, so each load cycle can time out,
 * retry and report CLOSE afresh.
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
     * Target of every sendCommand; createAdView sets it and stopLoad clears it.
     */
    private Object coreAd;
    /**
     * True from onReceivedAd until the next show, so a received ad is shown at most once.
     */
    private boolean adReady;
    private VideoAdAsset videoAsset;
    private AdListener listener;
    /**
     * Set once CLOSE has been reported; onAdReceived clears it so the next ad can report CLOSE
     * again.
     */
    private boolean closed = false;
    private boolean timeoutFired = false;

    public InterstitialVideoAdView(Context context) {
        super(context);
        AdMixerLog.d("InterstitialVideoAd created : " + this.getClass().getSimpleName());
        this.adFormat = "video";
        this.isInterstitial = 1;
    }

    /**
     * The delay is in milliseconds. A zero or negative configured timeout falls back to
     * DEFAULT_INTERSTITIAL_TIMEOUT, and the second check skips the timer if that fallback is not
     * positive either.
     */
    private void startTimer() {
        long delay = adInfo.getInterstitialTimeout();
        if (delay <= 0) {
            delay = Constants.DEFAULT_INTERSTITIAL_TIMEOUT;
        }
        if (delay > 0) {
            Message timeoutMsg = handler.obtainMessage(MSG_TYPE_INTERSTITIAL_TIMEOUT);
            handler.sendMessageDelayed(timeoutMsg, delay);
            AdMixerLog.d("InterstitialVideoAd Timer Started : " + delay);
        }
    }

    /**
     * Removing the pending message cancels the timeout; this does nothing harmful when no timer is
     * pending.
     */
    private void stopTimer() {

        // stop loading timer if any.
        handler.removeMessages(MSG_TYPE_INTERSTITIAL_TIMEOUT);
        AdMixerLog.d("InterstitialVideoAd Timer Stopped");
    }

    /**
     * Anything but an AdListener makes the cast throw ClassCastException.
     */
    protected void setAdViewListener(Object listener) {
        this.listener = (AdListener) listener;
    }

    @Override
    protected void createAdView() {

        AdMixerLog.d("[AdMixer] start InterstitialVideoAd");

        // The timer starts before the core exists, so the timeout also covers core setup and the
        // request.
        startTimer();

        coreAd = new AXAdInterstitialVideoAd();
        JSONObject jsonObject = new JSONObject();
        // If a put throws, the keys after it are skipped and the partly filled object is still
        // sent.
        try {
            jsonObject.put("media_key", AdMixer.getInstance().getMediaKey());
            jsonObject.put("adunit_id", adInfo.getAdUnitId());
            jsonObject.put("width", AdMixer.getInstance().getWidth(adInfo.getAdUnitId()));
            jsonObject.put("height", AdMixer.getInstance().getHeight(adInfo.getAdUnitId()));
            jsonObject.put("isInterstitial", isInterstitial);
            jsonObject.put("videoType", AdMixer.getInstance().getVideoType(adInfo.getAdUnitId()));
            jsonObject.put("videoPlacement", AdMixer.getInstance().getVideoPlacement(adInfo.getAdUnitId()));
            jsonObject.put("mute_state", adInfo.getMuteState());
        } catch (Exception ignored) {
        }

        // Order matters: command 1 passes this view to the core before command 3 passes the
        // context and request.
        sendCommand(coreAd, 1, this, null);                // init
        sendCommand(coreAd, 3, mContext, jsonObject);      // pass adunit, context
    }

    @Override
    protected void processHandlerMessage(Message msg) {

        switch (msg.what) {
            case MSG_TYPE_ROLLING:
                loadAds();
                break;

            case MSG_TYPE_INTERSTITIAL_TIMEOUT:
                AdMixerLog.d("InterstitialVideoAd Timer Timeout");
                // Recomputes the timeout the same way startTimer did. With 5000 ms,
                // slotLoadingTime below becomes now minus 5001, so any elapsed time measured from
                // it already exceeds the timeout.
                long delay = adInfo.getInterstitialTimeout();
                if (delay <= 0) {
                    delay = Constants.DEFAULT_INTERSTITIAL_TIMEOUT;
                }

                // fake slot load time (Normal workflow in BaseAdView - onAdReceiveAdFailed())
                this.slotLoadingTime = System.currentTimeMillis() - (delay + 1);
                // The flag makes onAdReceiveAdFailed skip the retry branch until stopLoad clears
                // it, so a timeout is reported once and never reloads.
                timeoutFired = true;
                loadAds();
                break;

            default:
                super.processHandlerMessage(msg);
                break;
        }
    }

    /**
     * Dispatches core callbacks by event name; objParam carries the VideoAdAsset on receipt and
     * the error message on failure.
     */
    public void responseAXEvent(Object source, @NonNull String event, Integer intParam, Object objParam) {

        AdMixerLog.d("[AdMixer] InterstitialVideoAd - , Event : " + event + ", intParam : " + intParam + ", objParam : " + (event.equals("onReceivedAd") ? "" : objParam));

        switch (event) {
            case "onReceivedAd": {
                AdMixerLog.d("[AdMixer] received InterstitialVideoAd");
                adReady = true;
                videoAsset = (VideoAdAsset) objParam;

                onAdReceived();

                // In load-only mode the ad is kept for a later showInterstitialVideoAd call
                // instead of being shown here.
                if (!isLoadOnly()) {
                    try {
                        AdMixerLog.d("[AdMixer] show interstitialVideoAd called");
                        if (!adReady) {
                            AdMixerLog.d("[AdMixer] has no ad");
                        }
                        this.showInterstitialVideoAd();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }

            }
            break;
            case "onDisplayedAd": {
                AdMixerLog.d("[AdMixer] InterstitialVideoAd displayed");
                if (listener != null) {
                    listener.onEventAd(InterstitialVideoAdView.this, AdEvent.DISPLAYED);
                }

                sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));
                break;
            }
            case "onFailedToReceiveAd":
                // intParam must be non-null, since unboxing it throws otherwise; the core's code
                // is only logged, and the fixed code is what gets passed on.
                int errorCode = intParam;
                String errorMessage = (String) objParam;
                AdMixerLog.d("[AdMixer] InterstitialVideoAd error : " + errorMessage + "(" + errorCode + ")");
                onAdReceiveAdFailed(-2147483640, errorMessage);
                break;
            case "onClickedAd":
                AdMixerLog.d("[AdMixer] InterstitialVideoAd clicked");
                sendClickLog();
                onAdClicked();
                break;
            case "onCompletion": {
                AdMixerLog.d("[AdMixer] InterstitialVideoAd completion");
                if (listener != null) {
                    listener.onEventAd(InterstitialVideoAdView.this, AdEvent.COMPLETION);
                }
                break;
            }
            case "onSkipped": {
                AdMixerLog.d("[AdMixer] InterstitialVideoAd skipped");
                if (listener != null) {
                    listener.onEventAd(InterstitialVideoAdView.this, AdEvent.SKIPPED);
                }
                break;
            }

            // Closing stops the load first and then reports CLOSE through the closed-flag guard.
            case "onClosedAd":
                AdMixerLog.d("[AdMixer] InterstitialVideoAd closed");
                closeInterstitialVideoAd();
                break;

        }
    }

    /**
     * Cancels the timeout once an ad arrives and re-arms the closed flag before the listener hears
     * of it.
     */
    @Override
    protected void onAdReceived() {
        super.onAdReceived();
        stopTimer();
        closed = false;
        if (listener != null) {
            listener.onReceivedAd(InterstitialVideoAdView.this);
        }
    }

    @Override
    protected void onAdLoadFailed(int errorCode, String errorMessage) {
        if (listener != null) {
            listener.onFailedToReceiveAd(InterstitialVideoAdView.this, errorCode, errorMessage);
        }
    }

    @Override
    protected void onAdReceiveAdFailed(int errorCode, String errorMessage) {
        super.onAdReceiveAdFailed(errorCode, errorMessage);
        stopTimer();

        // A retry needs retry on, no fired timeout and less elapsed time than the timeout; it then
        // queues a MSG_TYPE_ROLLING reload and returns without telling the listener. Every other
        // path ends in onAdLoadFailed.
        if (adInfo.isRetry() && !timeoutFired) {
            // 로딩타임아웃으로 onAdReceiveAdFailed()를 강제 수행한 경우 재시도 하지 않는다.
            long diffTime = System.currentTimeMillis() - this.slotLoadingTime;
            long delay = adInfo.getInterstitialTimeout();
            if (delay <= 0) {
                delay = Constants.DEFAULT_INTERSTITIAL_TIMEOUT;
            }

            AdMixerLog.i("InterstitialVideoAd Time diffTime : " + diffTime + " & timeout : " + delay);
            if (diffTime > delay) {
                AdMixerLog.d("Reload timeout");

            } else {
                // A maximum of -1 means no cap. Example: with a maximum of 2, failures at counts 0
                // and 1 queue retries and raise the count to 2, and the third failure falls
                // through to onAdLoadFailed.
                boolean isRetryOverflow = (adInfo.getMaxRetryCountInSlot() != -1 && retryCountInSlot >= adInfo.getMaxRetryCountInSlot());
                if (!isRetryOverflow && (adInfo.getMaxRetryCountInSlot() == -1 || retryCountInSlot < adInfo.getMaxRetryCountInSlot())) {
                    retryCountInSlot++;
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_TYPE_ROLLING), DEFAULT_ROLLING_INTERVAL);
                    return;
                }
            }
        }
        onAdLoadFailed(errorCode, errorMessage);
    }

    /**
     * CLICK reaches the listener only while isProcessFinished is unset, whereas sendClickLog in
     * responseAXEvent runs on every click.
     */
    protected void onAdClicked() {
        if (isProcessFinished)
            return;
        isProcessFinished = true;

        if (listener != null) {
            listener.onEventAd(InterstitialVideoAdView.this, AdEvent.CLICK);
        }
    }

    @Override
    protected JSONObject getData() {
        // Command 6 asks the core for its data, and the result is cast to JSONObject.
        return (JSONObject) sendCommand(coreAd, 6, null, null);
    }

    @Override
    public void stopLoad() {

        // Command 4 is sent to the core on stop, and dropping the reference makes a repeated
        // stopLoad skip it.
        if (coreAd != null) {
            AdMixerLog.d("[AdMixer] stop interstitialVideoAd");
            sendCommand(coreAd, 4, null, null);
            coreAd = null;
        }

        // stop reloader if any
        handler.removeMessages(MSG_TYPE_ROLLING);

        // stop loading timer if any.
        stopTimer();
        // Clearing the flag lets the next load cycle retry again.
        timeoutFired = false;
        super.stopLoad();
    }

    /**************************************************************
     *
     * for sdk facade
     ***************************************************************/

    public void showInterstitialVideoAd() {
        // Clearing adReady before command 5 makes a second call do nothing until the next
        // onReceivedAd; any throwable from the core is printed and swallowed.
        try {
            AdMixerLog.d("[AdMixer] show interstitialVideoAd called");
            if (!adReady) {
                AdMixerLog.d("[AdMixer] has no ad");
                return;
            }

            adReady = false;

            sendCommand(coreAd, 5, null, null);

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void closeInterstitialVideoAd() {
        // Without adInfo, neither the stop nor the CLOSE event happens.
        if (adInfo != null) {

            AdMixerLog.d("InterstitialVideoAd Ad will closed ( " + adInfo.getAdUnitId() + " )");
            stopLoad();
            notifyClose();
        }
    }

    private void notifyClose() {

        // 이미 호출된 이벤트면 패쓰
        if (closed) {
            return;
        }

        closed = true;

        // AdEvent.CLOSE 이벤트 노티
        if (listener != null) {
            listener.onEventAd(this, AdEvent.CLOSE);
        }
    }

}
