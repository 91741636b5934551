package com.mitetix.admixer.ads;

import android.app.Activity;
import android.content.Context;

/**
 * 전면 동영상 광고 class
 */
public class InterstitialVideoAd implements AdListener {
    private AdListener listener = null;
    private final InterstitialVideoAdView adView;

    public boolean isLoadOnly = false;
    public boolean hasInterstitial = false;

    public InterstitialVideoAd(Context context) {
        adView = new InterstitialVideoAdView(context);
        adView.setAdViewListener(this);
    }

    public void setAdInfo(AdInfo adInfo, Activity activity) {
        adView.setAdInfo(adInfo, activity);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * 전면 동영상 광고를 로드한다. (즉시 노출됨)
     */
    public void startInterstitialVideoAd() {
        isLoadOnly = false;
        adView.startLoad(isLoadOnly);
    }

    /**
     * 노출 중단
     */
    public void stopInterstitialVideoAd() {
        adView.stopLoad();
    }

    /**
     * 'LoadOnly' 모드로 동작한다.
     * 광고를 노출 시키지 않고 로드만 한다.
     */
    public void loadInterstitialVideoAd() {
        isLoadOnly = true;
        adView.startLoad(isLoadOnly);
    }

    /**
     * 전면 동영상 광고를 노출 한다.
     * startInterstitialVideoAd() 최초 호출 시 load_only 가 아닌 경우(isLoadOnly=false), 이 함수는 불필요함.
     */
    public void showInterstitialVideoAd() {
        // Only load-only mode needs an explicit show; otherwise the video is shown as soon as it
        // loads.
        if (!isLoadOnly)
            return;

        if (!hasInterstitial)
            return;

        // The flag is reset before showAd, so each loaded video can be shown only once.
        hasInterstitial = false;

        adView.showAd();
    }

    /**
     * 전면 동영상 광고를 닫는다.
     */
    public void closeInterstitialVideoAd() {
        if (adView != null) {
            adView.closeAd();
        }
    }

    @Override
    public void onReceivedAd(Object ref) {
        // 광고 소재가 왔음을 체크하고, 노출 시키지 않은 경우를 대비함.
        hasInterstitial = true;

        if (listener != null) {
            listener.onReceivedAd(this);
        }
    }

    @Override
    public void onFailedToReceiveAd(Object ref, int errorCode, String errorReason) {
        // 광고 소재를 받지 못했거나, 문제가 발생한 경우.
        stopInterstitialVideoAd();

        if (listener != null) {
            listener.onFailedToReceiveAd(this, errorCode, errorReason);
        }
    }

    @Override
    public void onEventAd(Object ref, AdEvent eventCode) {
        // Skipped 이벤트가 왔을 때, 동영상 광고를 중단한다.
        if (AdEvent.SKIPPED.equals(eventCode)) {
            stopInterstitialVideoAd();
        }

        if (this.listener != null) {
            this.listener.onEventAd(this, eventCode);
        }
    }

    public void onDestroy() {
        stopInterstitialVideoAd();
    }
}
