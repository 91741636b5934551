/*
 * Requests one native ad from the ad server and passes its markup to the listener through
 * EventDispatcher. start builds the request URL from the AdConfig, the optional bounds and device
 * details, then runs an HttpCommand tagged 4. onComplete stores the response body, and
 * handleResponse turns it into event 1. stop cancels the request and drops the listener. When
 * preferences turn monitoring on, a body without adm is also posted to the monitoring URL.
 */
package com.mitetix.admixer.common.core;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.Constants;
import com.mitetix.admixer.common.command.Command;
import com.mitetix.admixer.common.command.HttpCommand;
import com.mitetix.admixer.common.util.AdIdPreferences;
import com.mitetix.admixer.common.util.DensityUtils;
import com.mitetix.admixer.common.util.NetworkUtils;
import com.mitetix.admixer.common.util.PreferenceUtils;

import org.json.JSONObject;

/**
 * Fetches native ad data and passes the adm string, without rendering it, as event 1 with status
 * 0, or status 1 and the server's message on failure.
 */
public class NativeAdController extends EventDispatcher implements Command.OnCommandCompletedListener {

    private final Context context;
    private final AdConfig config;
    private boolean started = false;
    /**
     * Holds the request that is in flight or last completed. onComplete and handleResponse read
     * the response through this field, not through the callback argument.
     */
    private HttpCommand request = null;

    /**
     * Set before start to send a width and height with the request; null leaves them out.
     */
    private Rect bounds;
    /**
     * Null until the request completes. stop keeps it, so getAdData still returns the last body
     * afterwards.
     */
    private JSONObject adData;

    public NativeAdController(Context context, AdConfig config) {
        this.config = config;
        this.context = context;
    }

    private void handleResponse() {
        if (((AdResponse) request.getData()).getErrorCode() == 0) {
            try {
                dispatchEvent(1, 0, 0, getAdData().getString("adm"));
                AdMixerLog.d("Initial NativeAd Loading");
            } catch (Throwable e) {
                // A body without "adm" is a failure: it goes to the optional monitoring endpoint
                // and to the listener.
                sendMonitoring(e.getMessage(), String.valueOf(getAdData()));
                e.printStackTrace();
                dispatchEvent(1, 1, 0, e.getMessage());
            }
        } else {
            dispatchEvent(1, 1, 0, ((AdResponse) request.getData()).getErrorMessage());
        }
    }

    /**
     * Does nothing unless the monitoring_type preference is non-zero and monitoring_url is
     * non-empty. Otherwise it POSTs a JSON payload with the ad keys, format, load mode, network,
     * carrier, encoded package name, error text and raw ad data.
     */
    private void sendMonitoring(String error, String sdkLog) {
        int type = PreferenceUtils.getIntValue(context, "monitoring_type", 0);
        if (type == 0) {
            return;
        }

        String serverUrl = PreferenceUtils.getStrValue(context, "monitoring_url", "");
        if (TextUtils.isEmpty(serverUrl)) {
            return;
        }

        AdRequestPayload.PayloadBuilder builder = new AdRequestPayload.PayloadBuilder(this.config.getMediaKey(), this.config.getAdUnitId())
                .setAdFormat(this.config.getFormat())
                .setFullscreen(this.config.getLoadMode())
                .setNetwork(NetworkUtils.getNetworkType(this.context))
                .setCarrier(AdIdPreferences.getCarrierName(this.context))
                .setPackageName(AdIdPreferences.getEncodedPackageName(this.context))
                .setMessage(error)
                .setData(sdkLog);

        // The completion callback is empty: the monitoring result is never read or retried.
        HttpCommand httpCommand = new HttpCommand(this.context, command -> {
            return;
        });

        httpCommand.setThreadPriority(Thread.NORM_PRIORITY);
        httpCommand.setUrl(serverUrl);
        httpCommand.setMethod("POST");
        httpCommand.setBody(builder.build().toJsonString());
        httpCommand.execute();
    }

    /**
     * Copies the rectangle so that later changes to the caller's Rect do not reach here. It then
     * grows the copy to at least the configured dp size converted to pixels, keeping left and top
     * and never shrinking it. For example, if dpToPx gives 600x100, a 400x80 rect becomes 600x100,
     * while a 700x120 rect stays as it is.
     */
    public void setBounds(Rect bounds) {
        if (bounds == null) {
            this.bounds = null;
        } else {
            this.bounds = new Rect(bounds);
            int width = DensityUtils.dpToPx(context, config.getWidth());
            int height = DensityUtils.dpToPx(context, config.getHeight());

            if (this.bounds.width() < width) {
                this.bounds.set(this.bounds.left, this.bounds.top, this.bounds.left + width, this.bounds.bottom);
            }

            if (this.bounds.height() < height) {
                this.bounds.set(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.top + height);
            }
        }
    }

    /**
     * Runs once until stop; a call while already started is ignored.
     */
    public void start() {
        if (started) {
            return;
        }

        started = true;

        // url build
        AdRequestUrl.UrlBuilder urlBuilder = new AdRequestUrl.UrlBuilder(Constants.adReqUrl, config.getMediaKey(), config.getAdUnitId())
                .setAdFormat(config.getFormat())
                .setFullscreen(config.getLoadMode())
                .setNetwork(NetworkUtils.getNetworkType(context));

        // Bounds go back from pixels to dp and are truncated to int for the URL.
        if (bounds != null) {
            int width = (int) DensityUtils.pxToDp(context, bounds.width());
            int height = (int) DensityUtils.pxToDp(context, bounds.height());
            urlBuilder.setWidth(width).setHeight(height);
        }

        urlBuilder.setCarrier(AdIdPreferences.getCarrierName(context));
        urlBuilder.setPkgName(AdIdPreferences.getEncodedPackageName(context));

        // http request command
        request = new HttpCommand(context, this);
        request.setUrl(urlBuilder.build().toUrlString());
        // Tag 4 is how onComplete recognises this request.
        request.setTag(4);
        request.execute();
    }

    public void stop() {
        if (!started) {
            return;
        }

        AdMixerLog.d("AdMixer Stop Request");
        started = false;
        if (request != null) {
            request.cancel();
            request = null;
        }

        AdMixerLog.d("Request Stopped");
        // With the listener cleared, no further events reach the caller.
        listener = null;
    }

    public JSONObject getAdData() {
        return adData;
    }

    @Override
    public void onComplete(Command command) {
        if (command.getTag() == 4) {
            // The body is stored first because handleResponse reads it through getAdData.
            adData = ((AdResponse) request.getData()).getBody();
            handleResponse();
        }
    }
}
