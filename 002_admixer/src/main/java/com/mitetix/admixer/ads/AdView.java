/*
 * Hosts a rotating banner ad: each load builds a fresh AXAdView inside a centered container,
 * configures it through numbered sendCommand calls, and receives its outcome as string events in
 * responseAXEvent. A received ad is shown at once unless the view is in load-only mode, in which
 * case showAd must be called later. Showing an ad reports an impression, fires DISPLAYED, and then
 * either restarts the reload timer or stops loading when retry is off. Reloading is driven by one
 * delayed handler message, and window attach, visibility and onPause/onResume start and stop
 * loading.
 */
package com.mitetix.admixer.ads;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.Constants;
import com.mitetix.admixer.common.core.AXAdView;
import com.mitetix.admixer.common.util.AdIdPreferences;
import com.mitetix.admixer.common.util.CircleAnimation;
import com.mitetix.admixer.common.util.DensityUtils;
import com.mitetix.admixer.common.util.NetworkUtils;
import com.mitetix.admixer.common.util.ViewUtil;

import org.json.JSONObject;

/**
 * AdView
 * 광고 슬롯을 생성하는 class 이다.
 */
public class AdView extends BaseAdView implements Animation.AnimationListener {
    /**
     * Set through setAdViewListener; every callback copies it into a local first, so the null
     * check and the call use the same reference.
     */
    private AdListener listener = null;
    private View adView = null;
    private RelativeLayout contentView;
    /**
     * True while the window is visible or after an ad has been shown; preStartLoad uses it to
     * allow loads outside load-only mode.
     */
    private boolean isVisible;

    /**
     * Created on first use, this overlay holds a snapshot of the ad for the out animation, and
     * onAnimationEnd hides it again.
     */
    private ImageView adImageCacheView = null;
    private AdAnimation adAnimation = AdAnimation.None;


    /**
     * Invisible 50dp placeholder added by setAlwaysShowAdView(true), so the slot keeps its height
     * while no ad is present.
     */
    private View hiddenView = null;
    private boolean isTouchDown;

    /**
     * Test override for the reload interval, in seconds; any value above zero replaces the
     * interval configured for the ad unit.
     */
    public long testReloadAdInterval = 0L;

    /**
     * Set when an ad arrives and cleared by showAd, so each received ad is shown at most once; it
     * also keeps onAttachedToWindow from starting a new load while an ad is waiting.
     */
    public boolean hasAd = false;

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);

        AdMixerLog.d("AdView created : " + this.getClass().getSimpleName());
        adFormat = "banner";
        isInterstitial = 0;
    }

    /**
     * Returns milliseconds. With testReloadAdInterval = 30 the result is 30000; otherwise it is
     * the ad unit's configured interval, or Constants.defaultTimeout while adInfo is still null.
     */
    private long getRollingInterval() {
        if (testReloadAdInterval > 0)
            return testReloadAdInterval * 1000;

        return adInfo != null ? AdMixer.getInstance().getReloadAdInterval(adInfo.getAdUnitId()) : Constants.defaultTimeout;
    }

    /**
     * Any pending reload is cancelled first, so at most one reload message is queued at a time.
     */
    private void startReloadTimer(final long delay) {
        stopReloadTimer();

        AdMixerLog.d("Reload Timer Delay : " + delay);

        // A zero delay leaves the timer off, and the earlier message has already been cancelled.
        if (delay == 0) return;

        // 3: 리로드 메시지
        Message message = handler.obtainMessage(MSG_TYPE_ADVIEW_RELOAD);
        handler.sendMessageDelayed(message, delay);
    }

    private void stopReloadTimer() {
        handler.removeMessages(MSG_TYPE_ADVIEW_RELOAD);
    }

    /**
     * Example: with contentView at (20, 100) and the ad at (0, 0, 320, 50) inside it, the box
     * becomes (20, 100, 340, 150); a touch at (30, 120) counts and one at (30, 160) does not. With
     * no ad view, no touch counts.
     */
    private boolean isValidTouch(MotionEvent ev) {
        if (adView != null) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();

            // Touch coordinates are relative to this view, and the ad sits in contentView, so its
            // box is moved by contentView's offset; a touch counts only inside that box.
            Rect rect = new Rect(adView.getLeft(), adView.getTop(), adView.getRight(), adView.getBottom());
            rect.offset(contentView.getLeft(), contentView.getTop());
            return rect.contains(x, y);
        }

        return false;
    }

    /**
     * Because this view is the animation listener, onAnimationEnd hides the snapshot overlay when
     * the in animation finishes.
     */
    private void processInAnimation() {
        if (adAnimation == AdAnimation.None)
            return;
        Animation inAnimation = getInAnimation();
        if (inAnimation != null && adView != null) {
            // Circle runs for one second, and every other type runs for half a second.
            if (adAnimation == AdAnimation.Circle) {
                inAnimation.setDuration(1000);
            } else {
                inAnimation.setDuration(500);
            }
            inAnimation.setAnimationListener(this);
            adView.startAnimation(inAnimation);
        }
    }

    /**
     * Covers the slot with a bitmap of the current ad view and animates that bitmap out, so the
     * real view can be shown and animated in underneath at the same time.
     */
    private void processOutAnimation() {
        if (adAnimation == AdAnimation.None)
            return;
        // The overlay is added to contentView even when no out animation follows, so contentView
        // must already exist; createAdView creates it.
        if (adImageCacheView == null) {
            adImageCacheView = new ImageView(getContext());
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            adImageCacheView.setLayoutParams(params);
            adImageCacheView.setScaleType(ImageView.ScaleType.FIT_XY);
            contentView.addView(adImageCacheView);
        }

        if (adView != null) {
            Animation outAnimation = getOutAnimation();
            if (outAnimation == null)
                return;
            // A view that has not been laid out yet has no size to draw into a bitmap, so nothing
            // is animated.
            if (adView.getWidth() <= 0 || adView.getHeight() <= 0)
                return;

            adImageCacheView.setImageBitmap(ViewUtil.getBitmapFromView(adView));
            adImageCacheView.setVisibility(View.VISIBLE);
            adImageCacheView.bringToFront();

            // Fill-after keeps the snapshot at its end position until onAnimationEnd hides it.
            outAnimation.setFillAfter(true);
            outAnimation.setDuration(500);
            adImageCacheView.startAnimation(outAnimation);
        }
    }

    /**
     * Slides start one full view width or height off to one side and end at the resting position;
     * LeftSlide, for example, enters from the right and moves left.
     */
    private Animation getInAnimation() {
        int width = getWidth();
        switch (adAnimation) {
            case LeftSlide:
                return new TranslateAnimation(width, 0, 0, 0);
            case RightSlide:
                return new TranslateAnimation(-width, 0, 0, 0);
            case TopSlide:
                return new TranslateAnimation(0, 0, getHeight(), 0);
            case BottomSlide:
                return new TranslateAnimation(0, 0, -getHeight(), 0);
            case FadeIn:
                return new AlphaAnimation(0.0f, 1.0f);
            case Circle:
                return new CircleAnimation(0f, 359.9f, width / 2, 0f, 0f, false);
        }

        return null;
    }

    /**
     * Out animations move by the screen width rather than the view width. Circle has no out
     * animation and gets null here, which skips the snapshot.
     */
    private Animation getOutAnimation() {
        int screenWidth = DensityUtils.getScreenWidth(getContext());
        switch (adAnimation) {
            case LeftSlide:
                return new TranslateAnimation(0, -screenWidth, 0, 0);
            case RightSlide:
                return new TranslateAnimation(0, screenWidth, 0, 0);
            case TopSlide:
                return new TranslateAnimation(0, 0, 0, -getHeight());
            case BottomSlide:
                return new TranslateAnimation(0, 0, 0, getHeight());
            case FadeIn:
                return new AlphaAnimation(1.0f, 0.0f);
        }

        return null;
    }

    @Override
    public void setAdViewListener(Object listener) {
        this.listener = (AdListener) listener;
    }

    /**
     * AdView의 Animation Type을 지정한다.
     *
     * @param animation
     */
    public void setAdAnimation(AdAnimation animation) {
        adAnimation = animation;
    }

    /**
     * AdView를 항상 표시할 것인지 설정한다.
     * True 설정되어 있는 경우 광고가 없는 경우에도 광고뷰를 표시한다.
     *
     * @param bAlwaysShow
     */
    public void setAlwaysShowAdView(boolean bAlwaysShow) {
        // Load only mode 인 경우, 설정이 의미가 없으므로 return.
        if (isLoadOnly())
            return;

        // 50dp is converted to pixels for the current density, for example 150 px at density 3.0.
        if (bAlwaysShow) {
            hiddenView = new View(getContext());
            int dpHeight = DensityUtils.dpToPx(getContext(), 50);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpHeight);
            hiddenView.setLayoutParams(params);
            hiddenView.setVisibility(View.INVISIBLE);
            addView(hiddenView);
        } else {
            if (hiddenView != null) {
                removeView(hiddenView);
                hiddenView = null;
            }
        }
    }

    /**
     * Clears the attached flag and starts a load with the load-only flag set, so the received ad
     * waits for showAd instead of being displayed.
     */
    public void loadAd() {
        isAttached = false;
        startLoad(true);
    }

    /**
     * Does nothing unless an ad has been received since the last show.
     */
    public void showAd() {
        if (hasAd) {
            processOutAnimation();
            if (adView != null) {
                adView.setVisibility(View.VISIBLE);
                adView.bringToFront();
            }

            processInAnimation();

            hasAd = false;
            isVisible = true;

            // With retry off, stopLoad keeps the ad view, because its removal branch also requires
            // retry, so the shown ad stays on screen while loading ends.
            if (!adInfo.isRetry()) {
                // 재시도 설정값이 'false' 경우, 광고 호출 중지.
                stopLoad();
            } else {
                // 광고 재시도 타이머 시작.
                stopReloadTimer();
                startReloadTimer(getRollingInterval());
            }

            // Report                
            sendImpressionLog(AdMixer.getInstance().getAdUnit(adInfo.getAdUnitId()));

            AdListener tmpListener = listener;
            if (tmpListener != null) {
                tmpListener.onEventAd(this, AdEvent.DISPLAYED);
            }
        }
    }

    /**
     * Outside load-only mode, a load may start only when the window is visible or the view is
     * attached; this check never blocks load-only loads.
     */
    @Override
    protected boolean preStartLoad() {
        if (!isLoadOnly() && !isVisible && !isAttached) {
            return false;
        }

        return true;
    }

    /**
     * The reload timer starts before the ad view is configured, so a load that never answers still
     * ends in the reload handler's failure report.
     */
    @Override
    protected void createAdView() {
        AdMixerLog.d("[AdMixer] start banner");

        // 광고 클릭 설정.
        setClickable(true);

        // 광고 노출 타임아웃 시작.
        startReloadTimer(getRollingInterval());

        // The container is built once and reused; each load adds only a new AXAdView to it.
        if (contentView == null) {
            contentView = new RelativeLayout(getContext());

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            contentView.setLayoutParams(params);
            addView(contentView);
        }
        adView = new AXAdView(baseActivity.getApplicationContext());
        JSONObject data = new JSONObject();

        // A put that throws is ignored, and the options are sent with whatever keys were set.
        try {
            data.put("media_key", AdMixer.getInstance().getMediaKey());
            data.put("adunit_id", adInfo.getAdUnitId());
            data.put("width", AdMixer.getInstance().getWidth(adInfo.getAdUnitId()));
            data.put("height", AdMixer.getInstance().getHeight(adInfo.getAdUnitId()));
        } catch (Exception ignored) {
        }

        RelativeLayout.LayoutParams adParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        adParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adView.setVisibility(View.GONE);

        // The visible rectangle of the container's parent, which is this view, is taken in screen
        // coordinates before the ad view is added.
        Rect rect = new Rect();
        ((View) contentView.getParent()).getGlobalVisibleRect(rect);
        // 명령 2: 영역 설정, 1: 리스너 설정, 3: 옵션 설정
        sendCommand(adView, 2, rect, null);
        contentView.addView(adView, adParams);

        // Passing this as the listener routes the ad view's events back into responseAXEvent.
        sendCommand(adView, 1, this, null);
        sendCommand(adView, 3, data, null);
    }

    @Override
    protected void processHandlerMessage(@NonNull Message msg) {
        switch (msg.what) {
            case MSG_TYPE_ADVIEW_RELOAD:
                // isProcessFinished is still false when the previous load never completed, so the
                // expired timer is reported as a failure. With retry on, that failure also
                // schedules another reload.
                if (!isProcessFinished) {
                    // 광고 재시도 까지 실패 한 경우.
                    AdMixerLog.d("Reload timeout(all tried)");
                    onAdReceiveAdFailed(-2147483644, "Reload failed");

                    // Report                        
                    sendImpressionLog(null);
                }

                // Check background state
                if (AdIdPreferences.isAppInBackground(getContext())) {
                    // Returning here leaves no reload scheduled, and loading resumes only through
                    // onResume, a visibility change, an attach or an explicit load.
                    return;
                }

                if (!NetworkUtils.isNetworkConnected(getContext())) {
                    // 네트워크 연결이 안되면, 타이머만 연장
                    startReloadTimer(Constants.defaultTimeout);
                } else {
                    // The new load keeps the current load-only mode, so a load-only view is not
                    // switched to displaying ads by the reload.
                    AdMixerLog.d("Reloading..." + this);

                    // 이전 큐 중지 및 콜백 제거.
                    stopLoad();

                    // 큐 시작.
                    startLoad(isLoadOnly());
                }
                break;

            case MSG_TYPE_DELAYED_STOP:
                stopLoad();
                break;

            default:
                super.processHandlerMessage(msg);
        }
    }

    // Override

    @Override
    public void responseAXEvent(Object ref, @NonNull String event, Integer intParam, Object objParam) {
        // Event names arrive as strings from the ad view, and names not listed below are ignored.
        AdMixerLog.d("[AdMixer] - adView , Event : " + event + ", intParam : " + intParam + ", objParam : " + (objParam != null ? objParam : ""));

        switch (event) {
            case "onReceivedAd":
                AdMixerLog.d("[AdMixer] received adView");

                // This flag is set before onAdReceived and showAd, since showAd acts only while
                // hasAd is true.
                hasAd = true;

                onAdReceived();

                if (!isLoadOnly()) {
                    AdMixerLog.d("[AdMixer] show adView called");

                    if (!hasAd) {
                        AdMixerLog.d("[AdMixer] has no ad");
                    }
                    showAd();
                }
                break;

            case "onFailedToReceiveAd":
                int errorCode = intParam;
                AdMixerLog.d("[AdMixer] adView error : " + objParam + "(" + errorCode + ")");

                onAdReceiveAdFailed(-2147483640, (String) objParam);
                break;

            // This event is only logged; clicks are reported from dispatchTouchEvent.
            case "onClickedAd":
                AdMixerLog.d("[AdMixer] adView clicked");
                break;
        }
    }

    @Override
    protected void onAdReceived() {
        super.onAdReceived();

        if (isLoadOnly()) {
            // 광고를 받았으나, 노출은 하지 않는 LoadOnly 모드인 경우,
            // 광고 재시도 타이머 중지 및 자동 광고 호출 방지.
            stopReloadTimer();
        }

        AdListener tmpListener = listener;
        if (tmpListener != null) {
            tmpListener.onReceivedAd(this);
        }
    }

    @Override
    protected void onAdLoadFailed(int errorCode, String errorMessage) {
        AdListener tmpListener = listener;
        if (tmpListener != null) {
            tmpListener.onFailedToReceiveAd(this, errorCode, errorMessage);
        }
    }

    /**
     * After the base class handles the failure, this either stops loading or schedules another
     * attempt after DEFAULT_ROLLING_INTERVAL, and only then tells the listener through
     * onAdLoadFailed.
     */
    @Override
    protected void onAdReceiveAdFailed(int errorCode, String errorMessage) {
        super.onAdReceiveAdFailed(errorCode, errorMessage);

        if (!adInfo.isRetry()) {
            stopLoad();
        } else {
            // 광고 재시도 타이머 시작.
            startReloadTimer(DEFAULT_ROLLING_INTERVAL);
        }

        onAdLoadFailed(errorCode, errorMessage);
    }

    @Override
    protected void onAdClicked() {
        AdListener tmpListener = listener;
        if (tmpListener != null) {
            tmpListener.onEventAd(this, AdEvent.CLICK);
        }
    }

    // protected

    @Override
    protected void stopLoad() {
        // 메인 스레드가 아니면 핸들러를 통해 메인 스레드에서 처리한다.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            // View removal must run on the main thread; MSG_TYPE_DELAYED_STOP runs stopLoad there.
            handler.sendMessage(handler.obtainMessage(MSG_TYPE_DELAYED_STOP));
            return;
        }

        // Drops any pending delayed loads posted with this view as their object, so a stop is not
        // followed by a queued start.
        handler.removeMessages(MSG_TYPE_DELAYED_LOAD, this);

        // The ad view is torn down only when retry is on; with retry off, the last shown ad
        // remains.
        if (adView != null && adInfo.isRetry()) {
            adView.setVisibility(View.GONE);

            if (contentView != null) {
                contentView.removeView(adView);
            }

            AdMixerLog.d("[AdMixer] stop adView");

            sendCommand(adView, 4, null, null);
            adView = null;
        }

        stopReloadTimer();

        super.stopLoad();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (isLoadOnly()) {
            return;
        }

        // Becoming visible starts a load that displays its ad, and hiding stops loading before
        // isVisible is cleared.
        if (visibility == View.VISIBLE) {
            isVisible = true;
            startLoad(false);
        } else {
            stopLoad();
            isVisible = false;
        }
    }

    // View
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AdMixerLog.d("AdView onAttachedToWindow");

        if (isLoadOnly()) {
            return;
        }

        // An ad that was received but not yet shown suppresses a new load on reattach.
        if (!hasAd) {
            isAttached = true;
            startLoad(false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AdMixerLog.d("AdView onDetachedFromWindow");

        if (isLoadOnly()) {
            return;
        }

        // Detaching removes the current ad view from the container and then stops loading.
        isAttached = false;

        if (adView != null) {
            adView.setVisibility(View.GONE);

            if (contentView != null) {
                contentView.removeView(adView);
            }
        }

        stopLoad();
    }

    // Activity Lifecycle method

    public void onResume() {
        // Clears the paused flag that onPause set, then restarts loading in the current load-only
        // mode.
        AdMixerLog.d("AdView onResume");
        isPaused = false;

        startLoad(isLoadOnly());
    }

    public void onPause() {
        AdMixerLog.d("AdView onPause");
        isPaused = true;

        // pause 상태에서는, startLoad()가 처리되지 않도록 중지.
        stopLoad();
    }

    /**
     * Removes the ad view from the container without calling stopLoad.
     */
    public void onDestroy() {
        AdMixerLog.d("AdView onDestroy");

        if (adView != null) {
            adView.setVisibility(View.GONE);

            if (contentView != null) {
                contentView.removeView(adView);
            }
        }
    }

    /**
     * Command 6 returns the ad view's data, which is cast to JSONObject.
     */
    @Override
    protected JSONObject getData() {
        return (JSONObject) sendCommand(adView, 6, null, null);
    }

    /**
     * Forces a rotation by stopping and then at once starting a load that displays its ad.
     */
    public void showNextAdView() {
        stopLoad();
        startLoad(false);
    }

    /**
     * A click needs both the down and the up event inside the ad's box. The event is always passed
     * on to super, so the ad view still receives it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isValidTouch(ev))
                    isTouchDown = true;
                break;

            case MotionEvent.ACTION_UP:
                if (isTouchDown && isValidTouch(ev)) {
                    sendClickLog();

                    onAdClicked();
                }
                isTouchDown = false;
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (adImageCacheView != null) {
            adImageCacheView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    /**
     * Animation used when a newly shown ad appears; None skips both the in and the out animation.
     */
    public enum AdAnimation {
        None,

        LeftSlide,

        RightSlide,

        TopSlide,

        BottomSlide,

        FadeIn,

        Circle
    }
}
