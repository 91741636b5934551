/*
 * Shows a video ad in the same way as the native view, but builds an AXAdVideo on the activity and
 * also sends the unit's video type and placement. Once the video is displayed, loading always
 * stops, whatever the retry setting. Completion, skip and close clear hasAd, so the next onResume
 * loads a new ad. While hasAd is true, onPause sends command 7 to the video view instead of
 * stopping the load.
 */
package com.mitetix.admixer.ads;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.Constants;
import com.mitetix.admixer.common.core.AXAdVideo;
import com.mitetix.admixer.common.util.AdIdPreferences;
import com.mitetix.admixer.common.util.NetworkUtils;

import org.json.JSONObject;

/**
 * [AdMixer]
 * Video Ad 용으로
 */

public class VideoAdView extends BaseAdView {
    private AdListener listener;
    private View videoAd;
    /**
     * True from onReceivedAd until a failure, completion, skip or close; onResume and onPause
     * branch on it.
     */
    private boolean hasAd;

    public VideoAdView(@NonNull Context context) {
        super(context);
        AdMixerLog.d("VideoAdView created : " + this.getClass().getSimpleName());
        this.adFormat = "video";
        this.isInterstitial = 0;
    }

    /**
     * Keeps at most one pending reload; a delay of 0 leaves the timer off.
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
     * [AdMixer]
     * from overriding method
     */
    @Override
    public void setAdViewListener(Object listener){
         this.listener = (AdListener) listener;
    }

    /**
     * Passes true to startLoad, while reloads and onResume pass isLoadOnly().
     */
    public void loadAd() {
        startLoad(true);
    }

    /**
     * [AdMixer]
     * from overriding method
     * 즉, SDK가 준비되었다면 SDK에서 기능을 수행할 Ad 생성하는 부분
     */
    @Override
    protected void createAdView() {
        AdMixerLog.d("[AdMixer] start videoAd");
        /***** adView 생성 *****/
        //SDK 구동 부분인 AdView 생성
        // The previous video view is stopped and removed first, so reloads do not stack them.
        sendCommand(videoAd, 4, null, null);
        removeView(videoAd);
        // Built on the activity itself, unlike the native view, which uses the application
        // context.
        videoAd = new AXAdVideo(baseActivity);

        final JSONObject data = new JSONObject();
        try {
            data.put("media_key", AdMixer.getInstance().getMediaKey());
            data.put("adunit_id", adInfo.getAdUnitId());
            data.put("width", AdMixer.getInstance().getWidth(adInfo.getAdUnitId()));
            data.put("height", AdMixer.getInstance().getHeight(adInfo.getAdUnitId()));
            // Always 0 here, because the constructor sets it.
            data.put("isInterstitial", isInterstitial);
            data.put("videoType", AdMixer.getInstance().getVideoType(adInfo.getAdUnitId()));
            data.put("videoPlacement", AdMixer.getInstance().getVideoPlacement(adInfo.getAdUnitId()));
        } catch (Exception ignore) {}

        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        this.addView(videoAd, layoutParams);

        sendCommand(videoAd, 1, this, null);
        sendCommand(videoAd, 3, baseActivity, data);
    }

    /**
     * [AdMixer]
     * from overriding method
     * 리로딩 타이머 설정
     */
    @Override
    protected void processHandlerMessage(@NonNull Message msg) {
        // Unlike the native view, it has no MSG_TYPE_DELAYED_STOP case, so that message goes to
        // the base handler.
        switch (msg.what) {
            case MSG_TYPE_ADVIEW_RELOAD: {

                if (!isProcessFinished) {
                    AdMixerLog.d("Reload timeout(all tried)");
                    onAdReceiveAdFailed(-2147483644, "Reload failed");

                    //Exception Impression (에러로 인한 마지막 Impression)
                    sendImpressionLog(null);
                }

                // In the background the failure is still reported, but no new load or timer is
                // scheduled.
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
            default:
                super.processHandlerMessage(msg);
                break;
        }
    }

    /**
     * [AdMixer]
     * from overriding method
     * [Event]
     * onDisplayedAd : 광고 보여질 때
     * onClickedAd : 광고 클릭 시
     * onFailedToReceiveAd : 광고 실패 시
     * onReceivedAd : 광고 수신 시
     * onClosedAd : 광고 닫기 버튼 클릭 시
     * onCompletion : 광고 보여진 후 영상이 끝난 경우
     * onSkipped : 광고 보여진 후 skip 버튼을 클릭한 경우
     */
    @Override
    public void responseAXEvent(Object sender, @NonNull String event, Integer intParam, Object objParam) {
        AdMixerLog.d("[AdMixer] videoAdView - " + ", Event : " + event + ", intParam : " + intParam + ", objParam : " + objParam);

        switch (event) {
            case "onDisplayedAd": {
                AdMixerLog.d("[AdMixer] videoAd displayed");
                sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));
                // Stops regardless of retry, so no rolling reload fires while the video is on
                // screen.
                stopLoad();
                if (listener != null) {
                    listener.onEventAd(this, AdEvent.DISPLAYED);
                }
                break;
            }

            case "onClickedAd": {
                AdMixerLog.d("[AdMixer] videoAd clicked");

                sendClickLog();

                onAdClicked();
                break;
            }

            case "onFailedToReceiveAd": {
                // A null intParam would throw on unboxing; the listener gets the fixed code
                // instead.
                int error = intParam;
                String errorMessage = (String) objParam;

                hasAd = false;
                AdMixerLog.d("[AdMixer] videoAd error : " + errorMessage + "(" + error + ")");

                onAdReceiveAdFailed(-2147483640, errorMessage);
                break;
            }

            case "onReceivedAd": {
                AdMixerLog.d("[AdMixer] received videoAd");
                hasAd = true;
                onAdReceived();
                break;
            }
            case "onCompletion": {
                AdMixerLog.d("[AdMixer] videoAd completion");
                // The load is not restarted here; it happens on the next onResume because hasAd is
                // now false.
                hasAd = false;
                if (listener != null) {
                    listener.onEventAd(this, AdEvent.COMPLETION);
                }
                break;
            }
            case "onSkipped": {
                AdMixerLog.d("[AdMixer] videoAd skipped");
                hasAd = false;
                if (listener != null) {
                    listener.onEventAd(this, AdEvent.SKIPPED);
                }
                break;
            }
            case "onClosedAd": {
                AdMixerLog.d("[AdMixer] videoAd closed");
                hasAd = false;
                if (listener != null) {
                    listener.onEventAd(this, AdEvent.CLOSE);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * [AdMixer]
     * from overriding method
     * Ad 수신시 호출
     */
    @Override
    protected void onAdReceived() {
        super.onAdReceived();

        if (listener != null) {
            listener.onReceivedAd(this);
        }
    }

    /**
     * [AdMixer]
     * from overriding method
     * Ad 로드 실패시에는 여기서 예외처리
     */
    @Override
    protected void onAdLoadFailed(int error, String errorMessage) {
        if (listener != null) {
            listener.onFailedToReceiveAd(this, error, errorMessage);
        }
    }

    /**
     * With retry on, a failure schedules a reload after DEFAULT_ROLLING_INTERVAL; otherwise
     * loading stops.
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

    /**
     * [AdMixer]
     * from overriding method
     * 광고 클릭 시에만 callback 호출
     */
    @Override
    protected void onAdClicked() {
        if (listener != null) {
            listener.onEventAd(this, AdEvent.CLICK);
        }
    }

    /**
     * [AdMixer]
     * Activity가 return 되었을 때 동작
     */
    public void onResume() {
        AdMixerLog.d("VideoAdView onResume");

        isPaused = false;

        if (!hasAd) {
            startLoad(isLoadOnly());
        }
    }

    /**
     * [AdMixer]
     * Activity가 onPause되었을 때
     */
    public void onPause() {
        AdMixerLog.d("VideoAdView onPause");

        isPaused = true;

        // With an ad held, the video view gets command 7 and loading keeps its state. Without one,
        // loading stops.
        if (!hasAd) {
            stopLoad(); // 광고영상 미 재생 시 (랜딩 등 호출 시)
        } else {
            sendCommand(videoAd, 7, null, null);
        }
    }

    /**
     * [AdMixer]
     * Activity가 onDestroy되었을 때
     */
    public void onDestroy() {
        AdMixerLog.d("VideoAdView onDestroy");

        // Only stops loading.
        stopLoad();
    }

    /**
     * Returns whatever command 6 of the current video view yields, cast to JSONObject.
     */
    @Override
    protected JSONObject getData() {
        return (JSONObject) sendCommand(videoAd, 6, null, null);
    }
}
