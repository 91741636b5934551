package com.mitetix.admixer.example;

import android.app.Activity;
import android.os.Bundle;

import com.mitetix.admixer.ads.AdEvent;
import com.mitetix.admixer.ads.AdInfo;
import com.mitetix.admixer.ads.AdListener;
import com.mitetix.admixer.ads.AdView;
import com.mitetix.admixer.common.AdMixer;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * What an app does to show a banner: it registers its media key and ad unit with AdMixer, and
 * puts an AdView on screen, which loads when it is attached and visible. Each listener callback
 * is printed as it arrives.
 */
public class ExampleActivity extends Activity implements AdListener {

    /** The media key and banner unit of the stand-in ad server's data file. */
    public static final String MEDIA_KEY = "stub-media-key";
    public static final String BANNER_AD_UNIT = "banner";

    AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers the media key and ad unit before the AdView is set up: an ad unit that was not
        // registered here fails before any request is made, as BaseAdViewTest shows.
        AdMixer.init(this, MEDIA_KEY, new ArrayList<>(Arrays.asList(BANNER_AD_UNIT)));

        adView = new AdView(this);
        adView.setAdInfo(new AdInfo.Builder(BANNER_AD_UNIT).build(), this);
        adView.setAdViewListener(this);
        // Attaching the view is what starts loading, so the activity makes no explicit loadAd
        // call.
        setContentView(adView);
    }

    @Override
    protected void onDestroy() {
        // The AdView is torn down before the activity's own onDestroy runs.
        adView.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onReceivedAd(Object adObject) {
        System.out.println("[example] onReceivedAd");
    }

    @Override
    public void onFailedToReceiveAd(Object adObject, int errorCode, String errorReason) {
        System.out.println("[example] onFailedToReceiveAd " + errorCode + " " + errorReason);
    }

    @Override
    public void onEventAd(Object adObject, AdEvent event) {
        System.out.println("[example] onEventAd " + event);
    }
}
