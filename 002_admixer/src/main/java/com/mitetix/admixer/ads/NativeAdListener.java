/*
 * Callbacks a native ad forwards to the app for load, failure, click and display, each with its
 * view.
 */
package com.mitetix.admixer.ads;

public interface NativeAdListener {
    void onNativeAdReceived(NativeAdView nativeAdView);
    void onNativeAdFailedToReceive(int code, String msg, NativeAdView nativeAdView);
    void onNativeAdClicked(NativeAdView nativeAdView);
    void onNativeAdShown(NativeAdView nativeAdView);
}
