/*
 * Shows a WebView-based interstitial in a full-screen translucent Dialog and reports its lifecycle
 * to a host object through reflection. The host drives it through sendCommand: set the listener,
 * load, show once the controller reports a received ad, and stop. Loading builds an AdConfig from
 * JSON and starts a WebAdController, whose events arrive in handleSingleEvent. Showing forces
 * portrait, builds either a Basic layout with a corner close button or a Popup layout with footer
 * buttons, and sends an impression beacon. The close button, footer buttons, back key and dialog
 * dismissal all go through closeAd, which reports the close once and then calls stop() to tear
 * everything down and restore orientation.
 */
package com.mitetix.admixer.common.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.command.Command;
import com.mitetix.admixer.common.command.DelayedCommand;
import com.mitetix.admixer.common.util.DensityUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

public class AXAdInterstitial implements AdEventListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener, Command.OnCommandCompletedListener{
    /**
     * Set only when the controller reports a successful load while a listener is attached; show()
     * clears it, so one loaded ad is displayed at most once, and stop() clears it too.
     */
    boolean adReady;
    /**
     * True from a successful show() until stop(); it gates the orientation restore in stop() and
     * the close event in closeAd().
     */
    boolean displayed = false;
    /**
     * Keeps a second onClosedAd from being sent for the same display; show() resets it to false.
     */
    boolean closed = false;
    int savedOrientation;

    /**
     * Non-null from loadAd until the UI-thread part of stop() runs; while it is set, a repeated
     * loadAd does nothing.
     */
    private WebAdController controller;
    private Dialog dialog;
    /**
     * Pending close-delay timer; stop() cancels and drops it, and onComplete clears it when it
     * fires.
     */
    private DelayedCommand delayedCommand;
    private AdConfig adInfo;
    private ImageButton closeButton;
    private Activity activity;
    /**
     * Any object with a public responseAXEvent(Object, String, Integer, Object) method; sendEvent
     * delivers events to it by reflection.
     */
    private Object listener;

    // 내부 함수
    private void setListener(Object listener) {
        this.listener = listener;
    }

    /**
     * The context must be an Activity, because it is cast and its window and orientation are used.
     * The keys media_key, adunit_id, width, height and interstitial_ad_type are required; if any
     * is missing or not convertible, the JSONException branch reports error code 1.
     */
    private void loadAd(Object context, JSONObject adInfo) {
        if (controller != null){
            AdMixerLog.d("AdMixer Interstitial Already Loaded");
            return;
        }

        try{

            // interstitial_ad_type is an ordinal into AdConfig.AdType.values(). When absent,
            // close_delay defaults to 0, meaning no delay, and popup_option defaults to an empty
            // object.
            AdConfig.Builder builder = new AdConfig.Builder(
                    adInfo.getString("media_key"),
                    adInfo.getString("adunit_id"),
                    "banner",
                    adInfo.getInt("width"),
                    adInfo.getInt("height"))
                    .setLoadMode(1)
                    .setCloseDelay(adInfo.has("close_delay") ? adInfo.getInt("close_delay") : 0)
                    .setUseBackgroundAlpha(adInfo.has("use_background_alpha") ? adInfo.getBoolean("use_background_alpha") : true)
                    .setAdType(AdConfig.AdType.values()[adInfo.getInt("interstitial_ad_type")])
                    .setPopupOptions(adInfo.has("popup_option") ? adInfo.getJSONObject("popup_option") : new JSONObject());

            this.adInfo = builder.build();

            this.activity = (Activity)context;
            this.controller = new WebAdController(this.activity.getApplicationContext(), this.adInfo);
            this.controller.setListener(this);

            Rect bounds = new Rect(); // 최대 Container 크기
            this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(bounds);
            // In landscape the right and bottom values are exchanged, so a frame at 0,0 measuring
            // 1920x1080 is passed as 1080x1920, matching the portrait orientation that show()
            // forces.
            if (this.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                bounds.set(bounds.left, bounds.top, bounds.bottom, bounds.right);
            Context app = this.activity.getApplicationContext();
            // The configured size is in dp; for example, 320 dp becomes 640 px on a density-2
            // screen.
            int width = DensityUtils.dpToPx(app, this.adInfo.getWidth());
            int height = DensityUtils.dpToPx(app, this.adInfo.getHeight());
            Rect adSize = new Rect(0,0,width,height); // 광고사이즈 (위치는 0,0 고정)

            this.controller.setBounds(adSize);
            this.controller.setContainer(bounds);

            // The outcome comes back through handleSingleEvent with event 1, which leads to
            // onReceivedAd or onFailedToReceiveAd.
            this.controller.start();
        }
        catch(JSONException e){
            AdMixerLog.d(new StringBuilder()
                    .append("AdMixer Interstitial Load Failed : errorCode - 1, errorMsg : ")
                    .append("Error Parsing Ad Info")
                    .toString());
            this.sendEvent("onFailedToReceiveAd", 1, "Error Parsing Ad Info");
        }
    }

    /**
     * Returns false when no ad is ready or one is already displayed; true only after the dialog is
     * shown.
     */
    private boolean show()
    {
        AdMixerLog.d("AdMixer Interstitial try to display");

        if (adReady){
            if (displayed)
            {
                AdMixerLog.d("AdMixer Interstitial is already displayed.");
                return false;
            }

            // Cleared first, so a second show() for the same load reports no ad instead of opening
            // another dialog.
            adReady = false;
            // Must be read before setRequestedOrientation overwrites it; stop() puts it back.
            savedOrientation = activity.getRequestedOrientation();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            // Create Dialog & Display
            dialog = createDialog( this.controller);

            // "use_background_alpha" defaults to true. When set, the dialog background is dimmed
            // with black at alpha 150 of 255.
            if (adInfo.isUseBackgroundAlpha()) {
                ColorDrawable back = new ColorDrawable(Color.BLACK);
                back.setAlpha(150);
                dialog.getWindow().setBackgroundDrawable(back);
            }

            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            // Only Popup ads that have popup options honour the disable-back-key option. When it
            // is set the dialog is not cancelable, so the back key never reaches onCancel.
            if(this.controller.config.getAdType().equals(AdConfig.AdType.Popup) && this.controller.config.getPopupOptions() != null) {
                AdMixerLog.d("AdMixer Interstitial DisableBackKey : " + this.controller.config.getPopupOptions().isDisableBackKey());
                dialog.setCancelable(!this.controller.config.getPopupOptions().isDisableBackKey());
            }
            dialog.show();

            displayed = true;
            closed = false;
            sendEvent("onDisplayedAd", 0, null);

            // display impression
            sendBeacon(controller.pages.get(0).view);
            AdMixerLog.d("AdMixer Interstitial displayed");
            return true;
        }

        AdMixerLog.d("AdMixer Interstitial has no ad");
        return false;
    }

    /**
     * 각종 이벤트를 호출자에게 전파함.
     * @param eventName - 이벤트 명
     * @param errorCode - 이벤트 Error Code.
     * @param errorMsg - 이벤트 메시지.
     */
    private void sendEvent(String eventName, int errorCode, Object errorMsg) {
        if(this.listener == null)
            return;

        // errorCode is boxed to Integer to match the looked-up signature. If the listener lacks
        // the method or the method throws, only a stack trace is printed, so event delivery never
        // throws to the caller.
        try{
            Method method = this.listener.getClass().getMethod(
                    "responseAXEvent",
                    Object.class, // AdView Object
                    String.class, // eventName
                    Integer.class, // ErrorCode
                    Object.class); // ErrorMessage

            method.invoke(this.listener, this, eventName, errorCode, errorMsg);
        }
        catch(Throwable t)
        {
            t.printStackTrace();
        }
    }

    /**
     * With no listener the result is dropped: adReady stays false and a later show() reports no
     * ad. resultCode 0 means success; any other value is forwarded as the error code along with
     * errorMsg.
     */
    private void onAdReceived(int resultCode, String errorMsg)
    {
        if(this.listener == null)
            return;

        if( resultCode == 0 ){
            AdMixerLog.d("AdMixer Interstitial received ad");
            adReady = true;
            sendEvent("onReceivedAd", 0, null);
        }
        else{
            AdMixerLog.d("AdMixer Interstitial failed to receive ad");
            sendEvent("onFailedToReceiveAd", resultCode, errorMsg);
        }
    }

    private Dialog createDialog(WebAdController controller)
    {
        // Translucent, title-less full-screen dialog owned by the activity; this object handles
        // both its cancel and dismiss callbacks.
        dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setOnDismissListener(this);
        dialog.setOnCancelListener(this);

        // create layout
        RelativeLayout layout = createLayout();
        dialog.setContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        // With a close delay, the close button stays hidden until the DelayedCommand tagged 1
        // completes in onComplete. Only buildBasicLayout creates a close button.
        if(this.adInfo.getCloseDelay() != 0 && this.closeButton != null) {
            this.closeButton.setVisibility(View.INVISIBLE);
            delayedCommand = new DelayedCommand(this.adInfo.getCloseDelay(), this);
            delayedCommand.setTag(1);
            delayedCommand.execute();
        }

        return dialog;
    }

    private RelativeLayout createLayout()
    {
        Context context = activity.getApplicationContext();

        RelativeLayout layout = new RelativeLayout(context);

        // Basic gets the ad with a top-right close button; every other type gets the popup layout
        // with footer buttons.
        if(this.adInfo.getAdType().equals(AdConfig.AdType.Basic))
            this.buildBasicLayout(layout);
        else
            this.buildPopupLayout(layout);

        return layout;
    }

    private void buildBasicLayout(RelativeLayout layout)
    {
        // The ad bounds are multiplied by the controller's scale; for example, 640x960 px at scale
        // 1.5 gives a 960x1440 px box centred in the dialog.
        int w = this.controller.bounds.width();
        int h = this.controller.bounds.height();
        float scale = this.controller.computeScale();

        w = (int) (w * scale);
        h = (int) (h * scale);

        Context context = layout.getContext();

        RelativeLayout contentLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(w, h);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        layout.addView(contentLayout, layoutParams);

        float buttonSizeRatio = 1f;

        // Button sizes grow with the screen size class: 1x up to normal, 1.5x for large, and 2x
        // for anything above large.
        int screenSize = context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            buttonSizeRatio = 1.5f;
        }
        else if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            buttonSizeRatio = 2f;
        }

        layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        contentLayout.addView(createAdView(), layoutParams);

        // BASIC의 경우 항상 Custom 버튼 처리
        int paddingLeft = (int) (buttonSizeRatio * 15f);
        int paddingTop = (int) (buttonSizeRatio * 5f);
        int paddingRight = (int) (buttonSizeRatio * 5f);
        int paddingBottom = (int) (buttonSizeRatio * 15f);
        int containerWidth = (int) (buttonSizeRatio * 20f);
        int containerHeight = (int) (buttonSizeRatio * 20f);

        // The button's touch area is the icon box plus its padding, each converted from dp. With
        // ratio 1.5 the parts are 22, 7 and 30, so it is 59 dp square, and the larger left and
        // bottom padding pushes the icon toward the top-right corner.
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(
                DensityUtils.dpToPx(context, paddingLeft) + DensityUtils.dpToPx(context, paddingRight) + DensityUtils.dpToPx(context, containerWidth),
                DensityUtils.dpToPx(context, paddingTop) + DensityUtils.dpToPx(context, paddingBottom) + DensityUtils.dpToPx(context, containerHeight));

        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        closeButton = createCloseButton(false);
        closeButton.setPadding(DensityUtils.dpToPx(context, paddingLeft),
                DensityUtils.dpToPx(context, paddingTop),
                DensityUtils.dpToPx(context, paddingRight),
                DensityUtils.dpToPx(context, paddingBottom));

        contentLayout.addView(closeButton, closeParams);
    }

    private View createAdView()
    {
        int w = this.controller.bounds.width();
        int h = this.controller.bounds.height();
        float scale = this.controller.computeScale();

        w = (int) (w * scale);
        h = (int) (h * scale);

        // Returns page 0's WebView sized to the scaled bounds. Callers add it with their own
        // layout params, which replace these.
        View adView = this.controller.getWebView(0, true);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
        adView.setLayoutParams(params);
        return adView;

    }

    private void buildPopupLayout(RelativeLayout layout)
    {
        AdMixerLog.d("AdMixer Interstitial Full Popup");

        double footerRatio = 0.12;
        Context context = layout.getContext();

        int w = this.controller.bounds.width();
        int h = this.controller.bounds.height();
        float scale = this.controller.computeScale();

        w = (int) (w * scale);
        h = (int) (h * scale);

        // The footer is 12% of the scaled ad height, raised to the minimum below. For example, h =
        // 1000 px gives 120 px, but at density 3 and ratio 1 the minimum is 165 px, so the footer
        // becomes 165 px.
        int footerHeight = (int) (h * footerRatio);
        float buttonSizeRatio = 1f;

        int screenSize = context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            buttonSizeRatio = 1.5f;
        }
        else if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            buttonSizeRatio = 2f;
        }

        float minSize = buttonSizeRatio * 55f;
        // The footer has a minimum height of 55 dp, times the screen ratio; both sides are pixels.
        if (footerHeight < DensityUtils.dpToPx(context, minSize))
            footerHeight = DensityUtils.dpToPx(context, minSize);


        RelativeLayout contentLayout = new RelativeLayout(context);
        // The centred content box is tall enough for the ad plus the footer.
        RelativeLayout.LayoutParams contentParams = new RelativeLayout.LayoutParams(w, h+footerHeight);
        contentParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        layout.addView(contentLayout, contentParams);

        RelativeLayout bottomLayout = new RelativeLayout(context);
        // Dark backdrop at alpha 204 of 255 behind the ad and the footer.
        bottomLayout.setBackgroundColor(Color.argb(204, 0, 0, 0));
        LinearLayout.LayoutParams bplp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        bplp.weight = 1f;
        bplp.setMargins(0,0,0,0);

        contentLayout.addView(bottomLayout, bplp);

        RelativeLayout.LayoutParams adLayoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                h);

        bottomLayout.addView(createAdView(), adLayoutParams);

        RelativeLayout footerLayout = new RelativeLayout(context);
        // The footer is pinned to the bottom and spans the ad width; its colour comes from the
        // popup options.
        footerLayout.setBackgroundColor(controller.config.getPopupOptions().getButtonFrameColor());
        RelativeLayout.LayoutParams flp = new RelativeLayout.LayoutParams(w, footerHeight);
        flp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        flp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        flp.setMargins(0, 0, 0, 0);

        bottomLayout.addView(footerLayout, flp);

        // With two buttons, the spacing is 20 px times scale. With one button it is (w+60)/4, used
        // as both left padding and right margin; w = 1000 gives 265 px on each side, leaving a 470
        // px button in the middle.
        int buttonLeftSpacing = (int) (20f * scale);

        if(!controller.config.getPopupOptions().isUseRightButton())
            buttonLeftSpacing = (w+60)/4;

        LinearLayout buttonLayout = new LinearLayout(context);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        // The vertical padding is a fixed 20 px and is not scaled.
        buttonLayout.setPadding(buttonLeftSpacing,20,0,20);

        footerLayout.addView(buttonLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        View button1 = createPopupButton(context, scale, scale, controller.config.getPopupOptions().getLeftButtonText(), controller.config.getPopupOptions().getLeftButtonColor(), false);

        // Each footer button sends its own click event and then closes the ad, which also sends
        // onClosedAd.
        button1.setOnClickListener((View v) ->
        {
            sendEvent("onLeftButtonClicked", 0, null);
            closeAd();
        });

        // Width 0 with weight 1 splits the row equally between one or two buttons; the right
        // button reuses the same params object.
        LinearLayout.LayoutParams btnLayoutParam = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        btnLayoutParam.weight = 1f;
        btnLayoutParam.setMargins(0, 0, buttonLeftSpacing,0);
        buttonLayout.addView(button1, btnLayoutParam);

        if(controller.config.getPopupOptions().isUseRightButton()) {
            View button2 = createPopupButton(context, scale, scale, controller.config.getPopupOptions().getRightButtonText(), controller.config.getPopupOptions().getRightButtonColor(), false);

            button2.setOnClickListener((View v) ->
            {
                sendEvent("onRightButtonClicked", 0, null);
                closeAd();
            });

            buttonLayout.addView(button2, btnLayoutParam);
        }
    }

    private void sendBeacon(WebView view){
        if(this.controller == null)
            return;

        this.controller.sendBeacon(view);
    }

    /**
     * Returns at once when nothing is loaded. Orientation is restored only if the ad was shown,
     * because only show() sets savedOrientation.
     */
    private void stop() {
        if (this.controller == null)
            return;

        if (this.activity != null){
            if (displayed)
            {
                try
                {
                    activity.setRequestedOrientation(savedOrientation);
                }
                catch (Throwable t)
                {
                    // just skip...
                }
            }
        }
        // A later load on this instance can be shown again.
        displayed = false;

        AdMixerLog.d("AdMixer Interstitial stopped");

        // The controller is stopped, and controller and activity are cleared, on the UI thread;
        // the remaining fields are cleared at once on the calling thread.
        if(this.activity != null)
            this.activity.runOnUiThread(()->{
                controller.stop();
                controller = null;
                activity = null;
            });

        adInfo = null;
        adReady = false;

        if(null != dialog){
            // The listeners are removed before dismiss, so dismissing here does not call onDismiss
            // and re-enter closeAd.
            dialog.setOnCancelListener(null);
            dialog.setOnDismissListener(null);
            dialog.dismiss();
            dialog = null;
        }

        // The pending close delay is cancelled so that it does not fire after the ad is gone.
        if(delayedCommand != null){
            delayedCommand.cancel();
            delayedCommand = null;
        }
    }

    /**
     * closed limits onClosedAd to one per display; stop() runs every time, even when nothing was
     * displayed.
     */
    private void closeAd() {

        if (displayed && !closed)
        {
            closed = true;
            sendEvent("onClosedAd", 0, null);
        }

        stop();
    }

    /**
     * Command codes: 1 sets the listener, 3 loads, 5 shows and returns a Boolean, 4 stops, and 6
     * returns ad data. Every other code returns null.
     */
    public Object sendCommand(int command, Object param1, Object param2) {
        switch (command){
            case 1:
                setListener(param1);
                break;
            case 3:	// 광고 요청
                loadAd(param1, (JSONObject) param2);
                break;
            case 5:	// 광고 보이기.
                return show();
            case 4:	// 광고 종료
                stop();
                break;
            case 6:
                // Returns null when nothing is loaded.
                if(this.controller != null)
                    return this.controller.getAdData();
        }
        return null;
    }

    @Override
    public void handleSingleEvent(int event, int resultCode, int errorCode, Object data) {
        // Event 1 carries the load result, with data as the error message. Event 2 carries a click
        // URL, and onClickedAd is sent only if UrlOpener reports that it opened the URL.
        switch (event){
            case 1:
                this.onAdReceived(resultCode, (String)data);
                return;
            case 2:
                if(UrlOpener.openUrl(this.activity, (String)data ))
                    this.sendEvent("onClickedAd", 0, null);
                return;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reached through the back key, and only when the dialog is cancelable.
        AdMixerLog.d("AdMixer Interstitial dialog canceled");
        closeAd();
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        AdMixerLog.d("AdMixer Interstitial dialog dismissed");
        closeAd();
    }

    ImageButton createCloseButton(boolean isBig)
    {
        // Called here only with false, which gives the small icon; SRC_IN tints it gray while
        // keeping the icon's alpha shape.
        ImageButton btn = new ImageButton(activity.getApplicationContext());
        Resources res = activity.getApplicationContext().getResources();
        BitmapDrawable drawable = new BitmapDrawable(res, isBig ? BitmapResources.getBigCloseIcon() : BitmapResources.getCloseIcon());

        drawable.setColorFilter(Color.parseColor("#a4a4a4"), PorterDuff.Mode.SRC_IN);

        btn.setBackgroundColor(Color.TRANSPARENT);
        btn.setImageDrawable(drawable);
        btn.setScaleType(ImageView.ScaleType.FIT_XY);
        btn.setOnClickListener((View v) -> closeAd());

        return btn;
    }

    Button createPopupButton(Context context, float scale, float scaleY, String text, int color, boolean isDark)
    {
        // A light and a dark shade of the base colour form a top-to-bottom gradient; the pressed
        // state swaps them, so the button looks inverted while held.
        int color1 = DensityUtils.darkenColor(color, 1.36f);
        int color2 = DensityUtils.darkenColor(color, 0.88f);

        // The stroke is black when isDark is set, otherwise a darker shade of the base colour.
        int stroke = isDark ? Color.BLACK : DensityUtils.darkenColor(color, 0.67f);

        GradientDrawable gradientDrawable1 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color1, color2});
        gradientDrawable1.setStroke((int) (3 * scale), stroke);
        gradientDrawable1.setCornerRadius(6 * scale);

        GradientDrawable gradientDrawable2 = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{color2, color1});
        gradientDrawable2.setStroke((int) (3 * scale), stroke);
        gradientDrawable2.setCornerRadius(6 * scale);

        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, gradientDrawable2);
        stateListDrawable.addState(StateSet.WILD_CARD, gradientDrawable1);

        Button btn = new Button(context);
        btn.setText(text);

        float contrast = DensityUtils.getColorLuminance(color);
        // Text is black on colours with luminance above 0.5 and white otherwise, for contrast.
        if (contrast > 0.5f)
            btn.setTextColor(Color.BLACK);
        else
            btn.setTextColor(Color.WHITE);

        btn.setPadding(0, 0, 0, 0);

        float buttonSizeRatio = 1f;

        int screenSize = context.getApplicationContext().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            buttonSizeRatio = 1.5f;
        }
        else if (screenSize > Configuration.SCREENLAYOUT_SIZE_LARGE)
        {
            buttonSizeRatio = 2f;
        }

        // 15 dp text, scaled 1.5x or 2x on large and larger screens.
        btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, buttonSizeRatio * 15f);
        btn.setTypeface(Typeface.DEFAULT_BOLD);

        btn.setBackground(stateListDrawable);

        return btn;
    }

    @Override
    public void onComplete(Command command) {
        // Tag 1 marks the close-delay timer started in createDialog; when it completes, the close
        // button is shown.
        if(command.getTag() == 1){
            this.closeButton.setVisibility(View.VISIBLE);
            delayedCommand = null;
        }
    }
}
