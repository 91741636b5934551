/*
 * Opens a URL in another app through an ACTION_VIEW intent. For URLs starting with http, the
 * browser packages listed in the shared static browserPackages are tried first, in list order. If
 * none of them is installed or the launch throws, the first activity the package manager resolves
 * for the intent is started instead. isPackageInstalled supports the first step by probing the
 * package manager.
 */
package com.mitetix.admixer.common.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.mitetix.admixer.common.AdMixerLog;

import java.util.ArrayList;
import java.util.List;

public abstract class UrlOpener {
    /**
     * Shared static list whose order sets preference: the first installed entry is used. It starts
     * empty, and an empty list means the resolver path is always used.
     */
    public static ArrayList<String> browserPackages = new ArrayList<>();

    /**
     * Returns true once an activity was started. It returns false when no activity resolved or any
     * exception occurred.
     */
    public static boolean openUrl(final Context context, String url) {
        AdMixerLog.d("Opening Url : " + url);
        if (!url.contains(":")) {
            url = "http://" + url;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // FLAG_ACTIVITY_NEW_TASK is needed when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            boolean isOpened = false;
            try {
                if (!browserPackages.isEmpty()) {
                    // Only URLs starting with http go to the preferred browsers; other schemes
                    // fall through to the resolver.
                    if (url.startsWith("http")) {
                        for (String packageName : browserPackages) {
                            // The loop keeps going after a launch, but isOpened stops any second
                            // launch.
                            if ((!isOpened) && (isPackageInstalled(context, packageName))) {
                                intent.setPackage(packageName);
                                AdMixerLog.d("Opening packageName :" + packageName);
                                context.startActivity(intent);
                                isOpened = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                AdMixerLog.w("Internal Landing Error");
                // On failure the intent is rebuilt without the package for the fallback lookup.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // Runs when no preferred browser opened the URL. The first match from
            // queryIntentActivities is targeted explicitly with setClassName.
            if (!isOpened) {
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
                if (!list.isEmpty()) {
                    intent.setClassName(
                            list.get(0).activityInfo.packageName,
                            list.get(0).activityInfo.name);
                    AdMixerLog.d("Opening packageName :" + list.get(0).activityInfo.packageName);
                    context.startActivity(intent);
                    isOpened = true;
                }
            }
            // False when no activity could handle the URL.
            return isOpened;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        boolean installed = false;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
