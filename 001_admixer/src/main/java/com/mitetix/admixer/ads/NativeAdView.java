/*
 * Shows a native ad as a child of this layout and keeps replacing it on a timer. preStartLoad
 * validates the NativeAdViewBinder, then createAdView adds an AXAdNativeView child, and the
 * numbered commands send it the request; the child reports back through responseAXEvent. A single
 * MSG_TYPE_ADVIEW_RELOAD message drives rolling: it is rescheduled after display, after failure
 * and while offline, and each reload is stopLoad followed by startLoad. The retry setting decides
 * both whether failures reschedule and whether stopLoad destroys the shown view. hasAd lets
 * onPause and onResume keep an ad that has loaded but not yet been displayed.
 */
package com.mitetix.admixer.ads;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.Constants;
import com.mitetix.admixer.common.core.AXAdNativeView;
import com.mitetix.admixer.common.nativeads.NativeAdViewBinder;
import com.mitetix.admixer.common.util.AdIdPreferences;
import com.mitetix.admixer.common.util.NetworkUtils;

import org.json.JSONObject;

public class NativeAdView extends BaseAdView {

    /**
     * The current AXAdNativeView child, or null once destroyed.
     */
    private View nativeView;
    private AdListener listener;

    private NativeAdViewBinder viewBinder;
    /**
     * Rolling interval in seconds; only a positive value overrides the ad unit's reload interval.
     */
    private long rollingInterval = 0;
    /**
     * True from onReceivedAd until display or failure, that is, while a loaded ad waits to be
     * shown.
     */
    public boolean hasAd;

    public NativeAdView(Context context) {
        super(context);
        AdMixerLog.d("NativeAdView created : " + this.getClass().getSimpleName());
        this.adFormat = "native";
        this.isInterstitial = 0;
    }

    /**
     * ROLLING:: timer delay with fixed interval(second)
     *
     * @return timer delay (millisecond)
     */
    private long getRollingInterval() {

        // Example: 30 becomes 30000 ms. Otherwise the per-ad-unit reload interval from AdMixer is
        // used, or DEFAULT_RELOAD_INTERVAL while adInfo is null.
        if (rollingInterval > 0) {
            return rollingInterval * 1000;
        }

        return adInfo != null ? AdMixer.getInstance().getReloadAdInterval(adInfo.getAdUnitId()) : Constants.DEFAULT_RELOAD_INTERVAL;
    }

    /**
     * ROLLING:: Reload timer
     *
     * @param delay timer delay (millisecond)
     */
    private void startReloadTimer(long delay) {

        // reload timer 제어
        stopReloadTimer();

        AdMixerLog.d("Reload Timer Delay : " + delay);

        // a zero delay disables reloading
        if (delay == 0)
            return;

        // stopReloadTimer ran first, so this is the only pending reload message, and restarting
        // the timer replaces the old schedule rather than adding a second one.
        Message timeoutMsg = handler.obtainMessage(MSG_TYPE_ADVIEW_RELOAD);
        handler.sendMessageDelayed(timeoutMsg, delay);
    }

    /**
     * ROLLING:: stop reload timer
     */
    private void stopReloadTimer() {
        // reload timer 제어
        handler.removeMessages(MSG_TYPE_ADVIEW_RELOAD);
    }


    /**
     * Must be set before loading, or preStartLoad rejects the load.
     */
    public void setViewBinder(NativeAdViewBinder binder) {
        viewBinder = binder;
    }

    /**
     * Anything but an AdListener makes the cast throw ClassCastException.
     */
    public void setAdViewListener(Object listener) {
        this.listener = (AdListener) listener;
    }

    /**
     * Always starts in load-only mode, and later reloads keep that mode through isLoadOnly().
     */
    public void loadNativeAd() {
        startLoad(true);
    }

    /**
     * Returning false cancels the load after the reason reaches the listener through
     * onAdLoadFailed. A layout id is required, plus at least one of title, icon image or main view
     * id, where 0 counts as unset.
     */
    @Override
    protected boolean preStartLoad() {

        // 코어요청전 binder검사
        if (viewBinder == null) {

            AdMixerLog.e("NativeAdViewBinder not set.");
            onAdLoadFailed(-2147483647, "NativeAdViewBinder not set.");
            return false;

        } else {

            // check required binder object
            if (viewBinder.getLayoutId() == 0) {
                AdMixerLog.e("NativeAdViewBinder layout id not set.");
                onAdLoadFailed(-2147483647, "NativeAdViewBinder layout id not set.");
                return false;
            }

            if (viewBinder.getTitleId() == 0 && viewBinder.getIconImageId() == 0 && viewBinder.getMainViewId() == 0) {
                AdMixerLog.e("NativeAdViewBinder (title or iconImage or mainView) is not set. (title or iconImage or mainView) is required");
                onAdLoadFailed(-2147483647, "NativeAdViewBinder (title or iconImage or mainView) is not set. (title or iconImage or mainView) is required");
                return false;
            }
        }

        return true;
    }

    @Override
    protected void createAdView() {

        AdMixerLog.d("[AdMixer] start nativeAd");

        // NATIVE (ROLLING): start the reload timer
        startReloadTimer(getRollingInterval());

        // A previous ad view, which stopLoad keeps when retry is off, is destroyed first.
        destroyNativeView();
        nativeView = new AXAdNativeView(mContext);
        JSONObject jsonObject = new JSONObject();
        // The binder object itself goes into the request. A failing put skips the keys after it,
        // and the partial object is still sent.
        try {
            jsonObject.put("media_key", AdMixer.getInstance().getMediaKey());
            jsonObject.put("adunit_id", adInfo.getAdUnitId());
            jsonObject.put("width", AdMixer.getInstance().getWidth(adInfo.getAdUnitId()));
            jsonObject.put("height", AdMixer.getInstance().getHeight(adInfo.getAdUnitId()));
            jsonObject.put("nativeViewBinder", viewBinder);
        } catch (Exception ignored) {
        }

        // The child is centred horizontally at its own size, and it is attached before command 1
        // passes this view to it and command 3 passes the context and request.
        RelativeLayout.LayoutParams nativeParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        nativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        addView(nativeView, nativeParams);
        sendCommand(nativeView, 1, this, null);                // init
        sendCommand(nativeView, 3, mContext, jsonObject);      // pass adunit, context
    }

    @Override
    protected void processHandlerMessage(@NonNull Message msg) {
        switch (msg.what) {

            /**
             * ROLLING:: Reload timeout
             */
            case MSG_TYPE_ADVIEW_RELOAD: {

                // If isProcessFinished is still false when the timer fires, this cycle counts as a
                // failure and an impression is logged with no ad unit.
                if (!isProcessFinished) {

                    AdMixerLog.d("Reload timeout(all tried)");

                    // after all retries failed, send the impression log
                    onAdReceiveAdFailed(-2147483644, "Reload failed");
                    sendImpressionLog(null);
                }

                // With reloading disabled in preferences, this pass ends without starting a new
                // load.
                if (AdIdPreferences.isReloadDisabled(getContext())){
                    return;
                }

                // Offline, the load is not restarted, and the check repeats after
                // DEFAULT_RELOAD_INTERVAL.
                if (!NetworkUtils.isNetworkAvailable(this.getContext())) {
                    startReloadTimer(Constants.DEFAULT_RELOAD_INTERVAL);
                } else {
                    AdMixerLog.d("Reloading..." + this);
                    // stopLoad clears the old load and timers first, and startLoad keeps the
                    // current load-only mode.
                    stopLoad();

                    startLoad(isLoadOnly());

                 }
            }
            break;
            default:
                super.processHandlerMessage(msg);
                break;
        }
    }

    /**
     * Handles the child view's callbacks by event name.
     */
    public void responseAXEvent(Object source, @NonNull String event, Integer intParam, Object objParam) {

        AdMixerLog.d("[AdMixer] nativeAdView - , Event : " + event + ", intParam : " + intParam + ", objParam : " + objParam);

        switch (event) {
            case "onReceivedAd":
                AdMixerLog.d("[AdMixer] received nativeAd");

                hasAd = true;

                onAdReceived();
                break;
            case "onDisplayedAd": {
                AdMixerLog.d("[AdMixer] nativeAd displayed");

                // hasAd drops on display, so onPause now stops loading instead of keeping the ad.
                hasAd = false;
                sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));

                // video ads need the reload timer stopped
                boolean isVideoType = (boolean) objParam;

                // For a non-video ad with retry off, stopLoad ends rolling but leaves the shown
                // view in place; with retry on, the reload timer restarts for the next ad.
                if (!isVideoType) {

                    if (!adInfo.isRetry()) {
                        stopLoad();
                    } else {
                        stopReloadTimer();
                        startReloadTimer(getRollingInterval());
                    }
                } else {
                    // stop timer by video
                    stopReloadTimer();
                }
                if (listener != null) {
                    listener.onEventAd(NativeAdView.this, AdEvent.DISPLAYED);
                }
            }
            break;
            case "onClickedAd": {
                AdMixerLog.d("[AdMixer] nativeAd clicked");

                sendClickLog();
                onAdClicked();
            }
            break;
            case "onFailedToReceiveAd":

                // intParam must be non-null for the unboxing; the core's code is only logged, and
                // a fixed code is passed on.
                int errorCode = intParam;
                String errorMessage = (String) objParam;

                AdMixerLog.d("[AdMixer] nativeAd error : " + errorMessage + "(" + errorCode + ")");

                hasAd = false;
                onAdReceiveAdFailed(-2147483640, errorMessage);
                break;
        }
    }

    @Override
    protected void onAdReceived() {
        super.onAdReceived();

        if (listener != null) {
            listener.onReceivedAd(NativeAdView.this);
        }

    }

    @Override
    protected void onAdLoadFailed(int errorCode, String errorMessage) {
        if (listener != null) {
            listener.onFailedToReceiveAd(NativeAdView.this, errorCode, errorMessage);
        }
    }

    @Override
    protected void onAdReceiveAdFailed(int errorCode, String errorMessage) {

        // do fail
        super.onAdReceiveAdFailed(errorCode, errorMessage);

        // Every failure reaches the listener; the retry setting only chooses between stopping and
        // scheduling a reload after DEFAULT_ROLLING_INTERVAL.
        if (!adInfo.isRetry()) {
            stopLoad();
        } else {
            // ROLLING:: retry after a fixed delay
            startReloadTimer(DEFAULT_ROLLING_INTERVAL);
        }
        onAdLoadFailed(errorCode, errorMessage);
    }

    protected void onAdClicked() {
        if (listener != null) {
            listener.onEventAd(NativeAdView.this, AdEvent.CLICK);
        }

    }

    @Override
    protected JSONObject getData() {
        // Command 6 asks the child view for its data, and the result is cast to JSONObject.
        return (JSONObject) sendCommand(nativeView, 6, null, null);
    }

    @Override
    protected void stopLoad() {

        // stop must run on the ui(main) thread
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            handler.sendMessage(handler.obtainMessage(MSG_TYPE_DELAYED_STOP));
            return;
        }

        // Only delayed-load messages whose object is this view are removed.
        handler.removeMessages(MSG_TYPE_DELAYED_LOAD, this);

        if (nativeView != null) {
            if (adInfo.isRetry()) {
                AdMixerLog.d("[AdMixer] stop nativeAd");
                destroyNativeView();
            }

        }

        // ROLLING:: reload & stop timer
        stopReloadTimer();
        super.stopLoad();
    }

    /**
     * Restarts loading only when no loaded ad is waiting, so a waiting ad is kept.
     */
    public void onResume(){
        AdMixerLog.d("NativeAdView onResume");
        super.isPaused = false;
        if (!hasAd) {
            startLoad(isLoadOnly());
        }
    }

    /**
     * A waiting ad survives the pause; otherwise loading and rolling stop.
     */
    public void onPause(){
        AdMixerLog.d("NativeAdView onPause");
        super.isPaused = true;

        if (!hasAd) {
            stopLoad();
        }
    }

    public  void onDestroy(){
        AdMixerLog.d("NativeAdView onDestroy");
        // A stop deferred from another thread is queued before the posted destroy, so the destroy
        // still runs after it.
        stopLoad();
        // stopLoad keeps a shown ad when retry is off; it is destroyed here, on the main thread.
        handler.post(this::destroyNativeView);
    }

    // Removes the ad view and sends it the destroy command; does nothing without one.
    private void destroyNativeView() {
        removeView(nativeView);
        sendCommand(nativeView, 4, null, null);
        nativeView = null;
    }
}
