/*
 * Loads a video interstitial through a VideoAdLoader and plays it in InterstitialVideoAdActivity,
 * controlled by integer commands given to sendCommand. The load result arrives in
 * handleSingleEvent as event 1 and stores the VideoAdAsset. showInterstitialVideoAd passes that
 * asset and the config to the activity and registers this object as the activity's listener, so
 * playback events 1003 to 1007 return through the same method. Events reach the listener by
 * reflection, and stop clears the listener, so nothing is reported after it.
 */
package com.mitetix.admixer.common.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.command.HttpCommand;
import com.mitetix.admixer.common.util.DisplayUtil;
import com.mitetix.admixer.common.videoads.InterstitialVideoAdActivity;
import com.mitetix.admixer.common.videoads.VideoAdAsset;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AXAdInterstitialVideoAd implements SingleEventListener {

	private Object listener;
	private Activity activity;
	private VideoAdAsset asset;
	private VideoAdLoader adLoader;
	private Context context;
	private boolean isDisplayed;
	private AdConfig adInfo;

	private void stop() {
		if (adLoader == null)
			return;

		AdMixerLog.d("AdMixer InterstitialVideoAd Stopping");

		// Only the loader and the listener are dropped; activity, asset and config stay set.
		adLoader.stop();
		adLoader = null;
		listener = null;

		AdMixerLog.d("AdMixer InterstitialVideoAd Stopped");
	}

	private void loadAd(Activity activity, JSONObject info) {
		// A second load is ignored until stop clears the loader.
		if (adLoader != null) {
			AdMixerLog.d("AdMixer InterstitialVideoAd Already Loaded");
			return;
		}

		try {
			// All seven keys are required, and isInterstitial supplies the mode; a missing key is
			// reported as onFailedToReceiveAd with code 1.
			AdConfig config = new AdConfig.Builder(info.getString("media_key"),
					info.getString("adunit_id"), "video",
					info.getInt("width"), info.getInt("height"))
					.setMode(info.getInt("isInterstitial"))
					.setVideoType(info.getString("videoType"))
					.setVideoPlacement(info.getString("videoPlacement")).build();
			
			this.activity = activity;
			this.adInfo = config;
			
			adLoader = new VideoAdLoader(activity, config);
			adLoader.setListener(this);
			
			// The container is the requested width and height converted from dp to pixels.
			int width = DisplayUtil.dpToPx(this.activity, info.getInt("width"));
			int height = DisplayUtil.dpToPx(this.activity, info.getInt("height"));

			Rect containerRect = new Rect(0, 0, width, height);
			adLoader.setContainerRect(containerRect);
			
			adLoader.start();
		} catch (JSONException e) {
			AdMixerLog.d("AdMixer Video Load Failed : errorCode - 1, errorMsg : "
					+ "Error Parsing Ad Info");
			responseEvent("onFailedToReceiveAd", 1, "Error Parsing Ad Info");
		}
	}

	/**
	 * A listener without a public responseAXEvent method receives nothing; failures are printed
	 * and swallowed.
	 */
	private void responseEvent(String event, int code, Object obj) {
		if (listener == null)
			return;

		try {
			listener.getClass()
					.getMethod(
							"responseAXEvent",
							Object.class, String.class,
									Integer.class, Object.class).invoke(
							listener, this, event, code, obj);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	private void handleLoadCompleted(int code, Object data) {
		if (listener == null)
			return;

		if (code == 0) {
			AdMixerLog.d("AdMixer videoAd received ad");
			asset = (VideoAdAsset) data;
			// A success status with no asset is still reported as a failure, with code 1 and the
			// message VAST Error.
			if (asset == null) {
				AdMixerLog.d("AdMixer Video Load Failed : errorCode - 1, errorMsg : "
						+ "VAST Error");
				responseEvent("onFailedToReceiveAd", 1, "VAST Error");
				return;
			}

			responseEvent("onReceivedAd", 0, asset);
		} else {
			AdMixerLog.d("AdMixer videoAd failed to receive ad");
			responseEvent("onFailedToReceiveAd", code, data);
		}
	}

	private void sendError(String eventName, ArrayList<String> errors) {
		if (errors == null)
			return;
		
		AdMixerLog.d("sendError : " + eventName);
		for (int i = 0; i < errors.size(); i++) {
			if (TextUtils.isEmpty(errors.get(i)))
				continue;
			
			HttpCommand command = new HttpCommand(activity, (cmd) -> {
			});
			command.setUrl(errors.get(i));
			command.execute();
		}
	}

	/**
	 * Command 5 starts the player activity and returns null, not a display result.
	 */
	public Object sendCommand(int command, Object param1, Object param2) {
		switch (command) {
		case 1:
			setListener(param1);
			break;
		case 3:
			loadAd((Activity) param1, (JSONObject) param2);
			break;
		case 4:
			stop();
			break;
		case 5:
			showInterstitialVideoAd();
			break;
		case 6:
			if (adLoader == null)
				return null;
			return adLoader.getResponse();
		}
		
		return null;
	}

	void setListener(Object listener) {
		this.listener = listener;
	}

	@Override
	public void handleSingleEvent(int event, int status, int errorCode, Object result) {
		switch (event) {
		case 1:
			handleLoadCompleted(status, result);
			break;
		case 1003: // onClosedAd
			responseEvent("onClosedAd", 0, null);
			break;
		case 1004: // onDisplayedAd
			responseEvent("onDisplayedAd", 0, null);
			break;
		case 1005: // onClickedAd
			responseEvent("onClickedAd", 0, null);
			break;
		case 1006: // onCompletion
			responseEvent("onCompletion", 0, null);
			break;
		case 1007: // onSkipped
			responseEvent("onSkipped", 0, null);
			break;
		}
	}

	public void showInterstitialVideoAd() {
		// Needs a prior successful load for the asset. The static listener is set before the
		// activity starts, so its events are routed here.
		Intent intent = new Intent(activity, InterstitialVideoAdActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("VideoAdAsset", asset);
		bundle.putSerializable("AxAdInfo", adInfo);
		intent.putExtras(bundle);
		InterstitialVideoAdActivity.setListener(this);
		activity.startActivity(intent);
	}
}
