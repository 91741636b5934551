/*
 * Classifies the current connection as WIFI, a mobile generation from 2G to 5G, or a fallback
 * marker, and checks whether a Wi-Fi or cellular link is up. Both public methods branch on API
 * level: below Q they read NetworkInfo, and from Q on the active network's NetworkCapabilities.
 * Mobile links go through getMobileNetworkGeneration, which needs READ_PHONE_STATE to map the
 * radio type.
 */
package com.mitetix.admixer.common.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import com.mitetix.admixer.common.AdMixerLog;

public abstract class NetworkUtils
{
    /**
     * Returns "3G" both when READ_PHONE_STATE is not granted and for any radio type not listed, so
     * the result alone cannot show whether the permission was there.
     */
    private static String getMobileNetworkGeneration(Context context, TelephonyManager telephonyManager)
    {
        String networkType = "3G";
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
        {
            switch (telephonyManager.getDataNetworkType())
            {
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    networkType = "2G";
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    networkType = "3G";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    networkType = "4G";
                    break;
                case TelephonyManager.NETWORK_TYPE_NR:
                    networkType = "5G";
                    break;
                default:
                    networkType = "3G";
                    break;
            }
        }
        return networkType;
    }


    /**
     * Returns "-" when there is no ConnectivityManager or no active network, when the link is
     * neither Wi-Fi nor mobile, or, below Q, when it is neither connected nor connecting. Any
     * exception in the block gives "permission", with a log that names ACCESS_NETWORK_STATE.
     */
    public static String getNetworkType(Context context)
    {
        String networkType = "-";

        try
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (cm == null)
            {
                return networkType;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
            {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                if (activeNetwork == null)
                    return networkType;

                if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI &&
                        activeNetwork.isConnectedOrConnecting())
                {
                    networkType = "WIFI";
                }
                else if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE &&
                         activeNetwork.isConnectedOrConnecting())
                {
                    networkType = getMobileNetworkGeneration(context, telephonyManager);
                }
            }
            else
            {
                NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (networkCapabilities == null)
                    return networkType;

                // Wi-Fi is tested before cellular, so a network reporting both transports is
                // labeled WIFI.
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                {
                    networkType = "WIFI";
                }
                else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                {
                    networkType = getMobileNetworkGeneration(context, telephonyManager);
                }
            }
        }
        catch (Exception e)
        {
            networkType = "permission";
            AdMixerLog.e("Need android.permission.ACCESS_NETWORK_STATE Permission");
        }

        return networkType;
    }


    /**
     * The getSystemService call is outside any try here; a failure in reading the active network
     * is logged, then read as not connected because the value stays null.
     */
    public static boolean isNetworkConnected(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null)
        {
            AdMixerLog.e("ConnectivityManager Not Provided");

            return false;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q)
        {
            NetworkInfo activeNetwork = null;
            try
            {
                activeNetwork = cm.getActiveNetworkInfo();
            }
            catch (Exception e)
            {
                AdMixerLog.e("Need android.permission.ACCESS_NETWORK_STATE Permission");
            }

            // isConnected is stricter than the isConnectedOrConnecting used by getNetworkType, so
            // a link that is still connecting counts as down here.
            return ( activeNetwork != null && activeNetwork.isConnected() );
        }
        else
        {
            NetworkCapabilities nc = null;
            try
            {
                nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
            }
            catch (Exception e)
            {
                AdMixerLog.e("Need android.permission.ACCESS_NETWORK_STATE Permission");
            }

            // From Q only Wi-Fi and cellular transports count; a network with neither, such as
            // Ethernet, gives false.
            return (nc != null &&
                    (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                     nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)));
        }
    }

}
