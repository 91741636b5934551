/*
 * Wraps an InterstitialVideoAdView and registers itself as its listener, so each callback is
 * passed on to the app's listener with this wrapper as the sender. startInterstitialVideoAd loads
 * with automatic showing, while loadInterstitialVideoAd waits for showInterstitialVideoAd.
 * Failures and skips stop loading before they are relayed.
 */
package com.mitetix.admixer.ads;

import android.annotation.TargetApi;
import android.content.Context;

import androidx.annotation.RequiresApi;

@TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
@RequiresApi(android.os.Build.VERSION_CODES.LOLLIPOP)
public class InterstitialVideoAd implements AdListener {
    private final InterstitialVideoAdView adView;
    private AdListener listener;
    /**
     * Set by the start and load calls; showInterstitialVideoAd works only after
     * loadInterstitialVideoAd.
     */
    public boolean isLoadOnly = false;
    public boolean hasInterstitial = false;

    public InterstitialVideoAd(Context context) {
        adView = new InterstitialVideoAdView(context);
        adView.setAdViewListener(this);
    }
    public void setAdInfo(AdInfo adInfo) {
        adView.setAdInfo(adInfo);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }
    public void startInterstitialVideoAd() {
        isLoadOnly = false;
        adView.startLoad(false);
    }
    public void stopInterstitialVideoAd() {
        adView.stopLoad();
    }

    public void loadInterstitialVideoAd() {
        isLoadOnly = true;
        adView.startLoad(true);
    }

    public void showInterstitialVideoAd() {
        // Needs load-only mode and a received ad. Clearing hasInterstitial allows one show per
        // received ad.
        if(!isLoadOnly) {
            return;
        }
        if(!hasInterstitial) {
            return;
        }
        hasInterstitial = false;
        adView.showInterstitialVideoAd();
    }

    public void closeInterstitialVideoAd() {
        if(adView != null) {
            adView.closeInterstitialVideoAd();
        }
    }
    public void onDestroy() {
        stopInterstitialVideoAd();
    }


    @Override
    public void onReceivedAd(Object sender) {
        hasInterstitial = true;
        if(listener != null) {
            listener.onReceivedAd(this);
        }
    }

    @Override
    public void onFailedToReceiveAd(Object sender, int errorCode, String errorMessage) {
        stopInterstitialVideoAd();
        if(listener != null) {
            listener.onFailedToReceiveAd(this, errorCode, errorMessage);
        }
    }

    @Override
    public void onEventAd(Object sender, AdEvent event) {
        if(AdEvent.SKIPPED.equals(event)) {
            stopInterstitialVideoAd();
        }
        if(listener != null) {
            listener.onEventAd(this, event);
        }
    }
}
