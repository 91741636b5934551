package com.mitetix.admixer.common.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.mitetix.admixer.common.AdMixerLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 광고 랜딩 처리를 위한 모듈
 * 랜딩 URL을 등록된 패키지의 앱 또는 이를 처리할 수 있는 Activity로 열어주는 기능을 제공한다.
 */
public class UrlLauncher {

    /**
     * URL을 우선적으로 열어볼 패키지명 목록
     */
    public static ArrayList<String> packageNames = new ArrayList<>();

    /**
     * URL을 등록된 패키지의 앱으로 열고, 열지 못한 경우 처리 가능한 첫 번째 Activity로 연다.
     * @param context Context
     * @param urlString URL String
     * @return boolean
     */
    public static boolean openUrl(Context context, String urlString) {

        AdMixerLog.d("Opening Url : "+ urlString);

        if ( !urlString.contains(":") ) {
            urlString = "http://"+ urlString;
        }

        Intent intent;
        boolean isOpen;
        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
            // NEW_TASK is needed because the context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            isOpen = false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        try {
            // Preferred packages are tried only for http and https URLs; other schemes go straight
            // to the general lookup.
            if(!packageNames.isEmpty() && urlString.startsWith("http")){
                for(String packageName : packageNames){
                    // Only the first installed package in list order is used; isOpen keeps later
                    // entries from launching a second time.
                    if(!isOpen && (isPackageInstalled(context, packageName))){
                        intent.setPackage(packageName);
                        AdMixerLog.d("Opening packageName :"+ packageName);
                        context.startActivity(intent);

                        isOpen = true;
                    }
                }
            }
        } catch (Exception e) {
            // A failed targeted launch falls back to a fresh intent so the package set by
            // setPackage does not limit the lookup below.
            try {
                AdMixerLog.w("Internal Landing Error");
                // 패키지 지정 없이 새 Intent로 다시 시도한다.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            } catch (Exception e2) {
                e2.printStackTrace();
                return false;
            }
        }

        if(isOpen) {
            return true;
        }

        try {
            PackageManager pm = context.getPackageManager();
            // Flag 0 returns every matching activity; the first result is taken with no chooser
            // shown.
            List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
            if (!activityList.isEmpty()) {
                intent.setClassName(activityList.get(0).activityInfo.packageName, activityList.get(0).activityInfo.name);
                AdMixerLog.d("Opening packageName :"+ activityList.get(0).activityInfo.packageName);
                context.startActivity(intent);
            }
            // Returns false when no activity matched and nothing was started.
            return !activityList.isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A package counts as installed when getPackageInfo finds it; only NameNotFoundException is
     * caught.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
