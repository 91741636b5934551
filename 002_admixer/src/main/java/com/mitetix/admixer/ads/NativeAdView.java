/*
 * Shows a native ad by checking the view binder, creating an AXAdNativeView, adding it centred in
 * this view and passing it the ad unit's settings through sendCommand. The ad view reports back
 * through responseAXEvent. Its events, together with adInfo.isRetry(), decide whether loading
 * stops or the reload timer restarts. That timer is a MSG_TYPE_ADVIEW_RELOAD message on the shared
 * handler. stopLoad re-posts itself as MSG_TYPE_DELAYED_STOP when called off the main thread. The
 * host must forward its onResume, onPause and onDestroy, which use hasAd to decide whether to
 * restart or stop loading.
 */
package com.mitetix.admixer.ads;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.view.View;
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
    private AdListener listener;
    private View nativeAd;
    private boolean hasAd;
    private NativeAdViewBinder viewBinder;

    /**
     * When positive, it overrides the per-unit reload interval and is read as seconds, so 30 gives
     * a 30000 ms delay.
     */
    private long testReloadAdInterval = 0L;

    public NativeAdView(@NonNull Context context) {
        super(context);
        AdMixerLog.d("NativeAdView created : " + this.getClass().getSimpleName());
        this.adFormat = "native";
        this.isInterstitial = 0;
    }

    /**
     * Returns the reload delay in milliseconds. The test override wins; otherwise it uses the
     * unit's interval from AdMixer, or Constants.defaultTimeout while adInfo is still null.
     */
    private long getRollingInterval() {
        if (this.testReloadAdInterval > 0L) {
            return testReloadAdInterval * 1000L;
        }

        return (this.adInfo != null) ? AdMixer.getInstance().getReloadAdInterval(this.adInfo.getAdUnitId()) : Constants.defaultTimeout;
    }

    /**
     * Keeps at most one pending reload by cancelling any queued one first. A delay of 0 leaves the
     * timer off, so an interval of 0 turns rolling reloads off.
     */
    private void startReloadTimer(long delay) {
        stopReloadTimer();

        AdMixerLog.d("Reload Timer Delay : " + delay);

        if (delay == 0) {
            return;
        }

        Message msg = handler.obtainMessage(MSG_TYPE_ADVIEW_RELOAD);
        handler.sendMessageDelayed(msg, delay);
    }

    private void stopReloadTimer() {
        handler.removeMessages(MSG_TYPE_ADVIEW_RELOAD);
    }

    /**
     * Must be called before loadNativeAd, because preStartLoad refuses to load without a binder.
     */
    public void setViewBinder(NativeAdViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    @Override
    public void setAdViewListener(Object listener) {
        this.listener = (AdListener) listener;
    }

    public void loadNativeAd() {
        startLoad(true);
    }

    /**
     * Runs before a load. A missing binder, a zero layout id, or title, icon and main-view ids
     * that are all zero each fail through onAdLoadFailed. That only notifies the listener and
     * schedules no retry. Any one of the three view ids is enough to pass.
     */
    @Override
    protected boolean preStartLoad() {
        if (this.viewBinder == null) {
            String msg = "NativeAdViewBinder not set.";
            AdMixerLog.e(msg);
            onAdLoadFailed(-2147483647, msg);
            return false;
        }

        if (this.viewBinder.getLayoutId() == 0) {
            String msg = "NativeAdViewBinder layout id not set.";
            AdMixerLog.e(msg);
            onAdLoadFailed(-2147483647, msg);
            return false;
        }

        if (this.viewBinder.getTitleId() == 0 && this.viewBinder.getIconImageId() == 0 && this.viewBinder.getMainViewId() == 0) {
            String msg = "NativeAdViewBinder (title or iconImage or mainView) is not set. (title or iconImage or mainView) is required";
            AdMixerLog.e(msg);
            onAdLoadFailed(-2147483647, msg);
            return false;
        }

        return true;
    }

    /**
     * The reload timer starts before the ad view exists. If the ad never reports back, the reload
     * message still fires and counts the attempt as failed.
     */
    @Override
    protected void createAdView() {
        AdMixerLog.d("[AdMixer] start nativeAd");

        //광고 Reload Timer 설정
        startReloadTimer(getRollingInterval());

        // A previous ad view, which stopLoad keeps when retry is off, is destroyed first.
        destroyNativeAd();
        nativeAd = new AXAdNativeView(baseActivity.getApplicationContext());

        // A failing put is swallowed, so that field is simply missing from what command 3
        // receives.
        final JSONObject data = new JSONObject();
        try {
            data.put("media_key", AdMixer.getInstance().getMediaKey());
            data.put("adunit_id", adInfo.getAdUnitId());
            data.put("width", AdMixer.getInstance().getWidth(adInfo.getAdUnitId()));
            data.put("height", AdMixer.getInstance().getHeight(adInfo.getAdUnitId()));
            data.put("nativeViewBinder", viewBinder);
        } catch (Exception ignore) {}

        LayoutParams nativeParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        nativeParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        this.addView(nativeAd, nativeParams);

        // The view is attached first, then command 1 hands it this view as listener-side sender
        // and command 3 hands it the activity and request data; keep this order.
        sendCommand(nativeAd, 1, this, null);
        sendCommand(nativeAd, 3, baseActivity, data);
    }

    /**
     * Handles a reload by treating an unfinished attempt as failed. onAdReceiveAdFailed then
     * either stops loading or schedules a retry. After that it restarts the load unless the app is
     * in the background. With no network it checks again after Constants.defaultTimeout instead.
     */
    @Override
    protected void processHandlerMessage(@NonNull Message msg) {
        switch (msg.what) {
            case MSG_TYPE_ADVIEW_RELOAD: {

                if (!isProcessFinished) {
                    AdMixerLog.d("Reload timeout(all tried)");
                    onAdReceiveAdFailed(-2147483644, "Reload failed");

                    //Exception Impression (에러로 인한 마지막 Impression)
                    sendImpressionLog(null);
                }

                // In the background the failure above is still reported, but no new load
                // is scheduled.
                if (AdIdPreferences.isAppInBackground(getContext())) {
                    return;
                }

                //광고 리로딩
                if (!NetworkUtils.isNetworkConnected(getContext())) {
                    //네트워크 연결이 없으면 나중에 다시 시도
                    startReloadTimer(Constants.defaultTimeout);
                } else {
                    AdMixerLog.d("Reloading..." + this);

                    stopLoad();
                    startLoad(isLoadOnly());
                }
                break;
            }
            // Arrives from stopLoad when it was called off the main thread, so the stop runs again
            // on the handler.
            case MSG_TYPE_DELAYED_STOP:
                stopLoad();
                break;
            default:
                super.processHandlerMessage(msg);
                break;
        }
    }

    /**
     * Translates string events from the ad view into impression and click logs, timer changes and
     * listener callbacks; unknown events are ignored.
     */
    @Override
    public void responseAXEvent(Object sender, @NonNull String event, Integer intParam, Object objParam) {
        AdMixerLog.d("[AdMixer] nativeAdView - " + ", Event : " + event + ", intParam : " + intParam + ", objParam : " + objParam);

        switch (event) {

            case "onDisplayedAd": {
                AdMixerLog.d("[AdMixer] nativeAd displayed");

                sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));

                // objParam must be a Boolean for this event; a null would throw on unboxing.
                boolean isVideoType = (boolean) objParam;

                // For a non-video ad without retry, loading ends but the view stays, because
                // stopLoad destroys it only when retry is on. With retry, the rolling interval
                // restarts from the display time. For video, the timer is cancelled so no reload
                // cuts into playback.
                if (!isVideoType) {
                    if (!adInfo.isRetry()) {
                        //nativeAd loading 종료
                        stopLoad();
                    } else {
                        //광고 노출 성공 후 Refresh Timer 재 설정
                        stopReloadTimer();
                        startReloadTimer(getRollingInterval());
                    }
                } else {
                    //reload timer 중지
                    stopReloadTimer();
                }

                if (listener != null) {
                    listener.onEventAd(this, AdEvent.DISPLAYED);
                }
                break;
            }

            case "onClickedAd": {
                AdMixerLog.d("[AdMixer] nativeAd clicked");

                sendClickLog();

                onAdClicked();
                break;
            }

            case "onFailedToReceiveAd": {
                // A null intParam would throw on unboxing. The ad view's code is only logged, and
                // the listener gets the fixed code below.
                int error = intParam;
                String errorMessage = (String) objParam;

                AdMixerLog.d("[AdMixer] nativeAd error : " + errorMessage + "(" + error + ")");

                // Clearing hasAd lets onResume start a new load.
                hasAd = false;
                onAdReceiveAdFailed(-2147483640, errorMessage);
                break;
            }

            case "onReceivedAd": {
                AdMixerLog.d("[AdMixer] received nativeAd");

                hasAd = true;
                onAdReceived();
                break;
            }

            default:
                break;
        }
    }

    @Override
    protected void onAdReceived() {
        super.onAdReceived();

        if (listener != null) {
            listener.onReceivedAd(this);
        }
    }

    /**
     * Only notifies the listener. preStartLoad failures reach it directly, and receive failures
     * reach it after their retry handling.
     */
    @Override
    protected void onAdLoadFailed(int error, String errorMessage) {
        if (listener != null) {
            listener.onFailedToReceiveAd(this, error, errorMessage);
        }
    }

    /**
     * With retry on, a failure schedules a reload after DEFAULT_ROLLING_INTERVAL. Without retry,
     * loading stops for good until the next startLoad.
     */
    @Override
    protected void onAdReceiveAdFailed(int error, String errorMessage) {
        super.onAdReceiveAdFailed(error, errorMessage);

        if (!adInfo.isRetry()) {
            stopLoad();
        } else {
            // 실패 시 7초 후 reload
            startReloadTimer(DEFAULT_ROLLING_INTERVAL);
        }

        onAdLoadFailed(error, errorMessage);
    }

    @Override
    protected void onAdClicked() {
        if (listener != null) {
            listener.onEventAd(this, AdEvent.CLICK);
        }
    }

    /**
     * Off the main thread it only posts MSG_TYPE_DELAYED_STOP and returns, so the stop happens
     * later. With retry on, the ad view is destroyed. With retry off, it is kept, so a displayed
     * ad stays on screen.
     */
    @Override
    protected void stopLoad() {

        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            handler.sendMessage(handler.obtainMessage(MSG_TYPE_DELAYED_STOP));
        } else {
            handler.removeMessages(MSG_TYPE_DELAYED_LOAD, this);

            if (nativeAd != null && adInfo.isRetry()) {
                AdMixerLog.d("[AdMixer] stop nativeAd");
                destroyNativeAd();
            }

            stopReloadTimer();
            super.stopLoad();
        }
    }

    /**
     * Restarts loading only while no ad has been received; hasAd is set by onReceivedAd and
     * cleared only by a receive failure.
     */
    public void onResume() {
        AdMixerLog.d("NativeAdView onResume");

        isPaused = false;

        if (!hasAd) {
            startLoad(isLoadOnly());
        }
    }

    /**
     * Stops loading while no ad is held; a received ad and its timers are left as they are.
     */
    public void onPause() {
        AdMixerLog.d("NativeAdView onPause");

        isPaused = true;

        if (!hasAd) {
            stopLoad();
        }
    }

    public void onDestroy() {
        AdMixerLog.d("NativeAdView onDestroy");

        stopLoad();
        // stopLoad keeps a shown ad when retry is off; it is destroyed here, on the main thread.
        handler.post(this::destroyNativeAd);
    }

    /**
     * Removes the ad view and sends it the destroy command; does nothing without one.
     */
    private void destroyNativeAd() {
        removeView(nativeAd);
        sendCommand(nativeAd, 4, null, null);
        nativeAd = null;
    }

    /**
     * Returns whatever command 6 of the current ad view yields, cast to JSONObject.
     */
    @Override
    protected JSONObject getData() {
        return (JSONObject) sendCommand(nativeAd, 6, null, null);
    }
}
