/*
 * Hosts an AXAdVideo inside the base load cycle. createAdView replaces any earlier child with a
 * new AXAdVideo and hands it this view and a JSON of unit settings through reflective sendCommand
 * calls. Events then arrive as string names in responseAXEvent and drive receipt, failure,
 * impression and click logs, each forwarded to the AdListener. After a failed receive with retry
 * enabled, a reload message on the shared handler stops and restarts loading after seven seconds.
 * The lifecycle methods stop, restart or leave the load alone depending on whether an ad has been
 * received.
 */
package com.mitetix.admixer.ads;

import android.content.Context;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;

import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.Constants;
import com.mitetix.admixer.common.core.AXAdVideo;
import com.mitetix.admixer.common.util.AdIdPreferences;
import com.mitetix.admixer.common.util.NetworkUtils;

import org.json.JSONObject;

public class VideoAdView extends BaseAdView {
    private AdListener listener;
    private View videoAdView;
    /**
     * True from onReceivedAd until a failure, skip, completion or close; decides whether onPause
     * and onResume touch the load cycle.
     */
    private boolean isAdReceived;

    public VideoAdView(Context context) {
        super(context);
        AdMixerLog.d("VideoAdView created : " + this.getClass().getSimpleName());
        // These values feed the logs and the interstitial check, so the server must mark this unit
        // 0 or loadAds fails.
        super.adFormat = "video";
        super.isInterstitial = 0;
    }

    //<editor-fold desc="Reload Timer">
    // 광고뷰 모든 Slot들을 다 돌고, Reload Retry Interval만큼 시간이 지난 후 광고를 Retry를 하기 위한 Timer
    private void startReloadTimer(long timeInMillisecond) {
        stopReloadTimer();
        AdMixerLog.d("Reload Timer Delay : " + timeInMillisecond);
        // A zero delay only cancels any pending reload.
        if (timeInMillisecond == 0)
            return;
        Message message = super.handler.obtainMessage(MSG_TYPE_ADVIEW_RELOAD);
        super.handler.sendMessageDelayed(message, timeInMillisecond);
    }

    private void stopReloadTimer() {
        super.handler.removeMessages(MSG_TYPE_ADVIEW_RELOAD);
    }
    //</editor-fold>

    /**
     * 광고 리스너 세팅
     */
    public void setAdViewListener(Object listener) {
        // A non-null object that is not an AdListener throws ClassCastException here.
        this.listener = (AdListener)listener;
    }

    public void loadAd() {
        // This entry point always passes true for loadOnly.
        startLoad(true);
    }

    //<editor-fold desc="BaseAdView func">
    @Override
    protected void createAdView() {
        AdMixerLog.d("[AdMixer] start videoAd");
        // A new AXAdVideo is created on every load; the previous one is stopped and removed first,
        // so reloads do not stack child views in this layout.
        sendCommand(videoAdView, 4, null, null);
        removeView(videoAdView);
        videoAdView = new AXAdVideo(mContext);
        JSONObject newData = new JSONObject();
        try {
            newData.put("media_key", AdMixer.getInstance().getMediaKey());
            newData.put("adunit_id", adInfo.getAdUnitId());
            newData.put("width", AdMixer.getInstance().getWidth(adInfo.getAdUnitId()));
            newData.put("height", AdMixer.getInstance().getHeight(adInfo.getAdUnitId()));
            newData.put("isInterstitial", isInterstitial);
            newData.put("videoType", AdMixer.getInstance().getVideoType(adInfo.getAdUnitId()));
            newData.put("videoPlacement", AdMixer.getInstance().getVideoPlacement(adInfo.getAdUnitId()));
        } catch (Exception e) {
            // A failed put is ignored, and the partly filled JSON is still passed to the child.
            ;
        }
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(CENTER_HORIZONTAL);
        // The new child is added to the layout before the two commands below are sent to it.
        this.addView(videoAdView, layoutParams);
        sendCommand(videoAdView, 1, this, null);
        sendCommand(videoAdView, 3, mContext, newData);
    }

    @Override
    protected void processHandlerMessage(@NonNull Message msg) {
        switch (msg.what) {
            case MSG_TYPE_ADVIEW_RELOAD:
                // A reload firing before any result counts as a failed receive, which also re-arms
                // the reload timer when retry is enabled.
                if (!isProcessFinished) {
                    AdMixerLog.d("Reload timeout(all tried)");
                    onAdReceiveAdFailed(-2147483644, "Reload failed");
                    sendImpressionLog(null);
                }
                // With tracking limited the reload ends here and no timer is re-armed.
                if (AdIdPreferences.isAdTrackingLimited(getContext())) {
                    return;
                }
                if (!NetworkUtils.isNetworkConnected(getContext())) {
                    // When offline, the current state is kept and the check repeats after
                    // Constants.RELOAD_INTERVAL.
                    startReloadTimer(Constants.RELOAD_INTERVAL);
                    return;
                }
                AdMixerLog.d("Reloading..." + this);
                // stopLoad clears isLoadedStart so the next startLoad is not ignored, and it
                // re-arms the 50 ms deferral.
                stopLoad();
                startLoad(isLoadOnly());
                break;
            default:
                super.processHandlerMessage(msg);
                break;
        }
    }
    //</editor-fold>

    //<editor-fold desc="HandlerEvent">
    // Handler Event 처리.
    //
    public void responseAXEvent(Object sender, @NonNull String event, Integer intParam, Object objParam) {
        AdMixerLog.d("[AdMixer] videoAdView - " + ", Event : " + event + ", intParam : " + intParam + ", objParam : " + objParam);
        // Event names not listed below are ignored.
        switch (event) {
            case "onReceivedAd": // 광고가 로딩 된 후 이벤트를 수신한 경우.
                AdMixerLog.d("[AdMixer] received videoAd");
                isAdReceived = true;
                onAdReceived();
                break;
            case "onFailedToReceiveAd":
                isAdReceived = false;
                AdMixerLog.d("[AdMixer] videoAd error : " + objParam + "(" + (int) intParam + ")");
                onAdReceiveAdFailed(-2147483640, (String) objParam);
                break;
            case "onDisplayedAd":
                AdMixerLog.d("[AdMixer] videoAd displayed");
                // The impression is logged with the unit, then stopLoad ends the timeout and the
                // unit registration once the ad is on screen.
                sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));
                stopLoad();

                if (listener != null) {
                    listener.onEventAd(this, AdEvent.DISPLAYED);
                }

                break;
            case "onClickedAd":
                AdMixerLog.d("[AdMixer] videoAd clicked");
                sendClickLog();
                onAdClicked();
                break;
            case "onSkipped":
                AdMixerLog.d("[AdMixer] videoAd skipped");
                isAdReceived = false;

                if (listener != null) {
                    listener.onEventAd(this, AdEvent.SKIPPED);
                }

                break;
            case "onCompletion":
                AdMixerLog.d("[AdMixer] videoAd completion");
                isAdReceived = false;

                if (listener != null) {
                    listener.onEventAd(this, AdEvent.COMPLETION);
                }

                break;
            case "onClosedAd":
                AdMixerLog.d("[AdMixer] videoAd closed");
                isAdReceived = false;

                if (listener != null) {
                    listener.onEventAd(this, AdEvent.CLOSE);
                }

                break;
        }
    }
    //</editor-fold>

    //<editor-fold desc="AdListener Event">
    @Override
    protected void onAdReceived() {
        super.onAdReceived();
        if (listener != null) {
            listener.onReceivedAd(this);
        }
    }

    @Override
    protected void onAdLoadFailed(int resultCode, String message) {
        if (listener != null) {
            listener.onFailedToReceiveAd(this, resultCode, message);
        }
    }

    @Override
    protected void onAdReceiveAdFailed(int resultCode, String message) {
        super.onAdReceiveAdFailed(resultCode, message);
        // Without retry the cycle stops; with retry a reload is scheduled. In both cases the
        // listener is told through onAdLoadFailed.
        if (!adInfo.isRetry()) {
            stopLoad();
        } else {
            // 광고뷰 Reload Timer 시작. 7000 = 7초
            startReloadTimer(DEFAULT_ROLLING_INTERVAL);
        }
        onAdLoadFailed(resultCode, message);
    }

    protected void onAdClicked() {
        if (listener != null) {
            listener.onEventAd(this, AdEvent.CLICK);
        }
    }

    //</editor-fold>

    //<editor-fold desc="Life Cycle">
    public void onResume() {
        AdMixerLog.d("VideoAdView onResume");
        isPaused = false;
        // A view that already holds an ad keeps it instead of loading a new one.
        if (!isAdReceived) {
            startLoad(isLoadOnly());
        }
    }

    public void onPause() {
        AdMixerLog.d("VideoAdView onPause");
        isPaused = true;
        if (!isAdReceived) {
            stopLoad();
        } else {
            // With an ad received, loading is left running and command 7 is sent to the child
            // instead.
            sendCommand(videoAdView, 7, null, null);
        }
    }

    public void onDestroy() {
        AdMixerLog.d("VideoAdView onDestroy");
        stopLoad();
    }
    //</editor-fold>

    //<editor-fold desc="Data">
    @Override
    protected JSONObject getData() {
        // Returns the child's command-6 result as JSON; null when there is no child or the
        // reflective call fails.
        return (JSONObject) sendCommand(videoAdView, 6, null, null);
    }
    //</editor-fold>
}
