/*
 * Drives the load cycle shared by ad views. startLoad checks the OS level, network, ad info, media
 * key and ad unit registration, registers the view as the unit's server-config listener, and then
 * either requests the config or goes straight to loadAds. loadAds arms a timeout on the
 * main-thread handler, fetches the advertising ID and then calls the subclass's createAdView. The
 * isLoadedStart and isProcessFinished flags, the handler messages and stopLoad keep one load
 * running per view and make a late timeout or result a no-op. Impression and click logs are sent
 * as fire-and-forget HTTP requests built from the same unit data.
 */
package com.mitetix.admixer.ads;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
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
    // 광고뷰 리로드 타임아웃 타이머
    static final int MSG_TYPE_ADVIEW_RELOAD = 0x03;
    // 로딩이 끝나도 응답이 없을 경우 Fail Callback 호출하기 위한 타이머
    static final int MSG_TYPE_LOAD_TIMEOUT = 0x01;
    // 광고 로딩을 delay 시킬 경우 사용함.. (일정시간 후에 load 를 재시작하도록 함)
    static final int MSG_TYPE_DELAYED_LOAD = 0x02;
    static final int MSG_TYPE_DELAYED_STOP = 0x04;
    static final int MSG_TYPE_INTERSTITIAL_TIMEOUT = 0x05;
    static final int MSG_TYPE_ROLLING = 0x06;
    // 7초 동안 응답이 없으면 로딩 타임아웃으로 보고 onAdLoadFailed 를 호출하기 위한 시간
    static final long DEFAULT_LOADING_TIMEOUT_INTERVAL = 7000L;
    /**
     * VideoAdView uses this as the delay before a reload after a failed receive when retry is
     * enabled.
     */
    static final long DEFAULT_ROLLING_INTERVAL = 7000L;

    protected Context mContext;

    protected AdInfo adInfo;
    /**
     * Reset to 0 on each start that passes all checks in startLoad.
     */
    protected int retryCountInSlot = 0;

    // 광고 로딩 시작 시각
    protected long slotLoadingTime = 0;
    /**
     * Bound to the main looper, so timers and processHandlerMessage always run on the UI thread;
     * subclasses override processHandlerMessage to add their own message types.
     */
    protected Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            processHandlerMessage(msg);
        }
    };
    /**
     * Becomes true once a result or timeout has been handled for the current load, so the first of
     * receive, fail or timeout wins and later ones return early; loadAds clears it.
     */
    protected boolean isProcessFinished = false;
    protected String adFormat;

    //<editor-fold desc="Flag">
    protected boolean isAttached = false;
    protected boolean isPaused = false;
    private boolean isLoadedStart;
    /**
     * Starts true, so the first startLoad always defers itself by 50 ms; the DELAYED_LOAD handler
     * clears it and stopLoad sets it again, so each start after a stop is deferred once.
     */
    private boolean isDelayedLoad = true;
    private boolean loadOnly = false;

    /**
     * Compared with the server's value in checkInterstitialSupport and sent as the fullscreen flag
     * in both logs.
     */
    protected int isInterstitial = 0; // 0: false 1: true
    //</editor-fold>

    private boolean isConfigLoaded = false;
    private AdvertisingIdCommand adIdCommand;

    //<editor-fold desc="Constructor">
    public BaseAdView(Context context) {
        super(context);
    }

    public BaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    //</editor-fold>

    //<editor-fold desc="Load Timer">
    // Detach function & Internet error & In-Active Time
    private void onDetach() {
        // Used when ad tracking is limited: the view stops loading without reporting a failure.
        this.isAttached = false;
        stopLoad();
    }
    //</editor-fold>

    //<editor-fold desc="Interstitial setting">
    private boolean checkInterstitialSupport() {
        // Interstitial 광고 형태로 호출할 경우 서버에 해당 어플의 해당 adUnitId가 지원해야 함. isInterstitial = 1(fullscreen)
        // banner == 0, video == 0, fullscreen == 1
        int serverInterstitial = AdMixer.getInstance().checkInterstitial(adInfo.getAdUnitId());
        // For example, a view with 0 whose unit the server marks 1 keeps status "only" and fails
        // with "is only support interstitial"; a view with 1 on a unit marked 0 gets "not".
        if (isInterstitial == serverInterstitial) {
            return true;
        }

        String status = "only";
        if (serverInterstitial == 0) {
            status = "not";
        }

        String errorMsg = "This adUnit ID(" + adInfo.getAdUnitId() + ") is " + status + " support interstitial";
        AdMixerLog.e(errorMsg);
        onAdLoadFailed(-2147483646, errorMsg);
        return false;
    }
    //</editor-fold>

    //<editor-fold desc="AdMixer Config callback function & loadAds">
    /**
     *  광고 정보 설정
     */
    public void setAdInfo(AdInfo adInfo) {
        this.adInfo = adInfo;
        // mContext is captured here and used later by loadAds and createAdView, so this must run
        // before loading.
        mContext = getContext();
    }

    @Override
    public void onServerConfigReady() {
        // AdMixerImp onServerConfigReady callback 처리(서버 컨피그 가져왔을 때)
        if (isConfigLoaded) {
            return;
        }
        AdUnit adUnit = AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId());
        // The failure is reported and a config reload is requested; isConfigLoaded stays false, so
        // a later callback can still succeed and call loadAds.
        if (adUnit == null) {
            onAdLoadFailed(-2147483641, "Failed to load adUnit config or server config (adUnit ID : " + adInfo.getAdUnitId() + ")");
            AdMixer.getInstance().reloadConfig();
            return;
        }
        isConfigLoaded = true;
        loadAds();
    }

    /**
     * 광고를 가져오기 전에 미리 해야할 일
     */
    protected boolean preStartLoad() {
        return true;
    }

    /**
     * 광고 호출 시작
     */
    protected final void startLoad(boolean loadOnly) {
        // Below Lollipop the call returns with only a log line and no listener callback.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            AdMixerLog.e("This Android OS Version is not supported : " + Build.VERSION.SDK_INT + " at least " + Build.VERSION_CODES.LOLLIPOP + " ");
            return;
        }
        // Stored before any early return so the deferred DELAYED_LOAD retry reads the same value
        // through isLoadOnly().
        setLoadOnly(loadOnly);
        // 시작전에 해야할 일이 있으면 해라.
        if (!preStartLoad()) {
            return;
        }

        // The handler clears isDelayedLoad and calls startLoad again, which then falls through to
        // the checks below.
        if (isDelayedLoad) {
            AdMixerLog.i("AdView Delayed Started");
            // 50ms 이후에 다시 로딩을 시도하기 위해
            handler.sendMessageDelayed(handler.obtainMessage(MSG_TYPE_DELAYED_LOAD), 50L);
            return;
        } else {
            // Later calls made off the main thread are bounced onto it through the same delayed
            // message.
            if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
                AdMixerLog.i("Delayed Load(Thread)");
                handler.sendMessageDelayed(handler.obtainMessage(MSG_TYPE_DELAYED_LOAD), 50L);
                return;
            }
        }
        if (AdIdPreferences.isAdTrackingLimited(getContext())) {
            onDetach();
            return;
        }

        if (isPaused) {
            AdMixerLog.i("AdView Paused");
            return;
        }

        // A start while a load is already in progress is ignored silently.
        if (isLoadedStart)
            return;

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

        // mediaKey init case
        if (AdMixer.getInstance().getMediaKey() == null) {
            AdMixerLog.d("MediaKey is not init. Please check the following code - AdMixer.init(Context context, String mediaKey, ArrayList<String> adunits)");
            onAdLoadFailed(-2147483647, "MediaKey is not init. Please check the following code - AdMixer.init(Context context, String mediaKey, ArrayList<String> adunits)");
            return;
        }

        // adUnit init case
        if (!AdMixer.getInstance().hasAdUnit(adInfo.getAdUnitId())) {
            AdMixerLog.e("AdUnit is not init. Please check the following code - AdMixer.init(Context context, String mediaKey, ArrayList<String> adunits)");
            onAdLoadFailed(-2147483647, "AdUnit is not init. Please check the following code - AdMixer.init(Context context, String mediaKey, ArrayList<String> adunits)");
            return;
        }

        // Config listeners exist case
        if (AdMixer.getInstance().hasServerConfigListener(adInfo.getAdUnitId())) {
            String errorMsg = "Ad Object with adUnit ID(" + adInfo.getAdUnitId() + ") is already Exist";
            AdMixerLog.e(errorMsg);
            onAdLoadFailed(-2147483647, errorMsg);
            return;
        }

        // isLoadedStart must be true before the listener is registered, because
        // onServerConfigReady leads to loadAds, which returns early when it is false.
        isLoadedStart = true;
        isProcessFinished = false;
        slotLoadingTime = System.currentTimeMillis();
        retryCountInSlot = 0;

        AdMixer.getInstance().addServerConfigListener(adInfo.getAdUnitId(), this);
        // config가 없는 경우만 요청해 주며, 응답 수신에 성공하면 렌더링하는 구조로 처리함.
        if (!isConfigLoaded) {
            // 서버 config 가져오는 API 호출
            AdMixer.getInstance().loadConfig(5);
        } else {
            // Config was accepted in an earlier cycle, so no request is made and loading continues
            // at once.
            loadAds();
        }
        AdMixerLog.i("AdView Started");
    }

    /**
     * 광고 가져오기
     */
    protected final void loadAds() {
        // A format mismatch fails before the timeout is armed.
        if (!checkInterstitialSupport()) {
            return;
        }

        isProcessFinished = false;
        // loadAds can still arrive from onServerConfigReady after stopLoad has cleared
        // isLoadedStart; it does nothing then.
        if (!isLoadedStart) {
            return;
        }

        if (AdIdPreferences.isAdTrackingLimited(getContext())) {
            onDetach();
            return;
        }

        // Armed before the advertising ID lookup, so the 7-second limit covers both the lookup and
        // the creative load.
        startLoadTimeoutTimer();

        adIdCommand = new AdvertisingIdCommand(mContext, command -> {
            // stopLoad cancels and clears adIdCommand, and a new loadAds replaces it, so a
            // callback from a stale command fails this identity check and creates nothing.
            if (command == adIdCommand) {
                adIdCommand = null;
                createAdView();
            }
        });
        adIdCommand.execute();
    }

    //</editor-fold>

    //<editor-fold desc="View Life Cycle Event">
    protected abstract void createAdView();

    // MSG_TYPE_LOAD_TIMEOUT Msg 를 전송하여 로딩 타임아웃 처리
    protected void startLoadTimeoutTimer() {
        // Removing first keeps at most one timeout pending.
        stopLoadTimeoutTimer();
        Message message = handler.obtainMessage(MSG_TYPE_LOAD_TIMEOUT);
        handler.sendMessageDelayed(message, DEFAULT_LOADING_TIMEOUT_INTERVAL);
    }

    protected void stopLoadTimeoutTimer() {
        handler.removeMessages(MSG_TYPE_LOAD_TIMEOUT);
    }
    //</editor-fold>

    //<editor-fold desc="AdMixer Handler">
    protected void processHandlerMessage(Message msg) {
        switch (msg.what) {
            case MSG_TYPE_LOAD_TIMEOUT:
                // Marking the load finished makes a late onAdReceived return early; the timeout
                // goes straight to onAdLoadFailed, not onAdReceiveAdFailed, so no impression log
                // or subclass retry follows.
                isProcessFinished = true;
                onAdLoadFailed(-2147483644, "Load Timeout");
                break;
            case MSG_TYPE_DELAYED_LOAD:
                // Cleared first so the re-entered startLoad runs its checks instead of posting
                // another delay.
                isDelayedLoad = false;
                startLoad(isLoadOnly());
                break;
        }
    }

    /**
     * Looks up a public sendCommand(int, Object, Object) on the target's runtime class by
     * reflection; a null target, a missing method or any exception thrown inside gives null, with
     * the stack trace printed.
     */
    protected final Object sendCommand(Object object, int commandType, Object args, Object callback) {
        Object ret = null;
        if (object != null) {
            try {
                ret = object.getClass().getMethod("sendCommand", int.class, Object.class, Object.class).invoke(object, commandType, args, callback);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        return ret;
    }
    //</editor-fold>

    //<editor-fold desc="Util Library">
    // 이미 init 하여 load 중이면 중복해서 호출되지 않도록 처리함.
    protected void stopLoad() {
        // A deferred start is dropped; repeated calls are otherwise no-ops until the next
        // successful startLoad.
        handler.removeMessages(MSG_TYPE_DELAYED_LOAD);
        // When nothing is loading, only the pending deferred start is dropped.
        if (!isLoadedStart)
            return;
        isLoadedStart = false;
        // Re-armed so the next startLoad defers by 50 ms again.
        isDelayedLoad = true;

        AdMixer.getInstance().removeServerConfigListener(adInfo.getAdUnitId());
        stopLoadTimeoutTimer();

        if(adIdCommand != null) {
            adIdCommand.cancel();
            adIdCommand = null;
        }

        AdMixerLog.i("AdView Stopped");

        // AdMixer's config is cleared only when this unit has no config entry at stop time.
        AdUnit adUnit = AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId());
        if (adUnit == null) {
            AdMixer.getInstance().clearConfig(false);
        }
    }
    //</editor-fold>

    //<editor-fold desc="getter/setter">
    protected abstract void onAdLoadFailed(int resultCode, String message);

    protected void onAdReceived() {
        // The first of receive, fail or timeout wins; the timeout timer is stopped so it cannot
        // report afterwards.
        if (isProcessFinished) {
            return;
        }
        isProcessFinished = true;
        stopLoadTimeoutTimer();
    }

    protected void onAdReceiveAdFailed(int resultCode, String message) {
        if (isProcessFinished) return;
        isProcessFinished = true;
        stopLoadTimeoutTimer();
        // A failed receive is also logged as an impression with result 0.
        sendImpressionLog(null);
    }

    protected String getAdFormat() {
        return adFormat;
    }

    protected abstract JSONObject getData();

    protected boolean isLoadOnly() {
        return loadOnly;
    }

    protected void setLoadOnly(boolean loadOnly) {
        this.loadOnly = loadOnly;
    }

    protected void sendImpressionLog(AdUnit adUnit) {
        if (adUnit != null) {
            AdMixerLog.d("sendImpressionLog :: " + adUnit.getName());
        }

        // A non-null unit marks a successful impression (1); null marks a failure (0).
        int isValidImp = (adUnit == null) ? 0 : 1; // 0:Fail 1:Success
        try {
            AdRequestUrl.UrlBuilder builder = new AdRequestUrl.UrlBuilder(Constants.AD_LOG_URL, AdMixer.getInstance().getMediaKey(), adInfo.getAdUnitId());
            builder.setNetwork(NetworkUtils.getNetworkType(getContext()));
            builder.setActionType("imp"); // imp
            builder.setAdFormat(getAdFormat());
            builder.setFullscreen(isInterstitial);
            builder.setImpResult(String.valueOf(isValidImp));

            if (adUnit != null) {
                // dsp_name is added only for successful impressions; each getData call goes
                // through the subclass again.
                if (getData() != null && getData().has("dsp_name")) {
                    builder.setDspName(getData().optString("dsp_name"));
                }
            }

            // The response is ignored; any exception while building or sending is caught and
            // printed, so logging never interrupts the ad flow.
            HttpCommand cmd = new HttpCommand(getContext(), command -> { });
            cmd.setUrl(builder.build().toUrlString());
            cmd.setThreadPriority(Thread.NORM_PRIORITY);
            cmd.execute();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    protected void sendClickLog() {
        try {
            AdRequestUrl.UrlBuilder builder = new AdRequestUrl.UrlBuilder(Constants.AD_LOG_URL, AdMixer.getInstance().getMediaKey(), adInfo.getAdUnitId());
            builder.setNetwork(NetworkUtils.getNetworkType(getContext()));
            builder.setActionType("click");
            builder.setAdFormat(getAdFormat());
            builder.setFullscreen(isInterstitial);

            // optString returns an empty string when the key is missing, so dsp_name is added only
            // when present and non-empty.
            if (getData() != null) {
                String dspName = getData().optString("dsp_name");
                if (!dspName.isEmpty()) {
                    builder.setDspName(dspName);
                }
            }

            HttpCommand cmd = new HttpCommand(getContext(), command -> { });
            cmd.setUrl(builder.build().toUrlString());
            cmd.setThreadPriority(Thread.NORM_PRIORITY);
            cmd.execute();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
    //</editor-fold>
}
