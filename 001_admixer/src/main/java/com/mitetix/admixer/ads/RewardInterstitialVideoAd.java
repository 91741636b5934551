/*
 * Wraps an InterstitialRewardVideoAdView as a reward video API. It acts as that view's AdListener
 * and relays each callback to the app's listener with itself as sender. startRewardVideoAd shows
 * the ad on arrival, while loadRewardVideoAd only loads it for a later showRewardVideoAd. Skips
 * and load failures stop the underlying load.
 */
package com.mitetix.admixer.ads;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;

import androidx.annotation.RequiresApi;

@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
@RequiresApi(api = android.os.Build.VERSION_CODES.LOLLIPOP)
public class RewardInterstitialVideoAd implements AdListener {

    private final InterstitialRewardVideoAdView interstitialView;
    private AdListener listener;
    /**
     * Set by loadRewardVideoAd; showRewardVideoAd works only in this mode.
     */
    public boolean isLoadOnly = false;
    /**
     * Set by onReceivedAd and cleared by showRewardVideoAd, so each received ad can be shown once.
     */
    public boolean hasInterstitial = false;

    public RewardInterstitialVideoAd(Context ctx) {
        interstitialView = new InterstitialRewardVideoAdView(ctx);
        interstitialView.setAdViewListener(this);
    }

    public void setAdInfo(AdInfo adInfo, Activity activity) {
        interstitialView.setAdInfo(adInfo, activity);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    //일반적인 로드
    public void startRewardVideoAd() {
        isLoadOnly = false;
        interstitialView.startLoad(isLoadOnly);
    }

    public void stopRewardVideoAd() {
        interstitialView.stopLoad();
    }

    public void loadRewardVideoAd() {
        isLoadOnly = true;
        interstitialView.startLoad(true);
    }

    public void showRewardVideoAd() {
        // Does nothing unless the ad was loaded in load-only mode and an ad has arrived since the
        // last show.
        if (!isLoadOnly) {
            return;
        }
        if (!hasInterstitial) {
            return;
        }
        hasInterstitial = false;
        interstitialView.showInterstitialVideoAd();
    }

    public void closeRewardVideoAd() {
        if (interstitialView != null) {
            interstitialView.closeInterstitialVideoAd();
        }
    }

    public void onDestroy(){
        stopRewardVideoAd();
    }

    @Override
    public void onReceivedAd(Object sender) {
        hasInterstitial = true;
        if (listener != null) {
            listener.onReceivedAd(this);
        }
    }

    @Override
    public void onFailedToReceiveAd(Object sender, int errorCode, String errorMessage) {
        // A failure stops the view's load before the app's listener hears of it.
        stopRewardVideoAd();
        if (listener != null) {
            listener.onFailedToReceiveAd(this, errorCode, errorMessage);
        }
    }

    @Override
    public void onEventAd(Object sender, AdEvent event) {
        // A skip stops the load before the event is relayed, whereas other events are only
        // relayed.
        if (AdEvent.SKIPPED.equals(event)) {
            stopRewardVideoAd();
        }

        if (listener != null) {
            listener.onEventAd(this, event);
        }
    }
}
