/*
 * Fetches a video ad and follows its VAST wrapper chain. start sends the ad request tagged 4.
 * handleResponse parses the body's adm with ResponseParser into a VideoAdAsset, reports it as
 * loaded and calls fetchVastAd. While the current asset has a VASTAdTagURI, fetchVastAd requests
 * it under tag 99, and onComplete parses the returned data into the next asset. Once an asset
 * without a URI is reached, mode 0 creates the AXAdVideoView. stop cancels whichever request the
 * shared command field holds at that moment.
 */
package com.mitetix.admixer.common.core;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.Constants;
import com.mitetix.admixer.common.command.Command;
import com.mitetix.admixer.common.command.HttpCommand;
import com.mitetix.admixer.common.util.AdvertisingIdStore;
import com.mitetix.admixer.common.util.DisplayUtil;
import com.mitetix.admixer.common.util.NetworkUtils;
import com.mitetix.admixer.common.util.ResponseParser;
import com.mitetix.admixer.common.videoads.VideoAdAsset;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class VideoAdLoader extends EventNotifier implements Command.OnCommandCompletedListener {
    final private Context context;

    private final AdConfig config;
    private JSONObject response;
    private boolean started = false;
    private HttpCommand command = null;
    protected Rect containerRect;

    /**
     * Replaced by each parsed wrapper response. reportErrors and createVideoView use whichever
     * asset is current when they run.
     */
    private VideoAdAsset videoAsset;
    
    private AXAdVideoView videoView;

    public VideoAdLoader(Context context, AdConfig config) {
        this.config = config;
        this.context = context;
    }

    /**
     * Same growth as in NativeAdLoader: it keeps a copy whose right and bottom edges are pushed
     * out to the dp minimum converted to pixels.
     */
    public void setContainerRect(Rect rect) {
        if (rect == null) {
            containerRect = null;
            return;
        }

        this.containerRect = new Rect(rect);
        int width = DisplayUtil.dpToPx(context, config.getMinWidth());
        int height = DisplayUtil.dpToPx(context, config.getMinHeight());
        if (containerRect.width() < width) {
            containerRect.set(containerRect.left, containerRect.top, containerRect.left + width, containerRect.bottom);
        }
        if (containerRect.height() < height) {
            containerRect.set(containerRect.left, containerRect.top, containerRect.right, containerRect.top + height);
        }
    }

    private void handleResponse() {
        AdResponse adResponse = (AdResponse) command.getData();
        if (adResponse.getErrorCode() == 0) {
            try {
                String adm = getResponse().getString("adm");
                videoAsset = ResponseParser.parse(adm);
                // The loaded event goes out with the first parsed asset, before the wrapper fetch
                // that fetchVastAd may have started has finished.
                if (videoAsset != null) {
                    fetchVastAd();
                    notifyEvent(1, 0, 0, videoAsset);
                    AdMixerLog.d("Initial VideoAd Loading");
                } else {
                    notifyEvent(1, 1, 0, "VAST Error");
                }
            } catch (Throwable e) {
                e.printStackTrace();
                notifyEvent(1, 1, 0, e.getMessage());
            }
        } else {
            notifyEvent(1, 1, 0, adResponse.getErrorMsg());
        }
    }

    private void fetchVastAd() {
        if (TextUtils.isEmpty(videoAsset.getVASTAdTagURI())) {
        	// In mode 1 no view is made here, so getVideoView then returns null.
        	if(config.getMode() == 0) createVideoView();
            return;
        }
        // Kept in the field, so that stop() cancels the fetch too.
        command = new HttpCommand(context, this);
        command.setUrl(videoAsset.getVASTAdTagURI());
        command.setTag(99);
        command.execute();
    }

    private void createVideoView() {
    	// Creates at most one view per loader. The view receives the listener reference held at
    	// this moment.
    	if(videoView != null) return;
    	videoView = new AXAdVideoView(context);
    	videoView.setListener(listener);
    	videoView.createView(config, videoAsset);
    }
    
    /**
     * Sends one request for each non-empty error URL of the current asset. The responses are not
     * read.
     */
    private void reportErrors() {
        ArrayList<String> errorUrls =  videoAsset.getError();
        if (errorUrls == null) return;

        for (int i = 0; i < errorUrls.size(); i++) {
            if (TextUtils.isEmpty(errorUrls.get(i))) continue;

            HttpCommand errorRequest = new HttpCommand(context, this);
            errorRequest.setUrl(errorUrls.get(i));
            errorRequest.execute();
        }

    }

    /**
     * Same request as NativeAdLoader. A second call before stop does nothing.
     */
    public void start() {
        if (started) return;
        started = true;
        AdRequestUrl.Builder request = new AdRequestUrl.Builder(Constants.adReqUrl, config.getMediaKey(), config.getAdUnitId())
                .setAdFormat(config.getFormat())
                .setFullscreen(config.getMode())
                .setNetwork(NetworkUtils.getNetwork(context));

        if (containerRect != null) {
            int width = (int) DisplayUtil.pxToDp(context, containerRect.width());
            int height = (int) DisplayUtil.pxToDp(context, containerRect.height());
            request.setWidth(width).setHeight(height);
        }
        request.setCarrier(AdvertisingIdStore.getCarrier(context));
        request.setPkgName(AdvertisingIdStore.getPkgName(context));

        command = new HttpCommand(context, this);
        command.setUrl(request.build().buildUrl());
        command.setTag(4);
        command.execute();
    }

    public void stop() {
        if (!started) return;

        AdMixerLog.d("AdMixer Stop Request");
        started = false;
        if (command != null) {
            command.cancel();
            command = null;
        }

        AdMixerLog.d("Request Stopped");
        listener = null;
    }

    public JSONObject getResponse() {
        return response;
    }

    @Override
    public void onComplete(Command command) {
        if (command.getTag() == 4) {
            response = ((AdResponse) this.command.getData()).getBody();
            handleResponse();
        } else if (command.getTag() == 99) {
            try {
                // Clearing the URI first ends the chain if parsing fails. vast then falls back to
                // this asset, which no longer has a URI, and fetchVastAd goes on to the view step.
                videoAsset.setVASTAdTagURI(null);
                String data = ((AdResponse) command.getData()).getBody().getString("data");
                VideoAdAsset vast = ResponseParser.parse(data);

                if (vast == null) vast = videoAsset;
                videoAsset = vast;

                // An asset with no media file list stops the chain: its error URLs are requested
                // and an error event is sent.
                if (vast != null && vast.getMediaFileList() == null) {
                    reportErrors();
                    notifyEvent(1, 1, 0, "VAST Error");

                    return;
                }
                fetchVastAd();
            } catch (JSONException e) {
                // Takes its message from the failed wrapper response.
                notifyEvent(1, 1, 0, ((AdResponse) this.command.getData()).getErrorMsg());
            }
        }
    }
    
    /**
     * Returns null and sends an error event when no view exists yet, as in mode 1 or while a
     * wrapper fetch is still running.
     */
    public AXAdVideoView getVideoView(){
    	if(videoView == null) notifyEvent(1, 1, 0, "Load Error");
    	return videoView;
    	
    }
}
