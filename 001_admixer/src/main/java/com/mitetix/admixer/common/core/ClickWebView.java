/*
 * WebView for ad content that records whether the user has recently tapped it. Once
 * setTouchListener is installed, each finger lift sets the touched flag, and the first lift also
 * starts a DelayedCommand created with 2000 and tag 1. When that command completes, onComplete
 * clears the flag and the timer. The flag is therefore cleared by the timer started at the first
 * tap, not a later one, unless clearTouched runs sooner. stopLoading cancels the timer and removes
 * the listener.
 */
package com.mitetix.admixer.common.core;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.mitetix.admixer.common.command.Command;
import com.mitetix.admixer.common.command.DelayedCommand;

public class ClickWebView extends WebView implements Command.OnCommandCompletedListener {
    /**
     * Set on ACTION_UP; cleared by the timer's completion or by clearTouched.
     */
    private boolean touched = false;
    /**
     * Non-null only while a click timer is pending.
     */
    DelayedCommand clickTimer;
    
    public ClickWebView(final Context context) {
        // Sets up a transparent view without scrollbars, with JavaScript, DOM storage and wide
        // viewport enabled.
        super(context);
        this.setBackgroundColor(Color.TRANSPARENT);
        this.setInitialScale(100);
        this.setHorizontalScrollbarOverlay(false);
        this.setVerticalScrollbarOverlay(false);
        this.setVerticalScrollBarEnabled(false);
        this.setHorizontalScrollBarEnabled(false);
        this.getSettings().setJavaScriptEnabled(true);
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setUseWideViewPort(true);
        this.getSettings().setDomStorageEnabled(true);
        // Content is always fetched from the network.
        this.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // setMediaPlaybackRequiresUserGesture exists from API 17 on, so the check keeps older
        // devices from calling it.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            this.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
    }
    
    private void markTouched() {
        this.touched = true;
    }
    
    /**
     * Also ends click tracking. setTouchListener must be called again for taps to be recorded.
     */
    @Override
    public void stopLoading() {
        super.stopLoading();
        if (this.clickTimer != null) {
            this.clickTimer.cancel();
            this.clickTimer = null;
        }
        this.setOnTouchListener(null);
    }
    
    public void setTouchListener() {
        this.setOnTouchListener((view, event) -> {
            // Only one timer runs at a time, so repeated taps do not extend the window.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                this.markTouched();
                if (clickTimer == null) {
                    clickTimer = new DelayedCommand(2000, this);
                    clickTimer.setTag(1);
                    clickTimer.execute();
                }
            }
            // Returning false leaves the touch unconsumed, so the WebView still handles it
            // normally.
            return false;
        });
    }
    
    public void clearTouched() {
        this.touched = false;
    }
    
    public boolean isTouched() {
        return this.touched;
    }
    
    @Override
    public void onComplete(Command command) {
        // Tag 1 identifies the click timer among commands reporting here.
        if (command.getTag() == 1) {
            this.clearTouched();
            clickTimer = null;
        }
    }
}
