package com.mitetix.admixer.common;

/**
 * Constants class contain system values what you need.
 */
public class Constants {

    /**
     * Part of every log tag, as "AdMixerSDK::" plus this value.
     */
    public static final String VERSION_NAME = "3.0.0";

    /**
     * The other URLs are built from baseUrl when the class loads, so changing baseUrl later does
     * not update them.
     */
    public static String baseUrl = "https://server.adsdk.example";            // main server address
    public static String mediaConfUrl = baseUrl + "/sdk/v3/media_conf";    // media configuration server address
    public static String logUrl = baseUrl + "/sdk/log";                    // log server address
    public static String gaUrl = "https://server.adsdk.example/sdk/ga";       // ga server address
    /**
     * The ad request URL adds port 10303 to the base host.
     */
    public static String adReqUrl = baseUrl + ":10303/sdk/ad_req";         // ad request server address

    public static final String ADFORMAT_BANNER = "banner";                  // banner ad format
    public static final String ADFORMAT_NATIVE = "native";                  // native ad format
    public static final String ADFORMAT_VIDEO = "video";                    // video ad format

    public static long defaultTimeout = 20 * 1000;                          // 20s
    public static int reloadInterval = 5 * 60 * 1000;                       // default reload interval 5min

    /**
     * Used when an ad unit's interstitial timeout is zero or less; a value of zero or less here
     * disables the interstitial load timer.
     */
    public static int defaultInterstitialTimeout = 20 * 1000;                // 20s

    public static String[] sdkPackages = new String[] {
        "com.mitetix.admixer.core",
        "com.admixer",
        "com.admixer.core"
    };
}
