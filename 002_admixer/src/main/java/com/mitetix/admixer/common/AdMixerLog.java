/*
 * Sends SDK log messages to android.util.Log under the tag AdMixerSDK:: plus the version name, but
 * only when the call's level passes the static logLevel threshold. Each level has a plain method
 * and one that takes a class tag; a non-empty class tag is appended after another ::, and a null
 * or empty one falls back to the plain tag. The threshold is one static field shared by every
 * caller, so changing it affects all later log calls in the process.
 */
package com.mitetix.admixer.common;

import android.text.TextUtils;
import android.util.Log;

/**
 * Log wrapper that filters output by log level.
 */
public class AdMixerLog {

    /**
     * The declaration order is the filter: a call prints when the current level's ordinal is at
     * most the call's own, e.g. with DEBUG (ordinal 2) d and i print but v (ordinal 1) does not.
     */
    public enum LogLevel {
        NONE,
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR,
        ASSERT
    }
    /**
     * Public and static, so it can be set directly as well as through setLogLevel; the default
     * WARN lets w, e and wtf through and drops v, d and i.
     */
    public static LogLevel logLevel = LogLevel.WARN;

    public static void setLogLevel(LogLevel level){
        logLevel = level;
    }

    public static LogLevel getLogLevel(){
        return logLevel;
    }

    public static void v( String message) {
        if (AdMixerLog.logLevel.ordinal() <= LogLevel.VERBOSE.ordinal()){
            Log.v( "AdMixerSDK::" + Constants.VERSION_NAME,message);
        }
    }
    /**
     * TextUtils.isEmpty treats null and the empty string alike, so both use the plain tag.
     */
    public static void v(String classTag, String message) {
        if (AdMixerLog.logLevel.ordinal() <= LogLevel.VERBOSE.ordinal()){
            if (TextUtils.isEmpty(classTag))
                Log.v("AdMixerSDK::" + Constants.VERSION_NAME, message);
            else
                Log.v("AdMixerSDK::" + Constants.VERSION_NAME +"::"+classTag, message);
        }
    }
    public static void d( String message) {
        if (AdMixerLog.logLevel.ordinal() <= LogLevel.DEBUG.ordinal()){
            Log.d( "AdMixerSDK::" + Constants.VERSION_NAME, message);
        }
    }
    public static void d(String classTag, String message) {
        if (AdMixerLog.logLevel.ordinal() <= LogLevel.DEBUG.ordinal()){
            if (TextUtils.isEmpty(classTag))
                Log.d("AdMixerSDK::" + Constants.VERSION_NAME, message);
            else
                Log.d("AdMixerSDK::" + Constants.VERSION_NAME +"::"+classTag, message);
        }
    }
    public static void i( String message) {
        if (AdMixerLog.logLevel.ordinal() <= LogLevel.INFO.ordinal()){

            Log.i("AdMixerSDK::" + Constants.VERSION_NAME, message);
        }
    }
    public static void i(String classTag, String message) {
        if (AdMixerLog.logLevel.ordinal() <= LogLevel.INFO.ordinal()){
            if (TextUtils.isEmpty(classTag))
                Log.i("AdMixerSDK::" + Constants.VERSION_NAME, message);
            else
                Log.i("AdMixerSDK::" + Constants.VERSION_NAME+"::"+classTag, message);
        }
    }
    public static void w(String message) {
        if (AdMixerLog.logLevel.ordinal() <= LogLevel.WARN.ordinal()){
            Log.w("AdMixerSDK::" + Constants.VERSION_NAME, message);
        }
    }
    public static void w(String classTag, String message) {
        if (AdMixerLog.logLevel.ordinal() <= LogLevel.WARN.ordinal()){
            if (TextUtils.isEmpty(classTag))
                Log.w("AdMixerSDK::" + Constants.VERSION_NAME, message);
            else
                Log.w("AdMixerSDK::" + Constants.VERSION_NAME+"::"+classTag, message);
        }
    }
    public static void e(String message) {
        if (AdMixerLog.logLevel.ordinal() <= LogLevel.ERROR.ordinal()){
            Log.e("AdMixerSDK::" + Constants.VERSION_NAME, message);
        }
    }
    public static void e( String classTag, String message) {
        if (AdMixerLog.logLevel.ordinal() <= LogLevel.ERROR.ordinal()){
            if (TextUtils.isEmpty(classTag))
                Log.e("AdMixerSDK::" + Constants.VERSION_NAME, message);
            else
                Log.e("AdMixerSDK::" + Constants.VERSION_NAME+"::"+classTag, message);
        }
    }
    /**
     * ASSERT is the last constant, so its ordinal is never below the current level's and wtf
     * prints at every setting.
     */
    public static void wtf(String message) {
        if (AdMixerLog.logLevel.ordinal() <= LogLevel.ASSERT.ordinal()){
            Log.wtf("AdMixerSDK::" + Constants.VERSION_NAME, message);
        }
    }

    public static void wtf( String classTag, String message) {
        if (AdMixerLog.logLevel.ordinal() <= LogLevel.ASSERT.ordinal()){
            if (TextUtils.isEmpty(classTag))
                Log.wtf("AdMixerSDK::" + Constants.VERSION_NAME, message);
            else
                Log.wtf("AdMixerSDK::" + Constants.VERSION_NAME+"::"+classTag, message);
        }

    }

}
