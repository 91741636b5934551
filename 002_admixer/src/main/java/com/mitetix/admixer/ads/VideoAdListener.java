/*
 * Callbacks for a video ad's load result and failure, plus click, display, completion, skip and
 * close events, which carry no ad.
 */
package com.mitetix.admixer.ads;

public interface VideoAdListener {
    void onVideoAdReceived(final VideoAdView ad);
    void onVideoAdFailedToReceive(final int code, final String msg, final VideoAdView ad);
    void onVideoAdClicked();
    void onVideoAdShown();
    void onVideoAdCompletion();
    void onVideoAdSkipped();
    void onVideoAdClosed();
}
