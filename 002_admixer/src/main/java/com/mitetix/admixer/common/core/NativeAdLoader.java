/*
 * Fetches one native ad. start sends a single HttpCommand tagged 4 whose URL carries the config
 * values, the network, the carrier, the package name and, if set, the container size in dp. When
 * it completes, onComplete stores the response body, and handleResponse reports either the body's
 * adm string or an error message through notifyEvent. setContainerRect must be called before start
 * to affect the request. stop cancels the request, so start can run again afterwards.
 */
package com.mitetix.admixer.common.core;

import android.content.Context;
import android.graphics.Rect;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.Constants;
import com.mitetix.admixer.common.command.Command;
import com.mitetix.admixer.common.command.HttpCommand;
import com.mitetix.admixer.common.util.AdvertisingIdStore;
import com.mitetix.admixer.common.util.DisplayUtil;
import com.mitetix.admixer.common.util.NetworkUtils;

import org.json.JSONObject;

public class NativeAdLoader extends EventNotifier implements Command.OnCommandCompletedListener {
	final private Context context;
    final private AdConfig config;
	private JSONObject response;
	/**
	 * Blocks a second request from start until stop resets it.
	 */
	private boolean started = false;
	private HttpCommand command = null;
	private Rect containerRect;

	public NativeAdLoader(Context context, AdConfig config) {
        this.config = config;
        this.context = context;
    }

    private void handleResponse() {
        AdResponse adResponse = (AdResponse) command.getData();
        // Exceptions, including a body without an adm key, become error events that carry the
        // exception message.
        if (adResponse.getErrorCode() == 0) {
            try {
                notifyEvent(1, 0, 0, getResponse().getString("adm"));
                AdMixerLog.d("Initial NativeAd Loading");
            } catch (Throwable e) {
                e.printStackTrace();
                notifyEvent(1, 1, 0, e.getMessage());
            }
        } else {
            notifyEvent(1, 1, 0, adResponse.getErrorMsg());
        }
    }

	/**
	 * Keeps a copy, so the caller's Rect is untouched, and grows only the right and bottom edges
	 * up to the configured minimum. With a 320x50 dp minimum at density 2 (640x100 px), a rect of
	 * 0,0,600,120 becomes 0,0,640,120.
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

	public void start() {
        if (started) return;
        started = true;
        AdRequestUrl.Builder request = new AdRequestUrl.Builder(Constants.adReqUrl, config.getMediaKey(), config.getAdUnitId())
                .setAdFormat(config.getFormat())
                .setFullscreen(config.getMode())
                .setNetwork(NetworkUtils.getNetwork(context));

        if (containerRect != null) {
            // The int cast truncates, so 641 px at density 2 is sent as 320 dp.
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

        AdMixerLog.d( "Request Stopped");
		// Dropped so the loader holds no reference to the caller's listener after stopping.
		listener = null;
	}

	public JSONObject getResponse() {
        return response;
    }

	@Override
	public void onComplete(Command command) {
		if (command.getTag() == 4){
            response = ((AdResponse)this.command.getData()).getBody();
            handleResponse();
		}
	}
}
