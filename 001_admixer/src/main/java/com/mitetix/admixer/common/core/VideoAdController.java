/*
 * Loads one VAST video ad and reports the result to an AdEventListener. requestAd sends the ad
 * request with tag 4. onComplete stores the JSON body, and processResponse parses its adm field
 * into a VideoAdAsset. While the asset carries a VAST tag URI, requestVastTag fetches it with tag
 * 99, and onComplete replaces the asset with the parsed document. Once no URI remains, load mode 0
 * creates an AXAdVideoView. Outcomes are event 1 with status 0 and the asset, or status 1 and a
 * message. Failures may also be posted to a monitoring URL read from preferences.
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
import com.mitetix.admixer.common.util.AdResponseParser;
import com.mitetix.admixer.common.util.DensityUtils;
import com.mitetix.admixer.common.util.NetworkUtils;
import com.mitetix.admixer.common.util.PreferenceUtils;
import com.mitetix.admixer.common.videoads.VideoAdAsset;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoAdController extends EventDispatcher implements Command.OnCommandCompletedListener {
    private final Context context;
    private final AdConfig config;
    /**
     * The pending request. The VAST tag fetch replaces it here so that stopRequest cancels either
     * one.
     */
    private HttpCommand request;
    private AXAdVideoView videoView;
    /**
     * Body of the ad response; it stays null until the tag 4 request completes.
     */
    private JSONObject response;
    protected Rect bounds;
    /**
     * Keeps requestAd from running twice; stopRequest resets it.
     */
    private boolean started = false;
    /**
     * Current asset, replaced as each fetched VAST tag is parsed.
     */
    private VideoAdAsset videoAsset;

    public VideoAdController(Context context, AdConfig config) {
        request = null;
        videoView = null;
        response = null;
        this.config = config;
        this.context = context;
    }

    /**
     * Runs after the tag 4 request. A non-zero error code is reported as a failure carrying the
     * response's error message. A usable asset needs a media file list or a VAST tag URI.
     */
    private void processResponse() {
        if (((AdResponse) request.getData()).getErrorCode() == 0) {
            try {
                videoAsset = AdResponseParser.parseVideoAd(getJsonResponse().getString("adm"));
                // An InLine asset without a media file fails as a wrapped one does (see onComplete).
                if (videoAsset != null && (videoAsset.getMediaFileList() != null || !TextUtils.isEmpty(videoAsset.getVASTAdTagURI())))  {
                    requestVastTag();
                    // Sent right after any tag fetch starts, so the listener receives the asset
                    // before a VAST tag is resolved.
                    dispatchEvent(1, 0, 0, videoAsset);
                    AdMixerLog.d("Initial VideoAd Loading");
                } else {
                    String err = "VAST Error";
                    sendMonitoringReport(err, getJsonResponse().toString());
                    dispatchEvent(1, 1, 0, err);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
                dispatchEvent(1, 1, 0, e.getMessage());
            } catch (Exception e) {
                sendMonitoringReport(e.getMessage(), getJsonResponse().toString());
                e.printStackTrace();
                dispatchEvent(1, 1, 0, e.getMessage());
            }
        } else {
            dispatchEvent(1, 1, 0, ((AdResponse) request.getData()).getErrorMessage());
        }
    }

    /**
     * Together with the tag 99 branch of onComplete, this repeats until the asset has no tag URI.
     */
    private void requestVastTag() {
        // A VAST tag URI points to a further VAST document that has to be fetched first
        if (!TextUtils.isEmpty(videoAsset.getVASTAdTagURI())) {
            // Kept in request, so that stopRequest cancels the fetch too.
            request = new HttpCommand(context, this);
            request.setUrl(videoAsset.getVASTAdTagURI());
            request.setTag(99);
            request.execute();
        } else {
            // Only load mode 0 builds the view at this point; other modes do not create it here.
            if (config.getLoadMode() == 0) createVideoView();
        }
    }

    /**
     * Builds the view at most once and hands it the current listener, so it must run before
     * stopRequest clears that listener.
     */
    private void createVideoView() {
        if (videoView != null) return;

        videoView = new AXAdVideoView(context);
        videoView.setListener(listener);
        videoView.createView(config, videoAsset);
    }

    /**
     * Sends one HttpCommand for each non-empty error URL of the asset. It does nothing when there
     * is no asset or no error list.
     */
    private void sendErrorUrls() {
        ArrayList<String> errorUrls;
        if (videoAsset != null) {
            errorUrls = videoAsset.getError();
        } else {
            errorUrls = null;
        }
        if (errorUrls == null) return;

        for (int i = 0; i < errorUrls.size(); i++) {
            if (!TextUtils.isEmpty(errorUrls.get(i))) {
                HttpCommand errorRequest = new HttpCommand(context, this);
                errorRequest.setUrl(errorUrls.get(i));
                errorRequest.execute();
            }
        }
    }

    /**
     * Posts a JSON report only when the monitoring_type preference is non-zero and monitoring_url
     * is non-empty; otherwise it returns silently. The config's load mode is sent as fullscreen.
     */
    private void sendMonitoringReport(String message, String data) {
        if (PreferenceUtils.getIntValue(context, "monitoring_type", 0) == 0) {
            return;
        }
        String url = PreferenceUtils.getStrValue(context, "monitoring_url", "");
        if (TextUtils.isEmpty(url)) {
            return;
        }

        AdRequestPayload.PayloadBuilder builder = new AdRequestPayload
                .PayloadBuilder(config.getMediaKey(), config.getAdUnitId())
                .setAdFormat(config.getFormat())
                .setFullscreen(config.getLoadMode())
                .setNetwork(NetworkUtils.getNetworkType(this.context))
                .setCarrier(AdIdPreferences.getCarrierName(this.context))
                .setPackageName(AdIdPreferences.getEncodedPackageName(this.context))
                .setMessage(message)
                .setData(data);

        HttpCommand http = new HttpCommand(this.context, this);
        http.setThreadPriority(Thread.NORM_PRIORITY);
        http.setUrl(url);
        http.setMethod("POST");
        http.setBody(builder.build().toJsonString());
        http.execute();
    }

    /**
     * Copies the rect so the caller's object stays untouched, then grows it to at least the
     * configured size in pixels, keeping the left and top edges. Example: if dpToPx gives 640 and
     * 100 for the configured size, a 100x50 rect becomes 640x100. Null clears the bounds.
     */
    public void setBounds(Rect bounds) {
        if (bounds == null) {
            this.bounds = null;
            return;
        }
        this.bounds = new Rect(bounds);

        // Enlarge the bounds to at least the configured ad size
        int width = DensityUtils.dpToPx(this.context, this.config.getWidth());
        int height = DensityUtils.dpToPx(this.context, this.config.getHeight());

        if (this.bounds.width() < width) {
            this.bounds.set(this.bounds.left, this.bounds.top, this.bounds.left + width, this.bounds.bottom);
        }
        if (this.bounds.height() < height) {
            this.bounds.set(this.bounds.left, this.bounds.top, this.bounds.right, this.bounds.top + height);
        }
    }

    /**
     * Sends the request only once; later calls are ignored until stopRequest resets started. Width
     * and height are sent only when bounds are set, converted with pxToDp and truncated to int;
     * otherwise they stay 0.
     */
    public void requestAd() {
        if (this.started) return;

        this.started = true;
        AdRequestUrl.UrlBuilder builder = new AdRequestUrl.UrlBuilder(Constants.adReqUrl, config.getMediaKey(), config.getAdUnitId())
                .setAdFormat(config.getFormat())
                .setFullscreen(config.getLoadMode())
                .setNetwork(NetworkUtils.getNetworkType(this.context));
        if (this.bounds != null) {
            builder.setWidth((int) DensityUtils.pxToDp(this.context, this.bounds.width()))
                    .setHeight((int) DensityUtils.pxToDp(this.context, this.bounds.height()));
        }

        builder.setCarrier(AdIdPreferences.getCarrierName(this.context));
        builder.setPkgName(AdIdPreferences.getEncodedPackageName(this.context));
        this.request = new HttpCommand(this.context, this);
        this.request.setUrl(builder.build().toUrlString());
        // Tag 4 marks the ad request for onComplete.
        this.request.setTag(4);
        this.request.execute();
    }

    /**
     * Does nothing unless a request was started. It cancels the pending request and drops the
     * listener, so this controller dispatches no further events.
     */
    public void stopRequest() {
        if (!this.started) return;
        AdMixerLog.d("AdMixer Stop Request");
        this.started = false;

        if (this.request != null) {
            this.request.cancel();
            this.request = null;
        }

        AdMixerLog.d("Request Stopped");
        listener = null;
    }

    public JSONObject getJsonResponse() {
        return this.response;
    }

    /**
     * A missing view is reported as a failure event and a monitoring report, and null is returned.
     */
    public AXAdVideoView getVideoView() {
        if (videoView == null) {
            sendMonitoringReport("VideoView Load Error", String.valueOf(getJsonResponse()));
            dispatchEvent(1, 1, 0, "Load Error");
            return null;
        }
        return videoView;
    }

    @Override
    public void onComplete(Command command) {
        if (command.getTag() == 4) {
            this.response = ((AdResponse) request.getData()).getBody();
            processResponse();
        } else if (command.getTag() == 99) {
            try {
                videoAsset.setVASTAdTagURI(null);
                VideoAdAsset parsedAsset = AdResponseParser.parseVideoAd(
                        ((AdResponse) command.getData()).getBody().getString("data"));
                videoAsset = (parsedAsset == null) ? videoAsset : parsedAsset;

                // An asset that still has no media file after resolving pings its error URLs and
                // reports a failure.
                if (videoAsset != null && videoAsset.getMediaFileList() == null) {
                    sendErrorUrls();

                    String err = "VAST Error";
                    sendMonitoringReport(err, getJsonResponse().toString());
                    dispatchEvent(1, 1, 0, err);
                } else {
                    requestVastTag();
                }
            } catch (JSONException e) {
                sendMonitoringReport(e.getMessage(), getJsonResponse().toString());
                dispatchEvent(1, 1, 0, ((AdResponse) request.getData()).getErrorMessage());
            }
        }
    }
}
