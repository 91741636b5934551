/*
 * Callbacks an ad view fires on load, load failure, click and display.
 */
package com.mitetix.admixer.ads;

public interface AdViewListener {
    void onReceivedAd(AdView adView);
    void onFailedToReceiveAd(int code, String msg, AdView adView);
    void onClickedAd(AdView adView);
    void onShownAd(AdView adView);
}
