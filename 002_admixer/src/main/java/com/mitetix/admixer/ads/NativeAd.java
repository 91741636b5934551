/*
 * Wraps a NativeAdView built with the given view binder and registers itself as that view's
 * AdListener, so the view's load results and events come back to this object. Each generic
 * AdListener call is turned into the matching NativeAdListener call on this same object, which
 * then forwards it to the app's listener if one is set. Load and lifecycle calls (resume, pause,
 * destroy) and setAdInfo pass straight through to the wrapped view.
 */
package com.mitetix.admixer.ads;

import android.app.Activity;
import android.content.Context;

import com.mitetix.admixer.common.nativeads.NativeAdViewBinder;

public class NativeAd implements NativeAdListener, AdListener {
    private final NativeAdView adView;
    /**
     * Stays null until setNativeAdListener is called; any callback that arrives before then is
     * dropped by the null checks below.
     */
    private NativeAdListener listener;


    public NativeAd(Context context, NativeAdViewBinder viewBinder) {
        adView = new NativeAdView(context);
        adView.setViewBinder(viewBinder);
        // Registering this object routes the view's callbacks into onReceivedAd,
        // onFailedToReceiveAd and onEventAd below.
        adView.setAdViewListener(this);
    }

    public void setAdInfo(AdInfo adInfo, Activity activity) {
        adView.setAdInfo(adInfo, activity);
    }

    public void setNativeAdListener(NativeAdListener listener) {
        this.listener = listener;
    }



    public void loadNativeAd() {
        adView.startLoad(true);
    }



    public void onResume() {
        adView.onResume();
    }

    public void onPause() {
        adView.onPause();
    }

    public void onDestroy() {
        adView.onDestroy();
    }

    @Override
    public void onReceivedAd(Object adObject) {
        // The reported object is cast, so it must be a NativeAdView or a ClassCastException is
        // thrown; the same holds for the other two AdListener methods.
        onNativeAdReceived((NativeAdView) adObject);
    }

    @Override
    public void onFailedToReceiveAd(Object adObject, int errorCode, String errorReason) {
        onNativeAdFailedToReceive(errorCode, errorReason, (NativeAdView) adObject);
    }

    @Override
    public void onEventAd(Object adObject, AdEvent event) {
        // Only CLICK and DISPLAYED are forwarded; every other event value is ignored.
        if (event == AdEvent.CLICK) {
            onNativeAdClicked((NativeAdView) adObject);
        } else if (event == AdEvent.DISPLAYED) {
            onNativeAdShown((NativeAdView) adObject);
        }
    }

    @Override
    public void onNativeAdReceived(NativeAdView nativeAdView) {
        if (listener != null) {
            listener.onNativeAdReceived(nativeAdView);
        }
    }

    @Override
    public void onNativeAdFailedToReceive(int code, String msg, NativeAdView nativeAdView) {
        if (listener != null) {
            listener.onNativeAdFailedToReceive(code, msg, nativeAdView);
        }
    }

    @Override
    public void onNativeAdClicked(NativeAdView nativeAdView) {
        if (listener != null) {
            listener.onNativeAdClicked(nativeAdView);
        }
    }

    @Override
    public void onNativeAdShown(NativeAdView nativeAdView) {
        if (listener != null) {
            listener.onNativeAdShown(nativeAdView);
        }
    }
}
