/*
 * Fullscreen ad view that loads one ad through a reflectively driven ad object and shows it on
 * receipt unless the load is load-only. createAdView builds a JSON request from AdInfo and AdMixer
 * settings and sends it to the ad object. The ad object's events return through responseAXEvent,
 * which drives listener callbacks, logs and retries. An interstitial timer and a rolling retry on
 * failure can reload within the same slot, and isTimedOut, retryCountInSlot and slotLoadingTime
 * decide whether a failure retries or reaches the listener. stopLoad and close tear down the ad
 * object and any pending messages.
 */
package com.mitetix.admixer.ads;

import android.content.Context;
import android.os.Message;

import androidx.annotation.NonNull;

import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.Constants;
import com.mitetix.admixer.common.core.AXAdInterstitial;

import org.json.JSONException;
import org.json.JSONObject;

public class InterstitialAdView extends BaseAdView {

    private Object interstitialAd;
    private AdListener listener;

    /**
     * Set on receipt and cleared by showAd, so each received ad is shown at most once.
     */
    private boolean hasAd = false;
    private boolean isClosed = false;
    /**
     * Set when the interstitial timer fires; it blocks retries and further interstitial timers
     * until stopLoad clears it.
     */
    private boolean isTimedOut = false;

    public InterstitialAdView(Context context) {
        super(context);
        AdMixerLog.d("InterstitialAdView created : " + this.getClass().getSimpleName());

        adFormat = "banner";
        // isInterstitial 1 must match AdMixer's type for the unit, or checkInterstitial fails the
        // load.
        isInterstitial = 1;
    }

    private void startInterstitialTimer() {
        // Uses the per-ad timeout or, when that is zero or negative, the default; if both are
        // non-positive, no timer is posted.
        long delay = adInfo.getInterstitialTimeout();
        if (delay <= 0)
            delay = Constants.defaultInterstitialTimeout;
        if (delay > 0) {
            Message msg = handler.obtainMessage(MSG_TYPE_INTERSTITIAL_TIMEOUT);
            handler.sendMessageDelayed(msg, delay);
            AdMixerLog.d("Interstitial Timer Started : " + delay);
        }
    }

    private void stopInterstitialTimer() {
        handler.removeMessages(MSG_TYPE_INTERSTITIAL_TIMEOUT);
        AdMixerLog.d("Interstitial Timer Stopped");
    }

    /**
     * CLOSE is sent at most once per ad; onAdReceived re-arms isClosed for the next one.
     */
    private void notifyClosed() {
        if (isClosed) {
            return;
        }
        isClosed = true;
        if (listener != null) {
            listener.onEventAd(this, AdEvent.CLOSE);
        }
    }

    @Override
    public void setAdViewListener(Object listener) {
        this.listener = (AdListener) listener;
    }

    @Override
    protected void createAdView() {
        AdMixerLog.d("[AdMixer] start interstitial");
        // The one reload after a timeout is not timed again; the load timeout ends it.
        if (!isTimedOut)
            startInterstitialTimer();

        // Each call creates a fresh ad object, replacing the reference that stopLoad, showAd and
        // getData use.
        interstitialAd = new AXAdInterstitial();

        JSONObject params = new JSONObject();
        try {
            params.put("media_key", AdMixer.getInstance().getMediaKey());
            params.put("adunit_id", adInfo.getAdUnitId());


            // Exceptions from these puts are ignored, so a value that fails is simply left out of
            // the request.
            params.put("width", AdMixer.getInstance().getWidth(adInfo.getAdUnitId()));
            params.put("height", AdMixer.getInstance().getHeight(adInfo.getAdUnitId()));
        } catch (Exception e) {
        }


        JSONObject popupOption = new JSONObject();
        // Popup options are sent only for the Popup type with a non-null option; null text or
        // color fields are omitted rather than sent as null.
        if (adInfo.getInterstitialAdType().equals(AdInfo.InterstitialAdType.Popup) && adInfo.getPopupAdOption() != null) {
            try {
                popupOption.put("disable_backKey", adInfo.getPopupAdOption().isDisableBackKey);
                popupOption.put("use_right_button", adInfo.getPopupAdOption().isUseRightButton);
                if (adInfo.getPopupAdOption().leftButtonText != null)
                    popupOption.put("left_button_text", adInfo.getPopupAdOption().leftButtonText);
                if (adInfo.getPopupAdOption().leftButtonColor != null)
                    popupOption.put("left_button_color", adInfo.getPopupAdOption().leftButtonColor);
                if (adInfo.getPopupAdOption().rightButtonText != null)
                    popupOption.put("right_button_text", adInfo.getPopupAdOption().rightButtonText);
                if (adInfo.getPopupAdOption().rightButtonColor != null)
                    popupOption.put("right_button_color", adInfo.getPopupAdOption().rightButtonColor);
                if (adInfo.getPopupAdOption().buttonFrameColor != null)
                    popupOption.put("button_frame_color", adInfo.getPopupAdOption().buttonFrameColor);
                params.put("popup_option", popupOption);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        try {
            params.put("close_delay", AdMixer.getInstance().getRTBCloseButtonDelay());
            // Sent as the enum ordinal, so reordering InterstitialAdType changes the value sent.
            params.put("interstitial_ad_type", adInfo.getInterstitialAdType().ordinal());
            params.put("use_background_alpha", adInfo.isUseBackgroundAlpha());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // command 1: set listener, command 3: load ads
        sendCommand(interstitialAd, 1, this, null);
        sendCommand(interstitialAd, 3, baseActivity, params);
    }

    @Override
    protected void processHandlerMessage(Message msg) {
        switch (msg.what) {
            case MSG_TYPE_INTERSTITIAL_TIMEOUT: {
                AdMixerLog.d("Interstitial Timer Timeout");
                long delay = adInfo.getInterstitialTimeout();
                if (delay <= 0)
                    delay = Constants.defaultInterstitialTimeout;

                // Backdates the slot start by delay + 1 so any later diffTime exceeds the timeout:
                // with delay 5000, slotLoadingTime = now − 5001 and diffTime is at least 5001 >
                // 5000. The reload that follows therefore gets no retry.
                slotLoadingTime = System.currentTimeMillis() - (delay + 1);
                isTimedOut = true;
                loadAds();
            }
            break;

            // Posted by onAdReceiveAdFailed after DEFAULT_ROLLING_INTERVAL to retry within the
            // same slot.
            case MSG_TYPE_ROLLING:
                loadAds();
                break;

            default:
                super.processHandlerMessage(msg);
                break;
        }
    }

    @Override
    public void responseAXEvent(Object axObject, @NonNull String event, Integer intParam, Object objParam) {
        AdMixerLog.d("[AdMixer] interstitialAdEvent - " + ", Event : " + event + ", intParam : " + intParam + ", objParam : " + objParam);

        switch (event) {
            case "onReceivedAd": {
                AdMixerLog.d("[AdMixer] received interstitial");

                hasAd = true;
                onAdReceived();

                // In load-only mode the ad is held until the caller invokes showAd.
                if(!isLoadOnly()){
                    this.showAd();
                }
            }
            break;

            case "onFailedToReceiveAd": {
                // Unboxing requires intParam to be non-null; the ad object's code is only logged,
                // and the listener gets the fixed code passed below.
                int errorCode = intParam;
                String errorMessage = (String) objParam;
                AdMixerLog.d("[AdMixer] interstitial error : " + errorMessage + "(" + errorCode + ")");

                onAdReceiveAdFailed(-2147483640, errorMessage);
            }
            break;

            case "onDisplayedAd": {
                AdMixerLog.d("[AdMixer] interstitial displayed");
                if (listener != null) {
                    listener.onEventAd(this, AdEvent.DISPLAYED);
                }

                // Only displayed ads log a successful impression; failures log through the base
                // class with a null unit.
                sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));
            }
            break;

            case "onClickedAd":
                AdMixerLog.d("[AdMixer] interstitial clicked");
                onAdClicked();

                sendClickLog();
                break;

            case "onClosedAd":
                AdMixerLog.d("[AdMixer] interstitial closed");

                notifyClosed();
                break;
            case "onLeftButtonClicked": {
                AdMixerLog.d("[AdMixer] interstitial Left Button clicked");
                if (listener != null) {
                    listener.onEventAd(this, AdEvent.LEFT_CLICK);
                }
            }
            break;
            case "onRightButtonClicked": {
                AdMixerLog.d("[AdMixer] interstitial Right Button clicked");
                if (listener != null) {
                    listener.onEventAd(this, AdEvent.RIGHT_CLICK);
                }
            }
            break;
        }
    }

    @Override
    protected void onAdReceived() {
        super.onAdReceived();
        // A received ad ends the interstitial timer.
        stopInterstitialTimer();
        // A new ad re-arms notifyClosed so the next close is reported again.
        isClosed = false;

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
        // super ends this attempt and logs a failed impression even when a retry follows.
        super.onAdReceiveAdFailed(errorCode, errorMessage);
        stopInterstitialTimer();

        // Retries happen only when enabled and the slot has not timed out. For example, with a max
        // of 2 and failures inside the timeout, the first and second failures raise
        // retryCountInSlot to 1 and 2 and schedule a reload after 7000 ms without telling the
        // listener. The third failure finds 2 >= 2 and reports. A max of -1 retries until the
        // slot's timeout has passed.
        if (adInfo.isRetry() && !isTimedOut) {
            long diffTime = System.currentTimeMillis() - slotLoadingTime;
            long timeout = adInfo.getInterstitialTimeout();
            if (timeout <= 0)
                timeout = Constants.defaultInterstitialTimeout;

            AdMixerLog.i("Interstitial" + " Time diffTime : " + diffTime + " & timeout : " + timeout);
            if (diffTime > timeout) {
                AdMixerLog.d("Reload timeout");
            } else if (adInfo.getMaxRetryCountInSlot() != -1 && retryCountInSlot >= adInfo.getMaxRetryCountInSlot()) {
            } else if (adInfo.getMaxRetryCountInSlot() == -1 || retryCountInSlot < adInfo.getMaxRetryCountInSlot()) {
                retryCountInSlot++;
                handler.sendMessageDelayed(handler.obtainMessage(MSG_TYPE_ROLLING), DEFAULT_ROLLING_INTERVAL);
                return;
            }
        }

        onAdLoadFailed(errorCode, errorMessage);
    }

    @Override
    protected void onAdClicked() {
        //do nothing
    }

    @Override
    public void stopLoad() {
        if (interstitialAd != null) {
            AdMixerLog.d("[AdMixer] stop interstitial");
            // Command 4 goes to the current ad object before the reference is dropped.
            sendCommand(interstitialAd, 4, null, null);
            interstitialAd = null;
        }

        // Pending retries and the interstitial timer are cancelled and isTimedOut is reset, so the
        // next startLoad begins a fresh slot.
        handler.removeMessages(MSG_TYPE_ROLLING);

        stopInterstitialTimer();
        isTimedOut = false;

        super.stopLoad();
    }

    /**
     * Public entry point for load-only mode; it does nothing unless an ad is held and not yet
     * shown.
     */
    public void showAd() {

        try {
            AdMixerLog.d("[AdMixer] show interstitial called");
            if (!hasAd) {
                AdMixerLog.d("[AdMixer] has no ad");
                return;
            }

            hasAd = false;
            sendCommand(interstitialAd, 5, null, null);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Ignored before setAdInfo; otherwise it stops loading and reports CLOSE, which notifyClosed
     * sends only once per ad.
     */
    public void close() {
        if (adInfo != null) {
            AdMixerLog.d("Interstitial Ad will closed ( " + adInfo.getAdUnitId() + " )");
            stopLoad();
            notifyClosed();
        }
    }

    /**
     * Returns the ad object's reply to command 6, or null when there is no ad object or the
     * reflective call throws; both log methods call this inside their try blocks.
     */
    @Override
    protected JSONObject getData() {
        return (JSONObject) sendCommand(interstitialAd, 6, null, null);
    }
}
