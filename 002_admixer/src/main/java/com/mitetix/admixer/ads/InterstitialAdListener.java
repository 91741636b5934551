/*
 * Callbacks an interstitial ad fires when it loads, fails with a code and message, shows, closes,
 * or gets a left or right click; each call passes the ad itself.
 */
package com.mitetix.admixer.ads;

public interface InterstitialAdListener {
    void onInterstitialAdReceived(final InterstitialAd interstitialAd);
    void onInterstitialAdFailedToReceive(final int errorCode, final String errorMsg, final InterstitialAd interstitialAd);
    void onInterstitialAdClosed(final InterstitialAd interstitialAd);
    void onInterstitialAdShown(final InterstitialAd interstitialAd);
    void onLeftClicked(final InterstitialAd interstitialAd);
    void onRightClicked(final InterstitialAd interstitialAd);
}
