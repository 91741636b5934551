/*
 * Provides a transparent, script-enabled WebView for ad HTML and remembers whether the user tapped
 * it recently. enableTouchTracking installs a listener that sets the touched flag on each finger
 * lift and starts a two-second DelayedCommand. When that command completes, onComplete clears the
 * flag. WebAdLoader reads isTouched to tell a tap-driven navigation from an automatic one.
 * stopLoading cancels the pending window and removes the listener.
 */
package com.mitetix.admixer.common.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.mitetix.admixer.common.command.Command;
import com.mitetix.admixer.common.command.DelayedCommand;

public class AdWebView extends WebView implements Command.OnCommandCompletedListener {
	private boolean touched = false;
    /**
     * Non-null while a window runs. Further taps in that window set the flag again but do not
     * extend the window.
     */
    DelayedCommand pendingCommand;

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
	public AdWebView(Context context) {
		super(context);
		setBackgroundColor(Color.TRANSPARENT);
		setInitialScale(1);
		setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);

        getSettings().setJavaScriptEnabled(true);
        getSettings().setLoadWithOverviewMode(true);
        getSettings().setUseWideViewPort(true);
        getSettings().setDomStorageEnabled(true);

        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        getSettings().setAppCacheEnabled(false);

        // setMediaPlaybackRequiresUserGesture exists from API 17, which this check admits. It lets
        // ad media start without a tap.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
	}

	private void markTouched() {
		touched = true;		
	}

	@Override
	public void stopLoading() {
		super.stopLoading();
		if(pendingCommand != null) {
			pendingCommand.cancel();
			pendingCommand = null;
		}

        setOnTouchListener(null);
	}

	@SuppressLint("ClickableViewAccessibility")
	public void enableTouchTracking() {
        // Returning false leaves the event to the WebView's normal handling.
        setOnTouchListener((v, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                markTouched();
                // 2초간 tracking
                if (pendingCommand == null) {
                    pendingCommand = new DelayedCommand(2000, this);
                    pendingCommand.setTag(1);
                    pendingCommand.execute();
                }
            }
            return false;
        });
	}

	public void resetTouch() {
		touched = false;
	}

	public boolean isTouched() {
		return touched;
	}
	
	@Override
	public void onComplete(Command command) {
		if (command.getTag() == 1) {
			resetTouch();
			pendingCommand = null;
		}
	}
}
