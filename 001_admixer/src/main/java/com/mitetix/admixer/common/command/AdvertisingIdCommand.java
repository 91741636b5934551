package com.mitetix.admixer.common.command;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.util.AdIdPreferences;

/**
 * Looks up the advertising id and the limit-ad-tracking flag off the main thread and stores them
 * where AdIdPreferences reads them. It always completes, on the main thread; where Google Play
 * services are absent no id is stored.
 */
public class AdvertisingIdCommand extends Command {

    private final Context context;

    public AdvertisingIdCommand(Context context, OnCommandCompletedListener listener) {
        super(listener);
        // Keeps only the application context, so the worker thread holds no Activity while the
        // lookup runs.
        this.context = context.getApplicationContext();
    }

    @Override
    public void execute() {
        new Thread(() -> {
            String adId = null;
            boolean limitAdTracking = false;
            try {
                AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                adId = info.getId();
                limitAdTracking = info.isLimitAdTrackingEnabled();
            } catch (Throwable e) {
                AdMixerLog.w("Advertising id not available : " + e);
            }
            // Runs on failure too, storing null and false.
            AdIdPreferences.setAdvertisingId(adId);
            AdIdPreferences.setLimitAdTrackingEnabled(limitAdTracking);
            notifyCompleted();
        }).start();
    }
}
