/*
 * Gathers device and app details for ad requests and decides whether the app counts as in the
 * background. The advertising id and tracking flag are written and read through static accessors
 * synchronized on the class, so a value set on one thread is seen by later callers on others. The
 * carrier and package helpers return URL-encoded text through StringEncoder, ready to place in a
 * query string.
 */
package com.mitetix.admixer.common.util;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.AdMixerLog;

import java.util.List;

/**
 * Static helpers for device details and foreground checks, plus the advertising id and the
 * limit-ad-tracking flag shared across the whole process.
 */
public abstract class AdIdPreferences
{
    /**
     * Null until setAdvertisingId runs.
     */
    public static String advertisingId;
    public static boolean limitAdTracking  = false;


    // device component values
    //-----------------------------------------
    public static String getDeviceModel()
    {
        // Spaces become underscores, e.g. a model "A B" is returned as "A_B".
        return Build.MODEL.replace(" ", "_");
    }

    public static String getOsVersion()
    {
        return Build.VERSION.RELEASE;
    }


    public synchronized static void setAdvertisingId(String adId)
    {
        advertisingId = adId;
    }
    public synchronized static String getAdvertisingId()
    {
        return advertisingId;
    }

    public synchronized static void setLimitAdTrackingEnabled(boolean limitAdTrackingEnabled)
    {
        limitAdTracking = limitAdTrackingEnabled;
    }
    public synchronized static boolean isLimitAdTrackingEnabled()
    {
        return limitAdTracking;
    }


    /**
     * Returns "" for a null context or a null operator name, since urlEncode also maps empty input
     * to "".
     */
    public static String getCarrierName(Context context)
    {
        if (context == null)    return "";

        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrierName = manager.getNetworkOperatorName();

        if (carrierName == null)
        {
            carrierName = "";
        }

        return StringEncoder.urlEncode(carrierName);
    }


    /**
     * Uses the application context's package name; a null name becomes "", and any other name is
     * URL-encoded.
     */
    public static String getEncodedPackageName(Context context)
    {
        // context가 null이 들어오면 Exception발생
        String packageName = context.getApplicationContext().getPackageName();
        if (packageName == null)
        {
            packageName = "";
        }
        return StringEncoder.urlEncode(packageName);
    }


    /**
     * Returns false at once when AdMixer's getSdkBg() is 1. Otherwise it starts from background,
     * clears that only when a foreground process is found or the process check cannot run, and
     * then lets a locked screen force background again. A null context skips all checks and
     * reports background.
     */
    public static boolean isAppInBackground(Context context)
    {
        if(AdMixer.getInstance().getSdkBg() == 1)
            return false;

        boolean isInBackground = true;

        if (context != null)
        {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            // Above KITKAT_WATCH the running process list is scanned; a null list, and older API
            // levels, are treated as foreground.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH)
            {
                List<ActivityManager.RunningAppProcessInfo> runningProcesses = activityManager.getRunningAppProcesses();

                if (runningProcesses != null)
                {
                    String packageName = context.getPackageName();

                    for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses)
                    {
                        // Only a process whose name equals the package name counts, and its
                        // importance must be exactly IMPORTANCE_FOREGROUND; any lower importance
                        // leaves the result as background.
                        if (processInfo.processName.equals(packageName) &&
                                processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
                        {
                            isInBackground = false;
                        }
                    }
                }
                else
                {
                    isInBackground = false;
                }
            }
            else
            {
                isInBackground = false;
            }


            // Runs after the process check so a locked screen wins even when the process is in the
            // foreground.
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            boolean isKeyguardUp;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
                isKeyguardUp = km.isKeyguardLocked();
            }
            else
            {
                isKeyguardUp = km.inKeyguardRestrictedInputMode();
            }
            if (isKeyguardUp)
            {
                // Screen is locked
                isInBackground = true;
            }
        }
        if(isInBackground)
            AdMixerLog.w("app is in background.");

        return isInBackground;
    }

}
