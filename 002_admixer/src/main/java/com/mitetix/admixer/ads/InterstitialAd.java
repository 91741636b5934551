package com.mitetix.admixer.ads;

import android.app.Activity;
import android.content.Context;

/**
 * 전면 광고 class
 */
public class InterstitialAd implements AdListener {
    private AdListener listener = null;
    private final InterstitialAdView adView;

    public boolean isLoadOnly = false;
    public boolean hasInterstitial = false;

    public InterstitialAd(Context context) {
        adView = new InterstitialAdView(context);
        adView.setAdViewListener(this);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * 전면 광고를 로드한다. (즉시 노출됨)
     */
    public void startInterstitial() {
        isLoadOnly = false;
        adView.startLoad(isLoadOnly);
    }

    /**
     * 전면 광고를 중단한다.
     */
    public void stopInterstitial() {
        adView.stopLoad();
    }

    /**
     * 전면 광고를 load_only 상태로 로드한다.
     */
    public void loadInterstitial() {
        isLoadOnly = true;
        adView.startLoad(isLoadOnly);
    }

    /**
     * 전면 광고를 노출 한다.
     * startInterstitial() 최초 호출 시 load_only 가 아닌 경우(isLoadOnly=false), 이 함수는 불필요함.
     */
    public void showInterstitial() {
        // Showing applies only to load-only mode; in immediate mode the ad is displayed when it
        // arrives.
        if (!isLoadOnly)
            return;

        if (!hasInterstitial)
            return;

        // The flag is cleared before showing, so a second call cannot show the same ad twice.
        hasInterstitial = false;

        adView.showAd();
    }

    /**
     * 전면 광고를 닫는다.
     */
    public void closeInterstitial() {
        if (adView != null) {
            adView.close();
        }
    }

    public void onDestroy() {
        stopInterstitial();
    }

    public void setAdInfo(AdInfo info, Activity activity) {
        adView.setAdInfo(info, activity);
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
    public void onFailedToReceiveAd(Object ref, int errorCode, String errorMessage) {
        // Loading is stopped before the app is notified, so a failed request leaves nothing
        // running.
        stopInterstitial();

        if (listener != null) {
            listener.onFailedToReceiveAd(this, errorCode, errorMessage);
        }
    }

    @Override
    public void onEventAd(Object ref, AdEvent eventCode) {
        // Close 이벤트가 왔을 때, Interstitial을 중단한다.
        if (AdEvent.CLOSE.equals(eventCode)) {
            stopInterstitial();
        }

        if (listener != null) {
            listener.onEventAd(this, eventCode);
        }
    }
}
