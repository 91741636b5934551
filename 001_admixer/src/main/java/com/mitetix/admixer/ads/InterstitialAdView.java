/*
 * Drives one interstitial ad request. createAdView arms a load timeout, builds a JSON request from
 * the ad unit and popup settings, and hands it to an AXAdInterstitial object through numbered
 * sendCommand calls. That object reports back to responseAXEvent with string events, which become
 * AdListener callbacks plus click and impression logs. Failures pass through onAdReceiveAdFailed,
 * which either schedules a delayed loadAds retry on the shared handler or reports the failure. The
 * pending timeout and retry messages, the request object and timedOut are cleared by stopLoad.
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

    /**
     * Receives all callbacks and is set through setAdViewListener. Every use checks it for null,
     * so events that arrive before registration are dropped.
     */
    private AdListener listener;

    /**
     * Created in createAdView; stopLoad sends it command 4 and sets it back to null.
     */
    private Object adObject;
    /**
     * Set by onReceivedAd and cleared by each show. In load-only mode it stays true until
     * showInterstitial, which refuses to show without it.
     */
    private boolean adReceived = false;
    /**
     * Set by the first close and never cleared in this class, so CLOSE reaches the listener at
     * most once for this view.
     */
    private boolean closed = false;
    /**
     * Set when the load timeout fires and cleared by stopLoad. While it is set,
     * onAdReceiveAdFailed reports failures instead of retrying.
     */
    private boolean timedOut = false;

    public InterstitialAdView(Context context) {
        super(context);
        AdMixerLog.d("InterstitialAdView created : " + this.getClass().getSimpleName());
        adFormat = "banner";
        isInterstitial = 1;
    }

    // MSG_TYPE_INTERSTITIAL_TIMEOUT fires when the interstitial load timeout expires
    private void startTimer() {
        long timeout = adInfo.getInterstitialTimeout();
        // A timeout of zero or less falls back to the constant default; the second check still
        // skips the timer if that default is not positive.
        if (timeout <= 0) {
            timeout = Constants.DEFAULT_INTERSTITIAL_TIMEOUT;
        }
        if (timeout > 0) {
            Message msg = handler.obtainMessage(MSG_TYPE_INTERSTITIAL_TIMEOUT);
            handler.sendMessageDelayed(msg, timeout);
            AdMixerLog.d("Interstitial Timer Started : " + timeout);
        }
    }

    private void stopTimer() {
        // Removes any pending timeout so a late one cannot start another load after a result
        // arrived.
        handler.removeMessages(MSG_TYPE_INTERSTITIAL_TIMEOUT);
        AdMixerLog.d("Interstitial Timer Stopped");
    }

    private void fireCloseEvent() {
        if (closed) {
            return;
        }

        closed = true;
        if (listener != null) {
            listener.onEventAd(this, AdEvent.CLOSE);
        }
    }

    public void setAdViewListener(Object listener) {
        // The cast throws ClassCastException if the object is not an AdListener; null is accepted
        // and turns callbacks off.
        this.listener = (AdListener) listener;
    }

    @Override
    protected void createAdView() {
        AdMixerLog.d("[AdMixer] start interstitial");
        // The timer starts before the request object exists, so the timeout covers building and
        // sending the request as well.
        startTimer();

        adObject = new AXAdInterstitial();
        JSONObject param = new JSONObject();
        // Exceptions while filling these basic fields are swallowed without logging, so the
        // request can go out missing some of them.
        try {
            param.put("media_key", AdMixer.getInstance().getMediaKey());
            param.put("adunit_id", adInfo.getAdUnitId());
            param.put("width", AdMixer.getInstance().getWidth(adInfo.getAdUnitId()));
            param.put("height", AdMixer.getInstance().getHeight(adInfo.getAdUnitId()));
        } catch (Exception e) {
        }

        JSONObject popupOption = new JSONObject();
        // Popup options are attached only for the Popup type with a non-null option. Both booleans
        // are always written, and each text or color field only when it is non-null, so an option
        // with all strings null yields just the two flags.
        if(adInfo.getInterstitialAdType().equals(AdInfo.InterstitialAdType.Popup)) {
            if (adInfo.getPopupAdOption() != null) {
                try {
                    popupOption.put("disable_backKey", adInfo.getPopupAdOption().isDisableBackKey);
                    popupOption.put("use_right_button", adInfo.getPopupAdOption().isUseRightButton);
                    if (adInfo.getPopupAdOption().leftButtonText != null) {
                        popupOption.put("left_button_text", adInfo.getPopupAdOption().leftButtonText);
                    }
                    if (adInfo.getPopupAdOption().leftButtonColor != null) {
                        popupOption.put("left_button_color", adInfo.getPopupAdOption().leftButtonColor);
                    }
                    if (adInfo.getPopupAdOption().rightButtonText != null) {
                        popupOption.put("right_button_text", adInfo.getPopupAdOption().rightButtonText);
                    }
                    if (adInfo.getPopupAdOption().rightButtonColor != null) {
                        popupOption.put("right_button_color", adInfo.getPopupAdOption().rightButtonColor);
                    }
                    if (adInfo.getPopupAdOption().buttonFrameColor != null) {
                        popupOption.put("button_frame_color", adInfo.getPopupAdOption().buttonFrameColor);
                    }
                    param.put("popup_option", popupOption);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        try {
            param.put("close_delay", AdMixer.getInstance().getRTBCloseButtonDelay());
            // The type is sent as its enum ordinal, so reordering the AdInfo.InterstitialAdType
            // constants changes the value sent.
            param.put("interstitial_ad_type", adInfo.getInterstitialAdType().ordinal());
            param.put("use_background_alpha", adInfo.isUseBackgroundAlpha());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Command 1 passes this view to the new object and is sent before command 3, which carries
        // mContext and the built parameters.
        sendCommand(adObject, 1, this, null);
        sendCommand(adObject, 3, mContext, param);
    }

    @Override
    protected void processHandlerMessage(Message msg) {
        switch (msg.what) {
            case MSG_TYPE_INTERSTITIAL_TIMEOUT: {
                AdMixerLog.d("Interstitial Timer Timeout");
                long timeout = adInfo.getInterstitialTimeout();
                if (timeout <= 0) {
                    timeout = Constants.DEFAULT_INTERSTITIAL_TIMEOUT;
                }
                // Backdating slotLoadingTime by timeout + 1 makes any later diffTime exceed the
                // timeout. With a 5000 ms timeout at time 100000, slotLoadingTime becomes 94999,
                // so diffTime is at least 5001 and onAdReceiveAdFailed will not retry.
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
            // Other message types go to BaseAdView's handling.
            default: {
                super.processHandlerMessage(msg);
                break;
            }
        }
    }

    /**
     * Dispatches on the event name; names not listed fall through the switch and are ignored.
     */
    public void responseAXEvent(Object caller, @NonNull String event, Integer intParam, Object objParam) {
        AdMixerLog.d("[AdMixer] interstitialAdEvent - , Event : " + event + ", intParam : " + intParam + ", objParam : " + objParam);
        switch (event) {
            case "onReceivedAd": {
                AdMixerLog.d("[AdMixer] received interstitial");
                adReceived = true;
                // onAdReceived stops the timeout and tells the listener before any show, so the
                // listener sees onReceivedAd first.
                onAdReceived();

                // Outside load-only mode the ad is shown at once: adReceived is cleared and
                // command 5 is sent, the same step showInterstitial performs.
                if(!isLoadOnly()) {
                    try {
                        AdMixerLog.d("[AdMixer] show interstitial called");
                        if (!adReceived) {
                            AdMixerLog.d("[AdMixer] has no ad");
                        }
                        adReceived = false;
                        sendCommand(adObject, 5, null, null);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
                break;
            }
            case "onFailedToReceiveAd": {
                // intParam is unboxed here, so a null value throws NullPointerException. The
                // received code is only logged; a fixed code goes on to the failure path.
                int errorCode = intParam;
                String errorMessage = (String) objParam;
                AdMixerLog.d("[AdMixer] interstitial error : " + errorMessage + "(" + errorCode + ")");
                onAdReceiveAdFailed(-2147483640, errorMessage);
                break;
            }
            case "onClickedAd": {
                AdMixerLog.d("[AdMixer] interstitial clicked");
                // onAdClicked is empty in this class, so a click only produces the click log
                // unless a subclass overrides it.
                onAdClicked();
                sendClickLog();
                break;
            }
            case "onDisplayedAd": {
                AdMixerLog.d("[AdMixer] interstitial displayed");
                // DISPLAYED reaches the listener before the impression log is sent for the ad
                // unit.
                if (listener != null) {
                    listener.onEventAd(this, AdEvent.DISPLAYED);
                }
                sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));
                break;
            }
            case "onClosedAd": {
                AdMixerLog.d("[AdMixer] interstitial closed");
                // A close from the ad object uses the same once-only guard as closeInterstitial
                // but does not call stopLoad.
                fireCloseEvent();
                break;
            }
            case "onLeftButtonClicked": {
                AdMixerLog.d("[AdMixer] interstitial Left Button clicked");
                if (listener != null) {
                    listener.onEventAd(this, AdEvent.LEFT_CLICK);
                }
                break;
            }
            case "onRightButtonClicked": {
                AdMixerLog.d("[AdMixer] interstitial Right Button clicked");
                if (listener != null) {
                    listener.onEventAd(this, AdEvent.RIGHT_CLICK);
                }
                break;
            }
        }
    }

    @Override
    protected void onAdReceived() {
        // BaseAdView's bookkeeping runs first, then the timer is stopped, then the listener is
        // told.
        super.onAdReceived();

        stopTimer();

        if (listener != null) {
            listener.onReceivedAd(this);
        }
    }

    @Override
    protected void onAdLoadFailed(int errorCode, String errorMessage) {
        // Final failure report, reached only when no retry was scheduled.
        if (listener != null) {
            listener.onFailedToReceiveAd(this, errorCode, errorMessage);
        }
    }

    @Override
    protected void onAdReceiveAdFailed(int errorCode, String errorMessage) {
        super.onAdReceiveAdFailed(errorCode, errorMessage);

        stopTimer();

        // Retry needs retry enabled and no timeout. With timeout 5000 and max 2, a failure 1200 ms
        // into the slot with retryCountInSlot 0 schedules a retry and sets it to 1, and the next
        // sets it to 2. The third has 2 >= 2, so it falls through to onAdLoadFailed. A max of -1
        // allows retries until diffTime passes the timeout.
        if (adInfo.isRetry() && !timedOut) {
            long diffTime = System.currentTimeMillis() - slotLoadingTime;
            long timeout = adInfo.getInterstitialTimeout();
            if (timeout <= 0) {
                timeout = Constants.DEFAULT_INTERSTITIAL_TIMEOUT;
            }

            AdMixerLog.i("Interstitial Time diffTime : " + diffTime + " & timeout : " + timeout);
            if (diffTime > timeout) {
                // Past the timeout, control falls through to report the failure.
                AdMixerLog.d("Reload timeout");
            } else {
                boolean skip = false;
                if (adInfo.getMaxRetryCountInSlot() != -1 && retryCountInSlot >= adInfo.getMaxRetryCountInSlot()) {
                    skip = true;
                }
                if (!skip && (adInfo.getMaxRetryCountInSlot() == -1 || retryCountInSlot < adInfo.getMaxRetryCountInSlot())) {
                    retryCountInSlot++;
                    // Returns without telling the listener. MSG_TYPE_ROLLING calls loadAds after 7
                    // seconds.
                    handler.sendMessageDelayed(handler.obtainMessage(MSG_TYPE_ROLLING), DEFAULT_ROLLING_INTERVAL);
                    return;
                }
            }
        }
        onAdLoadFailed(errorCode, errorMessage);
    }

    /**
     * Hook with no behavior in this class.
     */
    protected void onAdClicked() {
    }

    @Override
    public void stopLoad() {
        // Command 4 is sent only while a request object exists, so a second stopLoad sends
        // nothing.
        if (adObject != null) {
            AdMixerLog.d("[AdMixer] stop interstitial");
            sendCommand(adObject, 4, null, null);
            adObject = null;
        }

        // Both handler messages are removed so that neither a retry nor a timeout calls loadAds
        // after stopping, and timedOut is reset for the next load.
        handler.removeMessages(MSG_TYPE_ROLLING);
        stopTimer();
        timedOut = false;
        super.stopLoad();
    }

    public void showInterstitial() {
        // Shows only if an ad has arrived and has not been shown yet, clearing adReceived so each
        // received ad is shown at most once. Throwables from sending are printed, not rethrown.
        try {
            AdMixerLog.d("[AdMixer] show interstitial called");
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

    public void closeInterstitial() {
        // Does nothing until adInfo is set; otherwise it stops loading first and then fires CLOSE
        // once.
        if (adInfo != null) {
            AdMixerLog.d("Interstitial Ad will closed ( " + adInfo.getAdUnitId() + " )");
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
