/*
 * Shows a native ad inside a RelativeLayout that is driven by integer codes through sendCommand,
 * and reports back by calling responseAXEvent by reflection on whatever listener object was set. A
 * load builds an AdConfig from a JSONObject and starts a NativeAdLoader, whose event 1 hands the
 * response to handleLoadCompleted. That method parses the native asset and, when the asset carries
 * VAST, follows nested VAST tag URIs before building the view. createView inflates the binder's
 * layout and fills its text and image slots, and the ad stays hidden until loadImageResource has
 * every queued image, at which point onReceivedAd is reported. The first visible draw fires
 * impression trackers, and clicks open the asset's links and fire click trackers; the listener
 * must be set before the load completes, because the load-completion path ends early when it is
 * null.
 */
package com.mitetix.admixer.common.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.command.Command;
import com.mitetix.admixer.common.command.HttpCommand;
import com.mitetix.admixer.common.nativeads.NativeAdAsset;
import com.mitetix.admixer.common.nativeads.NativeAdViewBinder;
import com.mitetix.admixer.common.nativeads.NativeMainAdView;
import com.mitetix.admixer.common.util.DisplayUtil;
import com.mitetix.admixer.common.util.ResponseParser;
import com.mitetix.admixer.common.videoads.VideoAdAsset;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AXAdNativeView extends RelativeLayout implements SingleEventListener, View.OnClickListener, Command.OnCommandCompletedListener {
    private Activity activity;
    /**
     * Untyped on purpose. The only thing asked of it is a public responseAXEvent(Object, String,
     * Integer, Object) method. stop nulls it, after which every responseEvent call and
     * handleLoadCompleted return without doing anything.
     */
    private Object listener;
    private NativeAdLoader adLoader;
    /**
     * Set by loadAd and read later by createView for the view binder, so createView can only run
     * after a load has begun.
     */
    private AdConfig adInfo;

    private NativeAdViewBinder viewBinder;

    // Container
    private ViewGroup vgAdView;

    // View
    private TextView tvTitle;
    private TextView tvAdvertiser;
    private Button btnCta;
    private TextView tvDescription;
    /**
     * Shows either the VAST video or the main image, chosen in createView. isNativeMainViewVideo
     * records which one it shows.
     */
    private NativeMainAdView mainAdView;
    private ImageView ivIcon;
    private ImageView ivPrivacy;

    // Load View
    private HashMap<String, ImageView> loadImage;

    // AdAsset
    private NativeAdAsset nativeAdAsset;
    /**
     * Starts as the parsed VAST of the native asset. checkVASTAdTagURI replaces it with each
     * nested VAST asset it fetches.
     */
    private VideoAdAsset videoAdAsset;

    // Tracker
    private boolean isDisplayed;

    // NativeType
    private boolean isNativeMainViewVideo;

    public AXAdNativeView(Context context) {
        super(context);
    }

    /**
     * Does nothing when no load is active. Clearing the listener also silences callbacks that are
     * still pending, such as image loads, because responseEvent checks for null. isDisplayed is
     * left as it is.
     */
    private void stop() {
        if (adLoader == null) {
            return;
        }

        AdMixerLog.d("AdMixer NativeAd Stopping");

        adLoader.stop();
        adLoader = null;
        listener = null;

        removeAllViews();

        AdMixerLog.d("AdMixer NativeAd Stopped");
    }

    /**
     * A single instance runs one load at a time. A second call while a loader exists only logs,
     * until stop clears adLoader.
     */
    private void loadAd(Activity activity, JSONObject adObj) {
        if (adLoader != null) {
            AdMixerLog.d("AdMixer Native Already Loaded");
            return;
        }

        try {
            // media_key, adunit_id, width and height are all required. A missing key or a wrong
            // type throws JSONException, which is reported below as error code 1.
            AdConfig.Builder builder = new AdConfig.Builder(adObj.getString("media_key"), adObj.getString("adunit_id"), "native", adObj.getInt("width"), adObj.getInt("height"));
            // nativeViewBinder travels in the JSONObject as a Java object, not as JSON. The cast
            // needs a NativeAdViewBinder under that key, which createView later uses for the
            // layout and view ids.
            builder.setNativeViewBinder((NativeAdViewBinder) adObj.get("nativeViewBinder"));
            AdConfig adConfig = builder.build();

            this.activity = activity;
            this.adInfo = adConfig;

            adLoader = new NativeAdLoader(activity.getApplicationContext(), adConfig);
            adLoader.setListener(this);

            // The JSON width and height go through DisplayUtil.dpToPx before forming the loader's
            // container rect, which starts at the origin.
            int width = DisplayUtil.dpToPx(activity.getApplicationContext(), (float) adObj.getInt("width"));
            int height = DisplayUtil.dpToPx(activity.getApplicationContext(), (float) adObj.getInt("height"));

            Rect rect = new Rect(0, 0, width, height);
            adLoader.setContainerRect(rect);
            adLoader.start();
        } catch (JSONException e) {
            AdMixerLog.d("AdMixer Native Load Failed : errorCode - 1, errorMsg : " + "Error Parsing Ad Info");
            // If no listener has been set yet, this failure is dropped without notice.
            responseEvent("onFailedToReceiveAd", 1, "Error Parsing Ad Info");
        }
    }

    // The listener is invoked reflectively through its responseAXEvent method
    private void responseEvent(String callback, int errorCode, Object paramObj) {
        if (listener == null) {
            return;
        }

        try {
            Method method = listener.getClass().getMethod("responseAXEvent", Object.class, String.class, Integer.class, Object.class);
            method.invoke(listener, this, callback, errorCode, paramObj);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * Status 0 means the loader succeeded. There are three outcomes: the parse fails and is
     * reported, a VAST string leads to VAST parsing and tag-URI following, or with no VAST
     * createView runs directly.
     */
    private void handleLoadCompleted(int errorCode, Object response) {
        if (listener == null) {
            return;
        }

        if (errorCode == 0) {
            AdMixerLog.d("AdMixer nativeAd received ad");

            try {
                // String.valueOf turns a null response into the text "null" instead of throwing,
                // so the parser decides how to treat it.
                if ((nativeAdAsset = ResponseParser.parseNativeAd(String.valueOf(response))) != null) {
                    if (!TextUtils.isEmpty(nativeAdAsset.getVideoVAST())) {
                        if ((videoAdAsset = ResponseParser.parseVastAd(nativeAdAsset.getVideoVAST())) == null) {
                            AdMixerLog.d("AdMixer Native Video Load Failed : errorCode - 1, errorMsg : " + "VAST Error");
                            // Clearing VideoVAST here ends the load without building a view, and
                            // the listener is told of the failure.
                            nativeAdAsset.setVideoVAST(null);
                            responseEvent("onFailedToReceiveAd", 1, "VAST Error");
                            return;
                        }

                        // This call ends in createView once no unresolved tag URI remains, so the
                        // view is built only after the whole VAST chain is fetched.
                        checkVASTAdTagURI();
                    } else {
                        createView();
                    }
                } else {
                    AdMixerLog.d("AdMixer nativeAd failed to receive ad");
                    responseEvent("onFailedToReceiveAd", 1, response);
                }
            } catch (Exception e) {
                e.printStackTrace();
                responseEvent("onFailedToReceiveAd", 1, e.getMessage());
            }
        } else {
            AdMixerLog.d("AdMixer nativeAd failed to receive ad");
            responseEvent("onFailedToReceiveAd", errorCode, response);
        }
    }

    /**
     * Works recursively. Each round fetches the current asset's tag URI, clears that URI, and
     * parses the body's "data" field. A parsed nested asset replaces the current one; otherwise
     * the current asset is kept. For example, wrapper A points to B and B has no tag URI: round
     * one fetches and adopts B, and round two finds no URI and calls createView. The chain goes on
     * as long as each parsed asset names another URI.
     */
    private void checkVASTAdTagURI() {
        if (!TextUtils.isEmpty(videoAdAsset.getVASTAdTagURI())) {
            HttpCommand httpCommand = new HttpCommand(this.activity, command -> {
                try {
                    // Cleared before parsing, so if the nested parse returns null, the kept asset
                    // has no URI and the next round builds the view rather than fetching the same
                    // URI again.
                    videoAdAsset.setVASTAdTagURI(null);

                    // The command's data must be an AdResponse whose JSON body has a "data"
                    // string. A missing key throws JSONException, which is reported as error 1.
                    VideoAdAsset nestedVAST = ResponseParser.parseVastAd(((AdResponse) command.getData()).getBody().getString("data"));
                    videoAdAsset = nestedVAST != null ? nestedVAST : videoAdAsset;

                    // An asset with no media files fires its error trackers and ends the load, and
                    // the listener is told of the failure.
                    if (videoAdAsset != null && videoAdAsset.getMediaFileList() == null) {
                        sendTracker("error", videoAdAsset.getError());
                        AdMixerLog.d("AdMixer Native Video Load Failed : errorCode - 1, errorMsg : " + "VAST Error");
                        nativeAdAsset.setVideoVAST(null);
                        responseEvent("onFailedToReceiveAd", 1, "VAST Error");
                        return;
                    }

                    checkVASTAdTagURI();
                } catch (JSONException e) {
                    e.printStackTrace();
                    responseEvent("onFailedToReceiveAd", 1, e.getMessage());
                }
            });

            httpCommand.setUrl(videoAdAsset.getVASTAdTagURI());
            httpCommand.setTag(99);
            httpCommand.execute();
        } else {
            createView();
        }
    }

    /**
     * Does nothing for a null list. It fires one HttpCommand for each non-empty URL, and the
     * results go to onComplete, which ignores them.
     */
    private void sendTracker(String type, ArrayList<String> urls) {
        if (urls == null) {
            return;
        }

        for (int index = 0; index < urls.size(); index++) {
            if (!TextUtils.isEmpty(urls.get(index))) {
                HttpCommand httpCommand = new HttpCommand(this.activity, this);
                httpCommand.setUrl(urls.get(index));
                httpCommand.execute();
            }
        }
    }

    /**
     * Each view id is looked up in the inflated layout, and every block below skips a view that is
     * null, so a layout may leave out any element. The ad container stays GONE until
     * loadImageResource reveals it.
     */
    private void createView() {
        viewBinder = this.adInfo.getNativeViewBinder();
        vgAdView = (ViewGroup) inflate(this.activity.getApplicationContext(), viewBinder.getLayoutId(), null);

        if (vgAdView == null) {
            return;
        }

        try {
            loadImage = new HashMap<>();
            tvTitle = vgAdView.findViewById(viewBinder.getTitleId());
            tvAdvertiser = vgAdView.findViewById(viewBinder.getAdvertiserId());
            btnCta = vgAdView.findViewById(viewBinder.getCtaId());
            tvDescription = vgAdView.findViewById(viewBinder.getDescriptionId());
            mainAdView = vgAdView.findViewById(viewBinder.getMainViewId());

            ivIcon = vgAdView.findViewById(viewBinder.getIconImageId());
            // Built on every call but added to the layout only when the asset has privacy data
            // with both an image URL and a click URL.
            ivPrivacy = new ImageView(this.activity.getApplicationContext());
            ivPrivacy.setId(generateViewId());

            vgAdView.setVisibility(View.GONE);
            // Clears any earlier content of this view before the new ad layout is attached.
            removeAllViews();
            addView(vgAdView);

            if (ivIcon != null) {
                if (!TextUtils.isEmpty(nativeAdAsset.getIconImage())) {
                    ivIcon.setVisibility(View.VISIBLE);
                    ivIcon.setAdjustViewBounds(true);
                    // Images are not fetched here. They are queued by URL, and since the map is
                    // keyed by URL, two slots with the same URL keep only the later view.
                    loadImage.put(nativeAdAsset.getIconImage(), ivIcon);
                } else {
                    ivIcon.setVisibility(View.GONE);
                }
            }

            if (tvTitle != null) {
                if (!TextUtils.isEmpty(nativeAdAsset.getTitle())) {
                    tvTitle.setVisibility(View.VISIBLE);
                    tvTitle.setText(nativeAdAsset.getTitle());
                } else {
                    tvTitle.setVisibility(View.GONE);
                }
            }

            if (tvAdvertiser != null) {
                if (!TextUtils.isEmpty(nativeAdAsset.getAdvertiser())) {
                    tvAdvertiser.setVisibility(View.VISIBLE);
                    tvAdvertiser.setText(nativeAdAsset.getAdvertiser());
                } else {
                    // The advertiser text is cleared as well as hidden, so no stale text from the
                    // layout stays behind.
                    tvAdvertiser.setText("");
                    tvAdvertiser.setVisibility(View.GONE);
                }
            }

            if (tvDescription != null) {
                if (!TextUtils.isEmpty(nativeAdAsset.getDescription())) {
                    tvDescription.setVisibility(View.VISIBLE);
                    tvDescription.setText(nativeAdAsset.getDescription());
                } else if (!TextUtils.isEmpty(nativeAdAsset.getTitle())) {
                    tvDescription.setVisibility(View.VISIBLE);
                    tvDescription.setText(nativeAdAsset.getTitle());
                } else {
                    tvDescription.setVisibility(View.GONE);
                }
            }

            if (mainAdView != null) {
                // VideoVAST is still non-empty only when VAST parsing succeeded, because the
                // failure paths null it. The video branch queues no image, so an ad with video and
                // no icon or privacy can leave loadImage empty.
                if (!TextUtils.isEmpty(nativeAdAsset.getVideoVAST())) {
                    mainAdView.createView(0, 0, videoAdAsset, listener);
                    mainAdView.setVisibility(VISIBLE);

                    isNativeMainViewVideo = true;
                } else {
                    if (!TextUtils.isEmpty(nativeAdAsset.getMainImage())) {
                        mainAdView.createView(0, 0, nativeAdAsset.getMainImage());
                        mainAdView.setVisibility(VISIBLE);
                        loadImage.put(nativeAdAsset.getMainImage(), mainAdView.getImageView());
                    } else {
                        mainAdView.setVisibility(View.GONE);
                    }
                }
            }

            if (btnCta != null) {
                // Uses the asset's CTA text, or a fixed default label when the text is empty.
                btnCta.setText(!TextUtils.isEmpty(nativeAdAsset.getCta()) ? nativeAdAsset.getCta() : "더보기");
                btnCta.setOnClickListener(this);
            }

            // The privacy icon appears only when both imageurl and clickurl are present and
            // non-empty. It is a 15 dp square pinned to the top-right of this layout, and tapping
            // it opens clickurl.
            if (nativeAdAsset.getPrivacy() != null && nativeAdAsset.getPrivacy().containsKey("imageurl") && nativeAdAsset.getPrivacy().containsKey("clickurl") && !TextUtils.isEmpty(nativeAdAsset.getPrivacy().get("imageurl")) && !TextUtils.isEmpty(nativeAdAsset.getPrivacy().get("clickurl"))) {
                LayoutParams privacyParams = new LayoutParams(DisplayUtil.dpToPx(activity.getApplicationContext(), 15.0F), DisplayUtil.dpToPx(activity.getApplicationContext(), 15.0F));
                privacyParams.addRule(ALIGN_PARENT_RIGHT);
                privacyParams.addRule(ALIGN_PARENT_TOP);

                ivPrivacy.setLayoutParams(privacyParams);

                vgAdView.addView(ivPrivacy);
                ivPrivacy.setOnClickListener(view -> UrlLauncher.openUrl(activity.getApplicationContext(), Objects.requireNonNull(nativeAdAsset.getPrivacy().get("clickurl"))));

                loadImage.put(nativeAdAsset.getPrivacy().get("imageurl"), ivPrivacy);
            }

            // The whole ad container and the CTA button share onClick, so a tap on either one
            // opens the links and fires the click trackers.
            vgAdView.setOnClickListener(this);

            loadImageResource();
        } catch (Exception e) {
            AdMixerLog.e(e.getMessage());
            responseEvent("onFailedToReceiveAd", 1, e.getMessage());
        }
    }

    /**
     * Success is counted in loadedImage against the number of queued images. For example, with an
     * icon and a main image queued (2 entries), the container is revealed and onReceivedAd is sent
     * only after the second onResourceReady. If any load fails, the container is hidden and a
     * failure is reported, and since the count then never reaches the total, onReceivedAd never
     * follows.
     */
    @SuppressLint("CheckResult")
    private void loadImageResource() {
        ArrayList<String> loadedImage = new ArrayList<>();

        for (String url : loadImage.keySet()) {
            ImageView loadView = loadImage.get(url);

            if (loadView != null) {
                RequestOptions requestOptions = new RequestOptions();

                if (ivIcon != null && loadView == ivIcon) {
                    // Rounded corners apply to the icon alone. The main image and the privacy icon
                    // load square.
                    requestOptions.transform(new RoundedCorners(30));
                }

                // override(1200) asks Glide to size the decoded image to 1200 by 1200 pixels,
                // whatever size the view has.
                requestOptions.override(1200);

                Glide.with(activity.getApplicationContext()).load(url).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        vgAdView.setVisibility(View.GONE);
                        responseEvent("onFailedToReceiveAd", 1, Objects.requireNonNull(e).getMessage());
                        AdMixerLog.e("ImageLoadError");
                        // Returning false lets Glide go on with its normal handling of the result.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        loadedImage.add(url);

                        if (loadedImage.size() == loadImage.size()) {
                            vgAdView.setVisibility(View.VISIBLE);
                            responseEvent("onReceivedAd", 0, null);
                        }
                        return false;
                    }
                }).apply(requestOptions).into(loadView);
            }
        }

        // Covers an ad (video or text only) whose layout queued no images. Without this, neither
        // the reveal nor onReceivedAd would ever happen.
        if (loadImage.size() == 0) {
            vgAdView.setVisibility(View.VISIBLE);
            responseEvent("onReceivedAd", 0, null);
        }
    }

    /**
     * Command codes: 1 sets the listener, 3 loads (param1 an Activity, param2 a JSONObject), 4
     * stops, 6 returns the loader's response. Any other code does nothing and returns null.
     */
    public Object sendCommand(int command, Object param1, Object param2) {
        Object response = null;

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
            case 6:
                // Returns null before any load or after stop, since adLoader is null then.
                if (adLoader != null) {
                    response = adLoader.getResponse();
                }
                break;
        }

        return response;
    }

    /**
     * Receives tracker requests from sendTracker, dispatchDraw and onClick. Their results are not
     * used.
     */
    @Override
    public void onComplete(Command command) {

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
        }
    }

    /**
     * Impression trackers and onDisplayedAd fire on the first draw after the ad view is shown while
     * this view is VISIBLE. isDisplayed keeps them to one time per instance, and stop does not
     * reset it.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        // vgAdView is set only by createView, which runs after nativeAdAsset has been parsed, so
        // the asset is present whenever this branch runs.
        if (!isDisplayed && vgAdView != null && vgAdView.getVisibility() == VISIBLE && getVisibility() == VISIBLE) {
            if (nativeAdAsset.getEventTrackers() != null) {
                for (String key : nativeAdAsset.getEventTrackers().keySet()) {
                    HttpCommand httpCommand = new HttpCommand(activity.getApplicationContext(), this);
                    httpCommand.setUrl(nativeAdAsset.getEventTrackers().get(key));
                    httpCommand.setThreadPriority(Thread.NORM_PRIORITY);
                    httpCommand.execute();
                }
            }

            // Sends true when the main view shows video and false when it shows an image or
            // nothing.
            responseEvent("onDisplayedAd", 0, isNativeMainViewVideo);
            isDisplayed = true;
        }

        super.dispatchDraw(canvas);
    }

    /**
     * Each entry in the link map is opened, but isClicked keeps only the result of the last one
     * opened. Click trackers fire whether or not a link opened, and onClickedAd is sent only when
     * that last open returned true.
     */
    @Override
    public void onClick(View view) {
        boolean isClicked = false;

        if (nativeAdAsset.getLink() != null) {
            for (String key : nativeAdAsset.getLink().keySet()) {
                isClicked = UrlLauncher.openUrl(activity.getApplicationContext(), Objects.requireNonNull(nativeAdAsset.getLink().get(key)));
            }
        }

        if (nativeAdAsset.getClickTrackers() != null) {
            for (String key : nativeAdAsset.getClickTrackers().keySet()) {
                HttpCommand httpCommand = new HttpCommand(activity.getApplicationContext(), this);
                httpCommand.setUrl(nativeAdAsset.getClickTrackers().get(key));
                httpCommand.setThreadPriority(Thread.NORM_PRIORITY);
                httpCommand.execute();
            }
        }

        if (isClicked) {
            responseEvent("onClickedAd", 0, null);
        }
    }
}
