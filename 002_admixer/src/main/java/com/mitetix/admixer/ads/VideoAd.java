/*
 * Wraps a VideoAdView, registers itself as the view's AdListener, and turns the view's generic
 * callbacks into VideoAdListener calls that it forwards to the app's listener when one is set.
 * Load results always carry this object's own wrapped view, whatever object the view reports.
 * Event callbacks for click, shown, completion, skipped and closed pass no argument, so a listener
 * shared by several video ads gets nothing telling it which ad fired. Load, pause, destroy and
 * setAdInfo calls go straight to the wrapped view.
 */
package com.mitetix.admixer.ads;

import android.app.Activity;
import android.content.Context;

public class VideoAd implements VideoAdListener, AdListener {
    private final VideoAdView adView;
    /**
     * Stays null until setVideoAdListener is called; until then every callback below is dropped.
     */
    private VideoAdListener listener;


    public VideoAd(Context context) {
        adView = new VideoAdView(context);
        adView.setAdViewListener(this);
    }

    public void setAdInfo(AdInfo adInfo, Activity activity) {
        adView.setAdInfo(adInfo, activity);
    }

    public void setVideoAdListener(VideoAdListener listener) {
        this.listener = listener;
    }



    public void loadVideoAd() {
        adView.startLoad(true);
    }


    public void onPause() {
        adView.onPause();
    }

    public void onDestroy() {
        adView.onDestroy();
    }

    @Override
    public void onReceivedAd(Object ref) {
        // The ref argument is ignored and the wrapped view is passed on instead, so the listener
        // always sees this object's view.
        onVideoAdReceived(adView);
    }

    @Override
    public void onFailedToReceiveAd(Object ref, int errorCode, String errorReason) {
        onVideoAdFailedToReceive(errorCode, errorReason, adView);
    }

    /**
     * The view reports to an AdListener; its events map onto the VideoAdListener calls below.
     */
    @Override
    public void onEventAd(Object ref, AdEvent eventCode) {
        // Event values not listed here match no case and are ignored; a null eventCode makes the
        // switch throw a NullPointerException.
        switch (eventCode) {
            case CLICK:
                onVideoAdClicked();
                break;
            case DISPLAYED:
                onVideoAdShown();
                break;
            case COMPLETION:
                onVideoAdCompletion();
                break;
            case SKIPPED:
                onVideoAdSkipped();
                break;
            case CLOSE:
                onVideoAdClosed();
                break;
        }
    }

    @Override
    public void onVideoAdReceived(VideoAdView ad) {
        if (listener != null) {
            listener.onVideoAdReceived(ad);
        }
    }

    @Override
    public void onVideoAdFailedToReceive(int code, String msg, VideoAdView ad) {
        if (listener != null) {
            listener.onVideoAdFailedToReceive(code, msg, ad);
        }
    }

    @Override
    public void onVideoAdClicked() {
        if (listener != null) {
            listener.onVideoAdClicked();
        }
    }

    @Override
    public void onVideoAdShown() {
        if (listener != null) {
            listener.onVideoAdShown();
        }
    }

    @Override
    public void onVideoAdCompletion() {
        if (listener != null) {
            listener.onVideoAdCompletion();
        }
    }

    @Override
    public void onVideoAdSkipped() {
        if (listener != null) {
            listener.onVideoAdSkipped();
        }
    }

    @Override
    public void onVideoAdClosed() {
        if (listener != null) {
            listener.onVideoAdClosed();
        }
    }
}
