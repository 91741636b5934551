/*
 * Shows a web-based interstitial ad in a full-screen translucent dialog, driven by integer
 * commands given to sendCommand: set a listener, load, display, stop, or read the loader's
 * response. Loading builds an AdConfig from JSON and starts a WebAdLoader, which reports back
 * through handleSingleEvent. A successful load sets hasAd, which displayAd needs before it forces
 * portrait orientation and shows the dialog. The dialog holds either the plain ad with a corner
 * close button or a popup with one or two colored footer buttons, chosen by the ad type. Close
 * paths run closeDialog, which reports onClosedAd at most once and calls stop to restore
 * orientation and release the loader, dialog and delayed close-button command.
 */
package com.mitetix.admixer.common.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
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
import com.mitetix.admixer.common.util.DisplayUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AXAdInterstitial
		implements
		SingleEventListener,
		DialogInterface.OnDismissListener,
		DialogInterface.OnCancelListener,
		Command.OnCommandCompletedListener {
	/**
	 * Set when a load succeeds and cleared when the ad is displayed or stopped, so each load can
	 * be shown at most once.
	 */
	boolean hasAd;
	/**
	 * Requested orientation saved before displayAd forces portrait, and put back by stop.
	 */
	int lastOrientation;

	boolean displayFired = false; // onDisplayedAd 호출 여부
	boolean closeFired = false; // onClosedAd 호출 여부
	/**
	 * Tag for the delayed command that reveals the close button; onComplete checks it.
	 */
	static final int CID_SHOW_CLOSE = 1;
	private DelayedCommand showCloseCommand;
	private ImageButton closeButton;
	private WebAdLoader adLoader;
	private Dialog dialog;
	private Activity activity;
	private AdConfig adInfo;
	/**
	 * Receives events through a public responseAXEvent(Object, String, Integer, Object) method,
	 * which is called by reflection.
	 */
	private Object listener;

	private void setListener(Object obj) {
		listener = obj;
	}

	private void loadAd(Activity activity, JSONObject info) {
		// A second load is ignored while a loader exists, so stop must run before the same
		// instance loads again.
		if (adLoader != null) {
			AdMixerLog.d("AdMixer Interstitial Already Loaded");
			return;
		}

		try {
			int closeTime = 0;

			// A missing close_delay means no delay, so the close button is visible at once.
			closeTime = info.has("close_delay") ? info
					.getInt("close_delay") : 0;

			// media_key, adunit_id, width, height and interstitial_ad_type are required; a missing
			// key throws JSONException, which is reported as onFailedToReceiveAd with code 1.
			// use_background_alpha defaults to true when absent, and the ad type is the enum
			// constant at the given ordinal.
			AdConfig ai = new AdConfig.Builder(info.getString("media_key"),
					info.getString("adunit_id"), "banner",
					info.getInt("width"), info.getInt("height"))
					.setMode(1).setCloseDelay(closeTime)
					.setUseBackgroundAlpha(!info.has("use_background_alpha") || info
							.getBoolean("use_background_alpha"))
					.setAdType(AdConfig.AdType.values()[info.getInt("interstitial_ad_type")])
					.parsePopupOptions(info.has("popup_option") ? info
							.getJSONObject("popup_option") : new JSONObject())
					.build();

			this.activity = activity;
			adInfo = ai;

			adLoader = new WebAdLoader(activity.getApplicationContext(), ai);
			adLoader.setListener(this);

			Rect rect = new Rect();
			activity.getWindow().getDecorView()
					.getWindowVisibleDisplayFrame(rect);

			// In landscape the right and bottom values are exchanged, so with a zero origin a
			// 1920x1080 frame becomes 1080x1920, matching the portrait orientation the dialog is
			// shown in.
			if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				rect.set(rect.left, rect.top, rect.bottom, rect.right);

			// The container starts at the ad's minimum size in pixels; the layout methods scale it
			// by computeScale.
			int minWidth = DisplayUtil.dpToPx(activity.getApplicationContext(), ai.getMinWidth());
			int minHeight = DisplayUtil.dpToPx(activity.getApplicationContext(), ai.getMinHeight());
			
			Rect containerRect = new Rect(0, 0, minWidth, minHeight);

			adLoader.setContainerRect(containerRect);
			adLoader.setScreenRect(rect);

			adLoader.start();
		} catch (JSONException e) {
			AdMixerLog.d("AdMixer Interstitial Load Failed : errorCode - 1, errorMsg : "
					+ "Error Parsing Ad Info");
			responseEvent("onFailedToReceiveAd", 1, "Error Parsing Ad Info");
		}
	}

	/**
	 * 로드된 광고를 다이얼로그로 노출한다.
	 * 
	 * @return 노출 여부
	 */
	@SuppressLint({ "InlinedApi", "SourceLockedOrientationActivity" })
	private boolean displayAd() {
		AdMixerLog.d("AdMixer Interstitial try to display");
		if (!hasAd) {
			AdMixerLog.d("AdMixer Interstitial has no ad");
			return false;
		}

		if (this.displayFired) {
			AdMixerLog.d("AdMixer Interstitial is already displayed.");
			return false;
		}

		// Cleared here, so a second display needs a new successful load.
		hasAd = false;

		// Saved so stop can restore the activity's own orientation after the dialog closes.
		lastOrientation = activity.getRequestedOrientation();
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		dialog = createAdDialog(adLoader);

		if (adInfo.isUseBackgroundAlpha()) {
			ColorDrawable dw = new ColorDrawable(Color.BLACK);
			// An alpha of 150 out of 255 gives a black dim of about 59% opacity behind the ad.
			dw.setAlpha(150);
			dialog.getWindow().setBackgroundDrawable(dw);
		}

		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		// Only popups honour the back-key option; when it is disabled the dialog is not
		// cancelable, so the back key does not close it.
		if (adLoader.config.getAdType().equals(AdConfig.AdType.Popup)
				&& adLoader.config.getPopupOptions() != null) {
			AdMixerLog.d("AdMixer Interstitial DisableBackKey : "
					+ adLoader.config.getPopupOptions().isBackKeyDisabled());
			dialog.setCancelable(!adLoader.config.getPopupOptions().isBackKeyDisabled());
		}

		dialog.show();

		// Set after show, so closeDialog reports onClosedAd only for an ad that was shown;
		// resetting closeFired allows one close report for this display.
		displayFired = true;
		closeFired = false;
		responseEvent("onDisplayedAd", 0, null);
		sendBeacon(adLoader.webViews.get(0).webView);

		AdMixerLog.d("AdMixer Interstitial displayed");
		return true;
	}

	/**
	 * The code is boxed to Integer to match the reflected signature. getMethod finds only public
	 * methods, and any lookup or invocation failure is printed and swallowed, so a listener
	 * without the method receives nothing.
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

	/**
	 * 광고 로딩 결과
	 * 
	 * @param code
	 * @param msg
	 */
	private void handleLoadCompleted(int code, String msg) {
		// Without a listener the result is dropped and hasAd stays false, so the listener must be
		// set (command 1) before loading (command 3) for displayAd to succeed.
		if (listener == null)
			return;

		if (code == 0) {
			AdMixerLog.d("AdMixer Interstitial received ad");
			hasAd = true;
			responseEvent("onReceivedAd", 0, null);
		} else {
			AdMixerLog.d("AdMixer Interstitial failed to receive ad");
			responseEvent("onFailedToReceiveAd", code, msg);
		}
	}

	private Dialog createAdDialog(WebAdLoader loader) {
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);

		dialog.setOnDismissListener(this);
		dialog.setOnCancelListener(this);

		RelativeLayout layout = createControlLayout();
		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		dialog.setContentView(layout, layoutParams);

		// With a close delay, the close button starts invisible and a DelayedCommand tagged
		// CID_SHOW_CLOSE reveals it in onComplete; closeButton is created only by the basic
		// layout.
		if (adInfo.getCloseDelay() != 0 && closeButton != null) {
			closeButton.setVisibility(View.INVISIBLE);
			showCloseCommand = new DelayedCommand(adInfo.getCloseDelay(), this);
			showCloseCommand.setTag(CID_SHOW_CLOSE);
			showCloseCommand.execute();
		}

		return dialog;
	}

	private RelativeLayout createControlLayout() {
		Context context = activity.getApplicationContext();
		RelativeLayout layout = new RelativeLayout(context);
		// The Basic type gets the ad with a corner close button; every other type gets the popup
		// layout with footer buttons.
		if (adInfo.getAdType().equals(AdConfig.AdType.Basic))
			makeControlLayout(layout);
		else
			makePopupControlLayout(layout);

		return layout;
	}

	private void sendBeacon(WebView webView) {
		if (adLoader == null)
			return;

		adLoader.enableBeacon(webView);
	}

	private void stop() {
		if (adLoader == null)
			return;

		// Orientation is restored only when the ad was displayed, since only displayAd changes it;
		// errors are ignored.
		if (activity != null && displayFired)
			try {
				activity.setRequestedOrientation(lastOrientation);
			} catch (Throwable t) {
			}
		// A later load on this instance can be displayed again.
		displayFired = false;

		AdMixerLog.d("AdMixer Interstitial stopped");
		
		if (activity != null) {
			// runOnUiThread runs the block at once when already on the UI thread and posts it
			// otherwise, so the loader and activity references are cleared only when it runs.
			activity.runOnUiThread(() -> {
				adLoader.stop();
				adLoader = null;
				activity = null;
			});

		}

		adInfo = null;
		hasAd = false;

		// Listeners are removed before dismiss, so the dismiss does not call onDismiss and
		// re-enter closeDialog and stop.
		if (dialog != null) {
			dialog.setOnCancelListener(null);
			dialog.setOnDismissListener(null);
			dialog.dismiss();
			dialog = null;
		}

		// Cancelling the command keeps onComplete from touching the close button after teardown.
		if (showCloseCommand != null) {
			showCloseCommand.cancel();
			showCloseCommand = null;
		}
	}

	/**
	 * 1 sets the listener, 3 loads with an Activity and a JSONObject, 4 stops, 5 displays and
	 * returns a Boolean, and 6 returns the loader's response or null; any other code returns null.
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
			return displayAd();
		case 6:
			if (adLoader == null)
				return null;
			return adLoader.getResponse();
		}

		return null;
	}

	@Override
	public void handleSingleEvent(int event, int status, int errorCode, Object result) {
		// Event 1 is the load result, with status as the code and result as the message. Event 2
		// is a click, reported as onClickedAd only when UrlLauncher opened the URL.
		switch (event) {
		case 1:
			handleLoadCompleted(status, (String) result);
			break;
		case 2:
			if (UrlLauncher.openUrl(activity, (String) result))
				responseEvent("onClickedAd", 0, null);
			break;
		}
	}

	public void onCancel(DialogInterface dialog) {
		AdMixerLog.d("AdMixer Interstitial dialog canceled");
		closeDialog();
	}

	public void onDismiss(DialogInterface dialog) {
		AdMixerLog.d("AdMixer Interstitial dialog dismissed");
		closeDialog();
	}

	private void closeDialog() {
		// Cancel and dismiss can both arrive for one close; the flags limit onClosedAd to one
		// report for a displayed ad, while stop runs every time.
		if (displayFired && !closeFired) {
			closeFired = true;
			responseEvent("onClosedAd", 0, null);
		}
		stop();
	}

	/**
	 * Centers a box of the scaled container size (a 300x250 px container at scale 2 gives 600x500)
	 * that holds the ad view and a close button at its top right.
	 */
	private void makeControlLayout(RelativeLayout relativeLayout) {
		int initWidth = adLoader.containerRect.width();
		int initHeight = adLoader.containerRect.height();
		float scale = adLoader.computeScale();

		int width = (int) (scale * initWidth);
		int height = (int) (scale * initHeight);

		Context context = relativeLayout.getContext();

		RelativeLayout contentLayout = new RelativeLayout(context);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		relativeLayout.addView(contentLayout, layoutParams);

		float ratio = 1f;
		int layoutSize = context.getApplicationContext().getResources()
				.getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;

		// Large screens scale controls by 1.5 and larger screens by 2; smaller sizes use 1.
		if (layoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
			ratio = 1.5f;
		else if (layoutSize > Configuration.SCREENLAYOUT_SIZE_LARGE)
			ratio = 2.0f;

		layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		contentLayout.addView(getView(), layoutParams);

		// With ratio 1.5, truncation gives insets of 7 dp right and top and 22 dp left and bottom,
		// and the button is the 30 dp icon plus those insets, a larger touch target near the
		// corner.
		int right = DisplayUtil.dpToPx(context, (int) (ratio * 5));
		int top = DisplayUtil.dpToPx(context, (int) (ratio * 5));
		int left = DisplayUtil.dpToPx(context, (int) (ratio * 15));
		int bottom = DisplayUtil.dpToPx(context, (int) (ratio * 15));
		int btnWidth = DisplayUtil.dpToPx(context, (int) (ratio * 20)) + left + right;
		int btnHeight = DisplayUtil.dpToPx(context, (int) (ratio * 20)) + top
				+ bottom;

		layoutParams = new RelativeLayout.LayoutParams(btnWidth, btnHeight);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		closeButton = createCloseButton(false);
		closeButton.setPadding(left, top, right, bottom);

		contentLayout.addView(closeButton, layoutParams);
	}

	private View getView() {
		// Sizes the loader's first web view to the same scaled container as the layouts.
		int initWidth = adLoader.containerRect.width();
		int initHeight = adLoader.containerRect.height();

		float scale = adLoader.computeScale();

		int width = (int) (scale * initWidth);
		int height = (int) (scale * initHeight);

		View adView = adLoader.getWebView(0, true);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
				width, height);
		adView.setLayoutParams(layoutParams);

		return adView;
	}

	private void makePopupControlLayout(RelativeLayout relativeLayout) {
		AdMixerLog.d("AdMixer Interstitial Full Popup");
		Context context = relativeLayout.getContext();
		int initWidth = adLoader.containerRect.width();
		int initHeight = adLoader.containerRect.height();

		float scale = adLoader.computeScale();

		int width = (int) (scale * initWidth);
		int height = (int) (scale * initHeight);
		// The footer is 12% of the ad height but at least 55 dp times the screen ratio; a 500 px
		// ad gives 60 px, which is raised to 110 px where 55 dp equals 110 px.
		int buttonHeight = (int) (height * 0.12);

		float ratio = 1.0f;
		int layoutSize = context.getApplicationContext().getResources()
				.getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;
		
		if (layoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
			ratio = 1.5f;
		else if (layoutSize > Configuration.SCREENLAYOUT_SIZE_LARGE)
			ratio = 2.0f;
		
		if(buttonHeight < DisplayUtil.dpToPx(context, 55 * ratio))
			buttonHeight = DisplayUtil.dpToPx(context, 55 * ratio);
		
		context = relativeLayout.getContext();
		RelativeLayout contentLayout = new RelativeLayout(context);
		// The box is tall enough to hold the ad plus the footer.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height
				+ buttonHeight);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		relativeLayout.addView(contentLayout, layoutParams);

		RelativeLayout bottomLayout = new RelativeLayout(context);
		bottomLayout.setBackgroundColor(Color.argb(204, 0, 0, 0));
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		params3.weight = 1.0f;
		params3.setMargins(0, 0, 0, 0);
		contentLayout.addView(bottomLayout, params3);

		layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		bottomLayout.addView(getView(), layoutParams);

		RelativeLayout footerLayout = new RelativeLayout(context);
		footerLayout.setBackgroundColor(adLoader.config.getPopupOptions()
				.getBackgroundColor());

		layoutParams = new RelativeLayout.LayoutParams(width, buttonHeight);
		layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.setMargins(0, 0, 0, 0);
		bottomLayout.addView(footerLayout, layoutParams);

		int leftPadding = (int) (scale * 20);

		// With a single button the padding becomes (width + 60) / 4. For width 600 that is 165 px
		// on the left, plus the same value as the button's right margin, which leaves a centred
		// 270 px button.
		if (!adLoader.config.getPopupOptions().hasRightButton())
			leftPadding = ((width + 60) / 4);

		LinearLayout linearLayout = new LinearLayout(context);
		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		linearLayout.setPadding(leftPadding, 20, 0, 20);

		layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		footerLayout.addView(linearLayout, layoutParams);

		Button button = createColorButton(context, scale, scale,
				adLoader.config.getPopupOptions().getLeftButtonText(),
				adLoader.config.getPopupOptions().getLeftButtonColor(), false);
		
		// The button event is reported before closing, so the listener sees it before onClosedAd.
		button.setOnClickListener((v) -> {
			responseEvent("onLeftButtonClicked", 0, null);
			closeDialog();
		});

		params3 = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
		params3.weight = 1.0f;
		params3.setMargins(0, 0, leftPadding, 0);
		linearLayout.addView(button, params3);

		if (adLoader.config.getPopupOptions().hasRightButton()) {
			button = createColorButton(context, scale, scale,
					adLoader.config.getPopupOptions().getRightButtonText(),
					adLoader.config.getPopupOptions().getRightButtonColor(), false);
			
			button.setOnClickListener((v) -> {
				
				responseEvent("onRightButtonClicked",0,null);
				closeDialog();
			});

			// Both buttons share params3 and its weight, so two buttons split the row equally.
			linearLayout.addView(button, params3);
		}
	}

	/**
	 * The icon is tinted grey with SRC_IN, which keeps its shape but replaces its colours; tapping
	 * runs closeDialog.
	 */
	ImageButton createCloseButton(boolean isLightTheme) {
		ImageButton closeBtn = new ImageButton(
				activity.getApplicationContext());
		Resources resources = activity.getApplicationContext().getResources();

		Bitmap bitmap = (isLightTheme) ? AdCloseIcons.getLightCloseIcon()
				: AdCloseIcons.getCloseIcon();

		BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
		drawable.setColorFilter(Color.parseColor("#a4a4a4"),
				PorterDuff.Mode.SRC_IN);
		closeBtn.setBackgroundColor(Color.TRANSPARENT);
		closeBtn.setImageDrawable(drawable);
		closeBtn.setScaleType(ImageView.ScaleType.FIT_XY);
		closeBtn.setOnClickListener((v) -> closeDialog());
		return closeBtn;
	}

	@SuppressLint("NewApi")
	Button createColorButton(Context context, float scale, float scale2,
			String text, int color, boolean isLightTheme) {
		// The normal state is a top-to-bottom gradient from a lightened (1.36) to a darkened
		// (0.88) shade of the color, and the pressed state reverses it. The border is darkened to
		// 0.67 unless isLightTheme asks for black.
		int topColor = DisplayUtil.adjustColor(color, 1.36f);
		int bottomColor = DisplayUtil.adjustColor(color, 0.88f);
		int borderColor = isLightTheme ? Color.BLACK : DisplayUtil.adjustColor(
				color, 0.67f);

		GradientDrawable drawable1 = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						topColor, bottomColor });
		
		// Stroke width and corner radius grow with scale; at scale 2 that is a 6 px border and a
		// 12 px radius.
		drawable1.setStroke((int) (scale * 3), borderColor);
		drawable1.setCornerRadius(scale * 6);

		GradientDrawable drawable2 = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
						bottomColor, topColor });
		
		drawable2.setStroke((int) (scale * 3), borderColor);
		drawable2.setCornerRadius(scale * 6);
		
		StateListDrawable listDrawable = new StateListDrawable();
		listDrawable.addState(new int[] { android.R.attr.state_pressed },
				drawable2);
		// The wildcard goes last because StateListDrawable uses the first matching state, and the
		// wildcard matches every state.
		listDrawable.addState(StateSet.WILD_CARD, drawable1);

		Button button = new Button(context);
		button.setText(text);
		// Text is black on colors with luminance above 0.5 and white otherwise.
		button.setTextColor(DisplayUtil.getLuminance(color) > 0.5f ? Color.BLACK
				: Color.WHITE);
		button.setPadding(0, 0, 0, 0);
		float ratio = 1.0f;
		
		int layoutSize = context.getApplicationContext().getResources()
				.getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK;

		if (layoutSize == Configuration.SCREENLAYOUT_SIZE_LARGE)
			ratio = 1.5f;
		else if (layoutSize > Configuration.SCREENLAYOUT_SIZE_LARGE)
			ratio = 2.0f;
		
		// 15 dp text, scaled by the same 1.5 or 2 screen-size ratio as the other controls.
		button.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15*ratio);
		button.setTypeface(Typeface.DEFAULT_BOLD);
		
		button.setBackground(listDrawable);

		return button;
	}

	@Override
	public void onComplete(Command command) {
		// Runs when the close delay ends; it reveals the close button and drops the finished
		// command so stop has nothing to cancel.
		if (command.getTag() == CID_SHOW_CLOSE) {
			closeButton.setVisibility(View.VISIBLE);
			showCloseCommand = null;
		}
	}
}
