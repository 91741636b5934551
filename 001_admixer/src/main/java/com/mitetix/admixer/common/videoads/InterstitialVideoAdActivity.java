/*
 * Shows a full-screen video ad in its own activity. onCreate reads a VideoAdAsset and an AdConfig
 * from the intent extras "VideoAdAsset" and "AxAdInfo", builds a black RelativeLayout, centres an
 * AXAdVideoView in it and hands the view the static listener. setListener has to be called before
 * the activity is created, because onCreate passes on whatever listener is stored at that moment.
 * The lifecycle callbacks forward resume, pause and back presses to the video view. stop() tears
 * the view down, either after a failed setup or in onDestroy when the activity is finishing.
 */
package com.mitetix.admixer.common.videoads;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.core.AXAdVideoView;
import com.mitetix.admixer.common.core.AdConfig;
import com.mitetix.admixer.common.core.AdEventListener;

public class InterstitialVideoAdActivity extends Activity {
    private AdConfig adInfo;
    private VideoAdAsset asset;
    private RelativeLayout container;
    private AXAdVideoView videoView;

    /**
     * Static, so it can be set before any instance exists, and it is shared by every instance.
     * stop() clears it, so each new ad needs its own setListener call.
     */
    private static AdEventListener adListener;

    /**
     * The argument is cast here: an object that is not an AdEventListener throws
     * ClassCastException at once, while null is accepted.
     */
    public static void setListener(Object listener) {
        adListener = (AdEventListener) listener;
    }

    /**
     * Order matters: the listener is cleared first, the video is stopped before the view is
     * dropped, and finish() comes last. Calling this twice throws, because videoView is null after
     * the first call. The container is null when onCreate failed before building it.
     */
    private void stop() {
        AdMixerLog.d("AdMixer InterstitialVideoAd Stopping");
        adListener = null;
        videoView.stopVideo();
        videoView.stop();
        videoView = null;
        if (container != null) container.removeAllViews();
        AdMixerLog.d("AdMixer InterstitialVideoAd Stopped");
        finish();
    }

    /**
     * Chooses by API level. Below 16 it sets the fullscreen window flag. From 16 to 29 it sets the
     * fullscreen system UI flag and hides the action bar. From 30 on, the insets controller hides
     * the status and navigation bars, lets a swipe show them only briefly, and stops the decor
     * from fitting system windows.
     */
    private void setFullScreen() {
        final int version = Build.VERSION.SDK_INT;
        if (version < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (version < Build.VERSION_CODES.R) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        } else {
            WindowInsetsController controller = getWindow().getDecorView().getWindowInsetsController();
            if (controller != null) {
                controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }

            getWindow().setDecorFitsSystemWindows(false);
            ActionBar actionBar = getActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    private void initContainer() {
        // The null guard keeps a second call from replacing the content view with a new, empty
        // layout.
        if (container == null) {
            RelativeLayout.LayoutParams layoutArgs = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            container = new RelativeLayout(this);
            container.setLayoutParams(layoutArgs);
            container.setBackgroundColor(Color.parseColor("#000000"));
            setContentView(container);
        }
    }

    /**
     * Depends on initContainer having run first, since container is used directly. The video fills
     * the width, wraps its height and is centred both ways.
     */
    private void setVideoView() {
        RelativeLayout.LayoutParams layoutArgs = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutArgs.addRule(RelativeLayout.CENTER_IN_PARENT);
        container.addView(videoView, layoutArgs);
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the try block so that the catch block can still send the error tracker
        // through it.
        videoView = new AXAdVideoView(this);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
            }
            // Must come before setContentView, which runs inside initContainer; Android throws if
            // a window feature is requested after content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
            // A missing extra yields null here, and that null is passed on to createView.
            asset = (VideoAdAsset) getIntent().getSerializableExtra("VideoAdAsset");
            adInfo = (AdConfig) getIntent().getSerializableExtra("AxAdInfo");
            videoView.setListener(adListener);
            setFullScreen();
            initContainer();
            setVideoView();
            // Runs after the view is attached to the container, so the ad is built on a view that
            // is already in the layout.
            videoView.createView(adInfo, asset);
            // EventType.toString returns the lowercase event string, so the tracker receives
            // "fullscreen" rather than the constant's name.
            videoView.sendTracker(VideoAdAsset.EventType.FULLSCREEN.toString(), "");
        } catch (Exception e) {
            AdMixerLog.d("AdMixer Video Load Failed : errorCode - 1, errorMsg : " + e.getMessage());
            videoView.sendTracker("error", "");
            adListener.handleSingleEvent(1002, 1, 0, e.getMessage());
            stop();
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the hidden bars each time the window regains focus.
        if (hasFocus) setFullScreen();
    }

    @Override
    protected void onResume() {
        // videoView is null once stop() has run, so resume and pause are forwarded only while the
        // view is alive.
        if (videoView != null) videoView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (videoView != null) videoView.onPause();
        super.onPause();
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is handed to the video view, which closes the ad only while its close button
            // shows; the key is consumed either way.
            videoView.onBackPress();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // A normal close leaves stop() unrun: the video and the shared listener are released here.
        if (isFinishing() && videoView != null) stop();
        super.onDestroy();
    }

}
