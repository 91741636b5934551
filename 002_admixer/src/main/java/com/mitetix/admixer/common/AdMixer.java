package com.mitetix.admixer.common;

import android.content.Context;
import android.text.TextUtils;

import com.mitetix.admixer.common.command.DelayedCommand;
import com.mitetix.admixer.common.command.HttpCommand;
import com.mitetix.admixer.common.core.AdResponse;
import com.mitetix.admixer.common.util.PreferenceUtils;
import com.mitetix.admixer.common.util.StringEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The SDK's entry point: the app registers its media key and ad units with init, and AdMixer
 * fetches their configuration from the media configuration server. Ad objects wait for it as
 * ServerConfigListeners, one per ad unit, and are told on the main thread after each attempt,
 * whether it succeeded or not.
 */
public class AdMixer {

    public interface ServerConfigListener {
        void onServerConfigReady();
    }

    /**
     * -1 while the app has not said whether its content is directed to children; sent as "coppa=".
     */
    private static int tagForChildDirectedTreatment = -1;
    /**
     * Created lazily by getInstance; init and all later calls act on this one instance.
     */
    private static AdMixer instance;

    private Context context;
    private String mediaKey;
    private final ArrayList<String> registeredAdUnits = new ArrayList<>();
    private final HashMap<String, AdUnit> adUnits = new HashMap<>();
    private final HashMap<String, ServerConfigListener> serverConfigListeners = new HashMap<>();
    private boolean configLoaded = false;
    private int sdkBg = 0;
    private int rtbCloseButtonDelay = 0;
    private int configTimeoutSeconds = 5;
    private HttpCommand configCommand;
    private DelayedCommand configTimeout;
    private DelayedCommand configReload;

    public static synchronized AdMixer getInstance() {
        if (instance == null) {
            instance = new AdMixer();
        }
        return instance;
    }

    public static void init(Context context, String mediaKey, ArrayList<String> adunits) {
        AdMixer adMixer = getInstance();
        // Only the application context is kept, since the singleton outlives any activity.
        adMixer.context = context.getApplicationContext();
        adMixer.mediaKey = mediaKey;
        adMixer.registeredAdUnits.clear();
        if (adunits != null) {
            adMixer.registeredAdUnits.addAll(adunits);
        }
        // Drops any earlier configuration and cancels an attempt in flight. Waiting listeners
        // stay, so they hear the next load.
        adMixer.clearConfig(false);
    }

    public static int getTagForChildDirectedTreatment() {
        return tagForChildDirectedTreatment;
    }

    /**
     * 1 when the app's content is directed to children, 0 when it is not, -1 to leave it unset.
     */
    public static void setTagForChildDirectedTreatment(int tag) {
        tagForChildDirectedTreatment = tag;
    }

    public String getMediaKey() {
        return mediaKey;
    }

    public boolean hasAdUnit(String adUnitId) {
        return registeredAdUnits.contains(adUnitId);
    }

    /**
     * Null until the configuration has been fetched, and for a unit that the server does not know.
     */
    public AdUnit getAdUnit(String adUnitId) {
        return adUnits.get(adUnitId);
    }

    public int checkInterstitial(String adUnitId) {
        AdUnit unit = getAdUnit(adUnitId);
        return unit != null ? unit.getInterstitial() : 0;
    }

    public int getWidth(String adUnitId) {
        AdUnit unit = getAdUnit(adUnitId);
        return unit != null ? unit.getWidth() : 0;
    }

    public int getHeight(String adUnitId) {
        AdUnit unit = getAdUnit(adUnitId);
        return unit != null ? unit.getHeight() : 0;
    }

    public String getVideoType(String adUnitId) {
        AdUnit unit = getAdUnit(adUnitId);
        return unit != null ? unit.getVideoType() : null;
    }

    public String getVideoPlacement(String adUnitId) {
        AdUnit unit = getAdUnit(adUnitId);
        return unit != null ? unit.getVideoPlacement() : null;
    }

    /**
     * The unit's reload interval in milliseconds (the configuration gives seconds); the default
     * timeout for a unit that is not configured.
     */
    public long getReloadAdInterval(String adUnitId) {
        AdUnit unit = getAdUnit(adUnitId);
        // For example, an interval of 30 gives 30000. A configured unit with interval 0, or none,
        // since optLong gives 0, yields 0 rather than the default.
        return unit != null ? unit.getInterval() * 1000 : Constants.defaultTimeout;
    }

    /**
     * How long an interstitial keeps its close button hidden, in milliseconds.
     */
    public int getRTBCloseButtonDelay() {
        return rtbCloseButtonDelay;
    }

    /**
     * 1 when ads may load while the app is in the background.
     */
    public int getSdkBg() {
        return sdkBg;
    }

    public void addServerConfigListener(String adUnitId, ServerConfigListener listener) {
        // One listener per unit; adding again for the same id replaces the earlier one.
        serverConfigListeners.put(adUnitId, listener);
    }

    public boolean hasServerConfigListener(String adUnitId) {
        return serverConfigListeners.containsKey(adUnitId);
    }

    public void removeServerConfigListener(String adUnitId) {
        serverConfigListeners.remove(adUnitId);
    }

    /**
     * Fetches the configuration unless it is loaded or on its way; a loaded one is reported at
     * once. A fetch that has not answered within timeoutSeconds counts as a failed attempt.
     */
    public void loadConfig(int timeoutSeconds) {
        // Remembered even when no fetch starts, so reloadConfig uses the latest value.
        configTimeoutSeconds = timeoutSeconds;
        if (configLoaded) {
            // A zero-delay command, so listeners are told on a later main-thread pass and never
            // inside this call.
            new DelayedCommand(0, command -> notifyServerConfigListeners()).execute();
            return;
        }
        // A fetch in flight is left alone, and its result reaches every listener. Before init,
        // nothing is fetched and no listener is told.
        if (configCommand != null || context == null) {
            return;
        }

        StringBuilder url = new StringBuilder(Constants.mediaConfUrl)
                .append("?media_key=").append(StringEncoder.urlEncode(mediaKey))
                .append("&adunit_ids=").append(StringEncoder.urlEncode(TextUtils.join(",", registeredAdUnits)));

        configCommand = new HttpCommand(context, command -> {
            // Only the current attempt's reply counts.
            if (command != configCommand) {
                return;
            }
            // Cancels the timeout first, so listeners hear once per attempt and not again from the
            // timer.
            finishConfigAttempt();
            AdResponse response = (AdResponse) command.getData();
            // Success needs error code 0 and a body. Otherwise the failure is logged, configLoaded
            // stays false, and listeners are still told.
            if (response.getErrorCode() == 0 && response.getBody() != null) {
                applyConfig(response.getBody());
            } else {
                AdMixerLog.e("Failed to load server config : " + response.getErrorCode() + " " + response.getErrorMessage());
            }
            notifyServerConfigListeners();
        });
        configCommand.setUrl(url.toString());
        configCommand.execute();

        // Runs alongside the request, and whichever ends first cancels the other through
        // finishConfigAttempt. For example, 5 seconds gives 5000 ms.
        configTimeout = new DelayedCommand(timeoutSeconds * 1000L, command -> {
            AdMixerLog.e("Server config timeout");
            finishConfigAttempt();
            notifyServerConfigListeners();
        });
        configTimeout.execute();
    }

    /**
     * Fetches the configuration again after the default timeout, so that a server that cannot
     * answer, or does not know a unit, is not asked over and over.
     */
    public void reloadConfig() {
        // At most one reload waits; calls made meanwhile do nothing.
        if (configReload != null) {
            return;
        }
        configReload = new DelayedCommand(Constants.defaultTimeout, command -> {
            // Cleared first, so a reload asked for during this one can be scheduled.
            configReload = null;
            clearConfig(false);
            loadConfig(configTimeoutSeconds);
        });
        configReload.execute();
    }

    /**
     * Forgets the fetched configuration, so the next loadConfig fetches it again; with
     * removeListeners the waiting ad objects are dropped too.
     */
    public void clearConfig(boolean removeListeners) {
        // Cancels a fetch in flight, so neither its reply nor its timeout reports.
        finishConfigAttempt();
        configLoaded = false;
        adUnits.clear();
        if (removeListeners) {
            serverConfigListeners.clear();
        }
    }

    private void finishConfigAttempt() {
        if (configCommand != null) {
            configCommand.cancel();
            configCommand = null;
        }
        if (configTimeout != null) {
            configTimeout.cancel();
            configTimeout = null;
        }
    }

    private void applyConfig(JSONObject body) {
        sdkBg = body.optInt("sdk_bg", 0);
        // The server gives seconds, stored here as milliseconds; for example, 3 gives 3000.
        rtbCloseButtonDelay = body.optInt("rtb_close_delay", 0) * 1000;
        PreferenceUtils.setIntValue(context, "monitoring_type", body.optInt("monitoring_type", 0));
        PreferenceUtils.setStrValue(context, "monitoring_url", body.optString("monitoring_url"));

        // Units missing from the reply are dropped; of two entries with the same id, the later
        // wins.
        adUnits.clear();
        JSONArray units = body.optJSONArray("adunits");
        for (int i = 0; units != null && i < units.length(); i++) {
            JSONObject unit = units.optJSONObject(i);
            // Array entries that are not objects are skipped.
            if (unit == null) {
                continue;
            }
            AdUnit adUnit = new AdUnit.AdUnitBuilder(unit.optString("adunit_id"), unit.optString("adformat"))
                    .setSize(unit.optString("size"))
                    .setWidth(unit.optInt("width"))
                    .setHeight(unit.optInt("height"))
                    .setInterstitial(unit.optInt("interstitial"))
                    .setInterval(unit.optLong("interval"))
                    .setVideoType(unit.optString("video_type"))
                    .setVideoPlacement(unit.optString("video_placement"))
                    .build();
            adUnits.put(adUnit.getAdUnitId(), adUnit);
        }
        // Set even when "adunits" is missing, so such a reply counts as loaded with no units.
        configLoaded = true;
    }

    private void notifyServerConfigListeners() {
        // Iterates a copy, so a listener may add or remove listeners while being told.
        for (ServerConfigListener listener : new ArrayList<>(serverConfigListeners.values())) {
            listener.onServerConfigReady();
        }
    }
}
