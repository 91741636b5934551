/*
 * Base for ad views that runs one ad load at a time on the main thread. startLoad first defers
 * itself once through the handler. It then checks app, network and registration state and either
 * waits for the server config (onServerConfigReady) or calls loadAds directly. loadAds arms a load
 * timeout and fetches the advertising ID before handing off to the subclass's createAdView. The
 * subclass reports back through onAdReceived or onAdReceiveAdFailed, which share the
 * isProcessFinished flag with the timeout so a result arriving after the timeout is ignored.
 * stopLoad undoes the registration, timers and pending command, and impression and click logs go
 * out as fire-and-forget HTTP requests.
 */
package com.mitetix.admixer.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.AdUnit;
import com.mitetix.admixer.common.Constants;
import com.mitetix.admixer.common.command.AdvertisingIdCommand;
import com.mitetix.admixer.common.command.HttpCommand;
import com.mitetix.admixer.common.core.AdRequestUrl;
import com.mitetix.admixer.common.util.AdIdPreferences;
import com.mitetix.admixer.common.util.NetworkUtils;

import org.json.JSONObject;

abstract class BaseAdView extends RelativeLayout implements AdMixer.ServerConfigListener {

    /**
     * Both intervals are in milliseconds: 7 * 1000 = 7000 ms.
     */
    static final long DEFAULT_LOADING_TIMEOUT_INTERVAL = 7 * 1000;
    static final long DEFAULT_ROLLING_INTERVAL = 7 * 1000;

    /**
     * Handler message codes must stay distinct because processHandlerMessage switches on msg.what,
     * and subclasses handle their own codes before falling back to the base.
     */
    static final int MSG_TYPE_LOAD_TIMEOUT = 1;
    static final int MSG_TYPE_DELAYED_LOAD = 2;
    static final int MSG_TYPE_ADVIEW_RELOAD = 3;
    static final int MSG_TYPE_DELAYED_STOP = 4;
    static final int MSG_TYPE_INTERSTITIAL_TIMEOUT = 5;
    static final int MSG_TYPE_ROLLING = 6;

    private boolean loadOnly = false;
    protected String adFormat;
    protected AdInfo adInfo;
    /**
     * 1 marks a fullscreen view and 0 any other; checkInterstitial compares it with AdMixer's
     * per-unit type, and both log methods send it as the fullscreen field.
     */
    protected int isInterstitial = 0;
    protected Activity baseActivity;

    private boolean isLoadedStart;
    /**
     * Starts true so the first startLoad only posts a delayed message; processHandlerMessage
     * clears it before calling back in, and stopLoad sets it again.
     */
    private boolean isDelayedLoad = true;
    /**
     * Set by the load timeout, onAdReceived and onAdReceiveAdFailed; once true, later receive or
     * fail callbacks return early until loadAds clears it.
     */
    protected boolean isProcessFinished = false;
    private AdvertisingIdCommand adIdCommand;
    protected boolean isAttached = false;
    private boolean isConfigLoaded = false;
    protected boolean isPaused = false;

    public BaseAdView(Context context) {
        super(context);
    }

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void stopLoadAll() {
        isAttached = false;
        stopLoad();
    }

    /**
     * Returns true only when the view kind matches the unit: for example, an interstitial view (1)
     * for a unit whose type is 0 logs "... is not support interstitial" and reports a load
     * failure.
     */
    private boolean checkInterstitial() {
        int type = AdMixer.getInstance().checkInterstitial(adInfo.getAdUnitId());
        if (isInterstitial == type) {
            return true;
        }

        String supportString = type == 0 ? "not" : "only";
        String errorMessage = "This adUnit ID(" + adInfo.getAdUnitId() + ") is " + supportString + " support interstitial";
        AdMixerLog.e(errorMessage);
        onAdLoadFailed(-2147483646, errorMessage);

        return false;
    }

    /**
     * Must run before startLoad, since every load step reads adInfo; it also turns on hardware
     * acceleration for the activity window.
     */
    public void setAdInfo(AdInfo info, Activity activity) {
        this.adInfo = info;
        this.baseActivity = activity;
        this.baseActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    protected abstract void setAdViewListener(Object listener);

    /**
     * Reached through the listener that startLoad registers. Once isConfigLoaded is set, further
     * calls do nothing. When the unit has no config yet, it reports a failure and asks AdMixer to
     * reload config, leaving the listener registered.
     */
    @Override
    public void onServerConfigReady() {
        if (isConfigLoaded) {
            return;
        }

        AdUnit unit = AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId());
        if (unit == null) {
            String errorMessage = "Failed to load adUnit config or server config (adUnit ID : " + adInfo.getAdUnitId() + ")";
            onAdLoadFailed(-2147483641, errorMessage);

            AdMixer.getInstance().reloadConfig();
        } else {
            isConfigLoaded = true;
            loadAds();
        }
    }

    /**
     * Hook for subclasses to veto a start; returning false ends startLoad before any load state
     * changes, though loadOnly has already been recorded.
     */
    protected boolean preStartLoad() {
        return true;
    }

    protected final void startLoad(boolean isOnlyLoad) {
        this.setLoadOnly(isOnlyLoad);

        if (!preStartLoad()) {
            return;
        }

        // The first call is always bounced through the handler after 50 ms; the handler clears
        // isDelayedLoad and calls back in, now on the main thread.
        if (isDelayedLoad) {
            AdMixerLog.i("AdView Delayed Started");
            handler.sendMessageDelayed(handler.obtainMessage(MSG_TYPE_DELAYED_LOAD), 50);
            return;
        }

        // A call from any other thread is reposted so the rest of startLoad runs on the handler's
        // main looper.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            AdMixerLog.i("Delayed Load(Thread)");
            handler.sendMessageDelayed(handler.obtainMessage(MSG_TYPE_DELAYED_LOAD), 50);
            return;
        }

        // While the app is in the background, any running load is stopped instead of a new one
        // being started.
        if (AdIdPreferences.isAppInBackground(getContext())) {
            this.stopLoadAll();
            return;
        }

        if (isPaused) {
            AdMixerLog.i("AdView Paused");
            return;
        }

        // A load already in progress turns repeated calls into no-ops.
        if (isLoadedStart) {
            return;
        }


        if (!NetworkUtils.isNetworkConnected(getContext())) {
            AdMixerLog.e("Internet is Not Connected");
            onAdLoadFailed(-2147483647, "Internet is Not Connected");
            return;
        }

        if (adInfo == null) {
            AdMixerLog.e("AdInfo is not set.");
            onAdLoadFailed(-2147483647, "AdInfo is not set.");
            return;
        }

        if (AdMixer.getInstance().getMediaKey() == null) {
            String errorMessage = "MediaKey is not init. Please check the following code - AdMixer.init(Context context, String mediaKey, ArrayList<String> adunits)";
            AdMixerLog.d(errorMessage);
            onAdLoadFailed(-2147483647, errorMessage);
            return;
        }

        if (!AdMixer.getInstance().hasAdUnit(adInfo.getAdUnitId())) {
            String errorMessage = "AdUnit is not init. Please check the following code - AdMixer.init(Context context, String mediaKey, ArrayList<String> adunits)";
            AdMixerLog.e(errorMessage);
            onAdLoadFailed(-2147483647, errorMessage);
            return;
        }

        // Only one view per ad unit ID can be registered as config listener, so a second view with
        // the same unit fails here until the first calls stopLoad.
        if (AdMixer.getInstance().hasServerConfigListener(adInfo.getAdUnitId())) {
            String errorMessage = "Ad Object with adUnit ID(" + adInfo.getAdUnitId() + ") is already Exist";
            AdMixerLog.e(errorMessage);
            onAdLoadFailed(-2147483647, errorMessage);
            return;
        }

        // Marks the slot start; slotLoadingTime and retryCountInSlot are what subclass retry logic
        // measures against.
        isLoadedStart = true;
        isProcessFinished = false;
        slotLoadingTime = System.currentTimeMillis();
        retryCountInSlot = 0;

        AdMixer.getInstance().addServerConfigListener(adInfo.getAdUnitId(), this);

        // The reply to loadConfig arrives through onServerConfigReady; once this view has seen its
        // config, ads load at once.
        if (!isConfigLoaded) {
            AdMixer.getInstance().loadConfig(5);
        } else {
            loadAds();
        }

        AdMixerLog.i("AdView Started");
    }

    protected final void loadAds() {
        // checkInterstitial runs before the isLoadedStart check, so a type mismatch is reported
        // even when no load is active.
        if (!checkInterstitial()) {
            return;
        }

        isProcessFinished = false;
        if (!isLoadedStart) {
            return;
        }

        if (AdIdPreferences.isAppInBackground(getContext())) {
            stopLoadAll();
            return;
        }

        // The 7000 ms load timeout covers both the advertising-ID fetch and the subclass request;
        // onAdReceived, onAdReceiveAdFailed or stopLoad remove it.
        startLoadTimeoutTimer();

        adIdCommand = new AdvertisingIdCommand(baseActivity, (command) -> {
            // The identity check drops callbacks from a command that stopLoad cancelled or a later
            // loadAds replaced, so createAdView runs only for the current one.
            if (command == adIdCommand) {
                adIdCommand = null;
                createAdView();
            }
        });
        adIdCommand.execute();
    }

    protected abstract void createAdView();

    protected void startLoadTimeoutTimer() {
        // Removing first keeps at most one timeout message pending.
        stopLoadTimeoutTimer();

        Message msg = handler.obtainMessage(MSG_TYPE_LOAD_TIMEOUT);
        handler.sendMessageDelayed(msg, DEFAULT_LOADING_TIMEOUT_INTERVAL);
    }

    protected void stopLoadTimeoutTimer() {
        handler.removeMessages(MSG_TYPE_LOAD_TIMEOUT);
    }

    protected void processHandlerMessage(Message msg) {
        switch (msg.what) {
            case MSG_TYPE_LOAD_TIMEOUT:
                // Marking the process finished makes any later receive or fail callback for this
                // attempt return early.
                isProcessFinished = true;
                onAdLoadFailed(-2147483644, "Load Timeout");
                break;

            case MSG_TYPE_DELAYED_LOAD:
                isDelayedLoad = false;
                startLoad(isLoadOnly());
                break;
        }
    }

    // Invokes the target's sendCommand(int, Object, Object) by reflection
    protected final Object sendCommand(Object target, int command, Object objParam, Object objParam2) {
        Object res = null;

        try {
            if (target != null) {
                res = target.getClass().getMethod("sendCommand",
                        int.class, Object.class, Object.class).invoke(target, command, objParam, objParam2);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return res;
    }

    protected abstract void responseAXEvent(Object axObject, String event, Integer intParam, Object objParam);

    /**
     * Drops a deferred start; otherwise does nothing unless a load was started. Resets
     * isDelayedLoad so the next startLoad is deferred again.
     */
    protected void stopLoad() {
        handler.removeMessages(MSG_TYPE_DELAYED_LOAD);
        if (!isLoadedStart) {
            return;
        }

        isLoadedStart = false;
        isDelayedLoad = true;

        // Unregistering frees the ad unit ID so another view can pass startLoad's duplicate check.
        AdMixer.getInstance().removeServerConfigListener(adInfo.getAdUnitId());

        stopLoadTimeoutTimer();

        if (adIdCommand != null) {
            adIdCommand.cancel();
            adIdCommand = null;
        }

        AdMixerLog.i("AdView Stopped");

        // If the unit still has no config after stopping, AdMixer's config is cleared with false.
        AdUnit unit = AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId());
        if (unit == null) {
            AdMixer.getInstance().clearConfig(false);
        }
    }

    /**
     * Only the first outcome per loadAds is handled, and it cancels the load timeout; subclasses
     * call super before notifying their listeners.
     */
    protected void onAdReceived() {
        if (isProcessFinished) {
            return;
        }
        isProcessFinished = true;

        stopLoadTimeoutTimer();
    }

    protected abstract void onAdLoadFailed(int errorCode, String errorMessage);

    protected void onAdReceiveAdFailed(int errorCode, String errorMessage) {
        if (isProcessFinished) {
            return;
        }
        isProcessFinished = true;

        stopLoadTimeoutTimer();

        // Passing null records a failed impression: impResult becomes 0 and no DSP name is added.
        sendImpressionLog(null);
    }

    protected abstract void onAdClicked();

    protected String getAdFormat() {
        return adFormat;
    }

    protected abstract JSONObject getData();

    protected boolean isLoadOnly() {
        return loadOnly;
    }

    protected void setLoadOnly(boolean isLoadOnly) {
        this.loadOnly = isLoadOnly;
    }

    /**
     * Reset by startLoad for each slot; subclasses read and update them when deciding on retries.
     */
    protected int retryCountInSlot = 0;
    protected long slotLoadingTime = 0;
    /**
     * Bound to the main looper, so every timer and deferred start runs on the UI thread, whichever
     * thread posted it.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            processHandlerMessage(msg);
        }
    };

    /**
     * A non-null unit logs a successful impression (imp result "1") plus dsp_name from getData
     * when that key is present; null logs "0". Any error while building or sending is printed and
     * swallowed, and the HTTP response is ignored.
     */
    protected void sendImpressionLog(AdUnit unit) {
        if (unit != null) {
            AdMixerLog.d("sendImpressionLog :: " + unit.getAdUnitId());
        }

        int impResult = unit != null ? 1 : 0;

        try {
            AdRequestUrl.UrlBuilder urlBuilder = new AdRequestUrl.UrlBuilder(Constants.logUrl, AdMixer.getInstance().getMediaKey(), adInfo.getAdUnitId());

            urlBuilder.setNetwork(NetworkUtils.getNetworkType(getContext()));
            urlBuilder.setActionType("imp");
            urlBuilder.setAdFormat(getAdFormat());
            urlBuilder.setFullscreen(isInterstitial);
            urlBuilder.setImpResult(String.valueOf(impResult));

            if (unit != null) {
                JSONObject data = getData();
                if (data.has("dsp_name")) {
                    urlBuilder.setDspName(data.optString("dsp_name"));
                }
            }

            HttpCommand cmd = new HttpCommand(getContext(), (command) -> {
            });
            cmd.setUrl(urlBuilder.build().toUrlString());
            cmd.setThreadPriority(Thread.NORM_PRIORITY);
            cmd.execute();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    protected void sendClickLog() {
        try {
            AdRequestUrl.UrlBuilder urlBuilder = new AdRequestUrl.UrlBuilder(Constants.logUrl, AdMixer.getInstance().getMediaKey(), adInfo.getAdUnitId());

            urlBuilder.setNetwork(NetworkUtils.getNetworkType(getContext()));
            urlBuilder.setActionType("click");
            urlBuilder.setAdFormat(getAdFormat());
            urlBuilder.setFullscreen(isInterstitial);

            JSONObject data = getData();
            // optString returns an empty string for a missing key, so dsp_name is sent only when
            // present and non-empty; errors are swallowed as in the impression log.
            if (!data.optString("dsp_name").isEmpty()) {
                urlBuilder.setDspName(data.optString("dsp_name"));
            }

            HttpCommand cmd = new HttpCommand(getContext(), (command) -> {
            });
            cmd.setUrl(urlBuilder.build().toUrlString());
            cmd.setThreadPriority(Thread.NORM_PRIORITY);
            cmd.execute();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
