/*
 * Shows a native ad inside a RelativeLayout and is driven by integer codes passed to sendCommand:
 * 1 sets the listener, 3 loads, 4 stops and 6 returns the controller's ad data. Loading builds an
 * AdConfig from a JSON object and starts a NativeAdController, which reports back through
 * handleSingleEvent. A successful response is parsed into a NativeAdAsset, any chain of VAST
 * wrapper URIs is resolved, and then the binder's layout is inflated and filled. The inflated view
 * stays hidden until every image has loaded through Glide, and only then is onReceivedAd sent.
 * Impression trackers fire on the first qualifying draw, clicks open the ad links and fire click
 * trackers, events reach the listener through reflection, and failures are also posted to a
 * monitoring URL when preferences turn that on.
 */
package com.mitetix.admixer.common.core;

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
import com.mitetix.admixer.common.util.AdIdPreferences;
import com.mitetix.admixer.common.util.AdResponseParser;
import com.mitetix.admixer.common.util.DensityUtils;
import com.mitetix.admixer.common.util.NetworkUtils;
import com.mitetix.admixer.common.util.PreferenceUtils;
import com.mitetix.admixer.common.videoads.VideoAdAsset;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AXAdNativeView extends RelativeLayout implements AdEventListener, View.OnClickListener, Command.OnCommandCompletedListener{
    private Context context;
    /**
     * Held as a plain Object and reached only through reflection in sendEvent, so any object with
     * a public responseAXEvent(Object, String, Integer, Object) method can receive events; while
     * it is null, no events are sent at all.
     */
    private Object listener;
    /**
     * Non-null from a successful load until stop, so it serves both as the "already loaded" guard
     * in load and as the "running" guard in stop.
     */
    private NativeAdController nativeLoader;
    /**
     * Set in load and read later by renderAd for the view binder and by sendMonitoringLog for the
     * payload identity.
     */
    private AdConfig adRequest;
    private NativeAdAsset adAsset;
    private VideoAdAsset videoAsset;
    private NativeAdViewBinder viewBinder;
    private ViewGroup adView;

    private TextView titleView;
    private TextView advertiserView;
    private TextView descriptionView;
    private Button ctaButton;
    private ImageView iconView;
    private ImageView privacyView;
    private NativeMainAdView mainView;
    /**
     * Set when the main view is built from a video asset, and passed as the parameter of
     * onDisplayedAd.
     */
    private boolean hasVideo;
    /**
     * Maps each image URL to the view it loads into and is rebuilt on every renderAd. Because it
     * is keyed by URL, two slots with the same URL become one entry, and the later put wins.
     */
    private HashMap<String, ImageView> imageUrls;
    /**
     * Raw response body, kept so that later failures can attach it to monitoring logs.
     */
    private String responseText;
    /**
     * Keeps impression tracking in dispatchDraw to a single run per instance.
     */
    private boolean displayTracked;

    public AXAdNativeView(Context context) {
        super(context);
    }

    /**
     * Does nothing unless a load has happened. Clearing the listener means late controller
     * callbacks produce no events, and clearing nativeLoader lets load run again afterwards.
     */
    private void stop() {
        if (nativeLoader == null) return;
        AdMixerLog.d("AdMixer NativeAd Stopping");
        nativeLoader.stop();
        nativeLoader = null;
        listener = null;
        this.removeAllViews();
        AdMixerLog.d("AdMixer NativeAd Stopped");
    }

    /**
     * Expects media_key, adunit_id, width and height in the JSON, plus a NativeAdViewBinder object
     * stored under nativeViewBinder. A missing key raises JSONException and is reported as error
     * code 1. Width and height are given in dp and converted to pixels with DensityUtils before
     * they form the bounds.
     */
    private void load(Context context, JSONObject jsonObject) {
        if (nativeLoader != null) {
            AdMixerLog.d("AdMixer Native Already Loaded");
            return;
        }
        try {
            this.adRequest = new AdConfig.Builder(jsonObject.getString("media_key"),
                    jsonObject.getString("adunit_id"),
                    "native",
                    jsonObject.getInt("width"),
                    jsonObject.getInt("height"))
                    .setViewBinder((NativeAdViewBinder) jsonObject.get("nativeViewBinder"))
                    .build();

            this.context = context;
            this.nativeLoader = new NativeAdController(context, adRequest);
            this.nativeLoader.setListener(this);
            int width = DensityUtils.dpToPx(this.context, jsonObject.getInt("width"));
            int height = DensityUtils.dpToPx(this.context, jsonObject.getInt("height"));

            Rect rect = new Rect(0, 0, width, height);
            nativeLoader.setBounds(rect);
            // Results come back through handleSingleEvent, because this view was registered as the
            // controller's listener above.
            nativeLoader.start();

        } catch(JSONException e){
            AdMixerLog.d("AdMixer Native Load Failed : errorCode - 1, errorMsg : " + "Error Parsing Ad Info");
            sendMonitoringLog(e.getMessage(), jsonObject.toString());
            sendEvent("onFailedToReceiveAd", 1, "Error Parsing Ad Info");
        }

    }

    // Delivers the event to the listener's responseAXEvent method via reflection
    private void sendEvent(String adEventType, int errorCode, Object paramObj) {
        if (listener == null) return;
        try {
            // The method is looked up by exact parameter types, so the listener must declare its
            // third parameter as Integer rather than int; errorCode is boxed automatically when
            // the method is invoked.
            Method method = listener.getClass().getMethod("responseAXEvent", Object.class, String.class, Integer.class, Object.class);
            method.invoke(listener, this, adEventType, errorCode, paramObj);
        } catch (Throwable t) {
            // Reflection or listener errors are printed and swallowed, so a listener without a
            // matching method simply receives nothing.
            t.printStackTrace();
        }
    }

    /**
     * A result of 0 means success, with obj holding the response body. Any other result is passed
     * to the listener unchanged as the error code, with obj as its parameter. An early return when
     * no listener is set makes a stopped view ignore late results.
     */
    private void handleAdResult(int result, Object obj){
        if(listener == null) return;
        if(result == 0 ) {
            AdMixerLog.d("AdMixer nativeAd received ad");
            try{
                this.responseText = String.valueOf(obj);
                adAsset = AdResponseParser.parseNativeAd(String.valueOf(obj));
                if(adAsset!=null) {
                    // A non-empty VAST string takes the video path. If that VAST cannot be parsed,
                    // the string is cleared so that the check below falls back to a plain render.
                    if(!TextUtils.isEmpty(adAsset.getVideoVAST())){
                        videoAsset = AdResponseParser.parseVideoAd(adAsset.getVideoVAST());
                        if(videoAsset == null){
                            AdMixerLog.d("AdMixer Native Video VAST Empty");
                            adAsset.setVideoVAST(null);
                            sendMonitoringLog("AdMixer Native Video VAST Empty", obj.toString());
                        } else {
                            // For a parsed VAST, loadVideoVast renders once there is no wrapper
                            // URI left.
                            loadVideoVast();
                        }

                    }

                    // Runs only when no usable video is left. After a successful VAST parse the
                    // string is still set, so loadVideoVast alone decides when to render and the
                    // ad is never rendered twice.
                    if(TextUtils.isEmpty(adAsset.getVideoVAST())) renderAd();

                } else {
                    AdMixerLog.d("AdMixer nativeAd failed to receive ad");
                    sendMonitoringLog("Native Asset parserError", String.valueOf(obj));
                    sendEvent("onFailedToReceiveAd", 1, obj);
                }
            } catch (Exception e) {
                sendMonitoringLog(e.getMessage(), String.valueOf(obj));
                sendEvent("onFailedToReceiveAd", 1, e.getMessage());
            }

        } else {
            AdMixerLog.d("AdMixer nativeAd failed to receive ad");
            sendEvent("onFailedToReceiveAd", result, obj);
        }
    }
    /**
     * Follows VAST wrapper chains. While the asset carries an ad tag URI, this fetches that URI,
     * replaces the asset with the parsed response and calls itself again; once no URI remains, it
     * renders. For example, a wrapper that points to an inline VAST takes one fetch and then
     * renders on the second call.
     */
    private void loadVideoVast() {
        if(!TextUtils.isEmpty(videoAsset.getVASTAdTagURI())) {
            HttpCommand vastCommand = new HttpCommand(this.context, command -> {
                try {
                    // The URI is cleared before parsing, so if the fetched body does not parse,
                    // the kept asset has no URI and the next call renders instead of fetching the
                    // same URL again.
                    videoAsset.setVASTAdTagURI(null);
                    // Expects the command data to be an AdResponse whose JSON body holds the VAST
                    // text under "data"; a missing key leads to the JSONException branch below.
                    VideoAdAsset tmpAsset = AdResponseParser.parseVideoAd(((AdResponse) command.getData()).getBody().getString("data"));
                    videoAsset = (tmpAsset==null) ? videoAsset : tmpAsset;
                    // A final asset with no media files is abandoned without rendering, and the
                    // listener is told of the failure.
                    if(videoAsset != null && videoAsset.getMediaFileList()==null) {
                        fireTrackers("error", videoAsset.getError());
                        AdMixerLog.d("AdMixer Native Video Load Failed : errorCode - 1, errorMsg : " + "VAST Error");
                        adAsset.setVideoVAST(null);
                        sendMonitoringLog("VAST Error", responseText);
                        sendEvent("onFailedToReceiveAd", 1, "VAST Error");
                        return;
                    }
                    loadVideoVast();
                } catch (JSONException e) {
                    sendMonitoringLog(e.getMessage(), responseText);
                    sendEvent("onFailedToReceiveAd", 1, e.getMessage());
                }

            });
            vastCommand.setUrl(videoAsset.getVASTAdTagURI());
            vastCommand.setTag(99);
            vastCommand.execute();
        } else {
            renderAd();
        }

    }

    /**
     * Sends one HTTP request for each non-empty URL in the list, with this view as the completion
     * listener. A null list does nothing.
     */
    private void fireTrackers(String tag, ArrayList<String> trackers) {
        if (trackers == null) return;
        for (int i=0; i<trackers.size(); i++) {

            if (!TextUtils.isEmpty(trackers.get(i))) {
                HttpCommand trackerCommand = new HttpCommand(this.context, this);
                trackerCommand.setUrl(trackers.get(i));
                trackerCommand.execute();
            }
        }
    }

    /**
     * Inflates the binder's layout without a parent, binds each asset into whichever views the
     * layout defines, and collects image URLs for loadImages. A slot whose id is absent from the
     * layout is null and skipped, and a slot whose asset is empty is hidden. The whole ad stays
     * GONE until loadImages decides it is complete.
     */
    private void renderAd() {
        viewBinder = adRequest.getViewBinder();
        adView = (ViewGroup) inflate(context, viewBinder.getLayoutId(), null);
        if(adView == null) return;
        try {
            imageUrls = new HashMap<>();
            titleView = adView.findViewById(viewBinder.getTitleId());
            advertiserView = adView.findViewById(viewBinder.getAdvertiserId());
            ctaButton = adView.findViewById(viewBinder.getCtaId());
            descriptionView = adView.findViewById(viewBinder.getDescriptionId());
            mainView = adView.findViewById(viewBinder.getMainViewId());
            iconView = adView.findViewById(viewBinder.getIconImageId());
            // The privacy badge is created in code on each render, not taken from the layout.
            privacyView = new ImageView(context);
            privacyView.setId(View.generateViewId());

            adView.setVisibility(GONE);
            // Clears any earlier render, so this view holds only the newly inflated layout.
            this.removeAllViews();
            this.addView(adView);

            if(iconView != null) {
                if(!TextUtils.isEmpty(adAsset.getIconImage())) {
                    iconView.setVisibility(VISIBLE);
                    iconView.setAdjustViewBounds(true);
                    imageUrls.put(adAsset.getIconImage(), iconView);
                } else iconView.setVisibility(GONE);
            }

            if(titleView != null) {
                if(!TextUtils.isEmpty(adAsset.getTitle())) {
                    titleView.setVisibility(VISIBLE);
                    titleView.setText(adAsset.getTitle());
                } else titleView.setVisibility(GONE);
            }

            if(advertiserView != null) {
                if(!TextUtils.isEmpty(adAsset.getAdvertiser())) {
                    advertiserView.setVisibility(VISIBLE);
                    advertiserView.setText(adAsset.getAdvertiser());
                } else {
                    advertiserView.setText("");
                    advertiserView.setVisibility(GONE);
                }

            }

            if(descriptionView != null) {
                if(!TextUtils.isEmpty(adAsset.getDescription())) {
                    descriptionView.setVisibility(VISIBLE);
                    descriptionView.setText(adAsset.getDescription());
                } else if(!TextUtils.isEmpty(adAsset.getTitle())){
                    descriptionView.setVisibility(VISIBLE);
                    descriptionView.setText(adAsset.getTitle());
                } else descriptionView.setVisibility(GONE);
            }

            if(mainView != null) {
                // Video takes priority over the main image. Only an image is added to imageUrls,
                // so a video ad can become visible without waiting for a main image.
                if(!TextUtils.isEmpty(adAsset.getVideoVAST())) {
                    mainView.createView(0, 0, videoAsset, listener);
                    mainView.setVisibility(VISIBLE);
                    hasVideo = true;
                } else if(!TextUtils.isEmpty(adAsset.getMainImage())) {
                    mainView.createView(0, 0, adAsset.getMainImage());
                    mainView.setVisibility(VISIBLE);
                    imageUrls.put(adAsset.getMainImage(), mainView.getImageView());
                } else mainView.setVisibility(GONE);
            }

            if(ctaButton != null) {
                // Fixed default label, used when the asset has no CTA text.
                String ctaText = "더보기";

                if(!TextUtils.isEmpty(adAsset.getCta()))
                    ctaText = adAsset.getCta();

                ctaButton.setText(ctaText);
                ctaButton.setOnClickListener(this);
            }


            // The badge is added only when both the image URL and the click URL are present and
            // non-empty. It is a 15 dp square anchored to the top right of the inflated layout.
            if(adAsset.getPrivacy() != null) {
                if(adAsset.getPrivacy().containsKey("imageurl") && adAsset.getPrivacy().containsKey("clickurl")) {
                    if(!TextUtils.isEmpty(adAsset.getPrivacy().get("imageurl")) && !TextUtils.isEmpty(adAsset.getPrivacy().get("clickurl"))) {
                        RelativeLayout.LayoutParams privacyParams = new RelativeLayout.LayoutParams(DensityUtils.dpToPx(context, 15), DensityUtils.dpToPx(context, 15));
                        privacyParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        privacyParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        privacyView.setLayoutParams(privacyParams);
                        adView.addView(privacyView);
                        privacyView.setOnClickListener((v)-> UrlOpener.openUrl(context, Objects.requireNonNull(adAsset.getPrivacy().get("clickurl"))));
                        imageUrls.put(adAsset.getPrivacy().get("imageurl"), privacyView);
                    }
                }
            }

            // The whole ad is clickable and shares onClick with the CTA button.
            adView.setOnClickListener(this);

            loadImages();

        } catch (Exception e) {
            sendMonitoringLog(e.getMessage(), responseText);
            sendEvent("onFailedToReceiveAd", 1, e.getMessage());
        }


    }
    /**
     * Starts one Glide request per image view and counts successes in receivedUrls. The ad becomes
     * visible and onReceivedAd is sent when that count reaches the size of the map; for example,
     * with an icon, a main image and a privacy badge, the third successful load shows the ad. Each
     * failed load hides the ad and sends its own onFailedToReceiveAd.
     */
    private void loadImages(){
        ArrayList<String> receivedUrls = new ArrayList<>();
        for(String imageUrl : imageUrls.keySet()) {
            ImageView imageView = imageUrls.get(imageUrl);
            if(imageView == null) continue;
            RequestOptions options = new RequestOptions();

            if(iconView != null && imageView == iconView) {
                // Only the icon gets rounded corners, with a 30 px radius.
                options.transform(new RoundedCorners(30));
            }
            // Limits the decoded image to 1200 by 1200 px.
            options.override(1200);
            Glide.with(this.context)
                    .load(imageUrl)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            adView.setVisibility(GONE);
                            sendEvent("onFailedToReceiveAd", 1, Objects.requireNonNull(e).getMessage());
                            AdMixerLog.e("ImageLoadError");
                            // Returning false leaves Glide's default failure handling for the
                            // target in place.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            receivedUrls.add(imageUrl);
                            // The ad is shown once every image has finished loading
                            if(receivedUrls.size()==imageUrls.size()) {
                                adView.setVisibility(VISIBLE);
                                sendEvent("onReceivedAd", 0, null);
                            }
                            return false;
                        }
                    })
                    .apply(options)
                    .into(imageView);
        }
        // With no images at all, the ad (video or text only) is shown at once.
        if(imageUrls.size()==0) {
            adView.setVisibility(VISIBLE);
            sendEvent("onReceivedAd", 0, null);
        }

    }


    /**
     * Posts a diagnostic payload only when the monitoring_type preference is non-zero and
     * monitoring_url is non-empty; otherwise it returns without doing anything. The payload
     * combines the ad request identity, the device's network type and carrier, the encoded package
     * name, the message and the raw data.
     */
    private void sendMonitoringLog(String message, String data){
        if(PreferenceUtils.getIntValue(context, "monitoring_type", 0)==0) return;

        String url = PreferenceUtils.getStrValue(context, "monitoring_url", "");
        if(TextUtils.isEmpty(url)) return;

        AdRequestPayload.PayloadBuilder payloadBuilder = new AdRequestPayload.PayloadBuilder(adRequest.getMediaKey(), adRequest.getAdUnitId())
                .setAdFormat(adRequest.getFormat())
                .setFullscreen(adRequest.getLoadMode())
                .setNetwork(NetworkUtils.getNetworkType(context))
                .setCarrier(AdIdPreferences.getCarrierName(context))
                .setPackageName(AdIdPreferences.getEncodedPackageName(context))
                .setMessage(message)
                .setData(data);

        HttpCommand command = new HttpCommand(this.context, this);
        command.setThreadPriority(Thread.NORM_PRIORITY);
        command.setUrl(url);
        command.setMethod("POST");
        command.setBody(payloadBuilder.build().toJsonString());
        command.execute();
    }

    /**
     * Dispatches integer commands for callers that hold this view only as a plain object. Command
     * 3 expects a Context and a JSONObject. Only command 6 can return a value, and it returns null
     * before a load; all other codes, including unknown ones, return null.
     */
    public Object sendCommand(int command, Object param1, Object param2) {
        switch (command) {
            case 1:
                setListener(param1);
                break;
            case 3:
                load((Context) param1, (JSONObject) param2);
                break;
            case 4:
                stop();
                break;
            case 6: {
                if(nativeLoader!=null) return nativeLoader.getAdData();
                break;}
        }

        return null;
    }

    void setListener(Object listener) {
        this.listener = listener;
    }

    /**
     * Completions of tracker, monitoring and click requests are ignored, so their responses have
     * no effect on the ad.
     */
    @Override
    public void onComplete(Command command) {

    }

    /**
     * Only event 1, the ad result, is handled; all other controller events are dropped.
     */
    @Override
    public void handleSingleEvent(int event, int status, int errorCode, Object data) {
        if(event==1) handleAdResult(status, data);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Impression tracking fires on the first draw once the ad view is shown and this view is
        // VISIBLE; displayTracked keeps it to a single run per instance.
        if(!displayTracked && adView!=null && adView.getVisibility() == View.VISIBLE && getVisibility() == View.VISIBLE) {
            // A null tracker map sends no requests, an empty one is reported to monitoring, and
            // otherwise each tracker URL is requested once.
            if(adAsset.getEventTrackers() != null) {
                if(adAsset.getEventTrackers().size()==0) {
                    sendMonitoringLog("eventTrackers is empty", responseText);
                } else {
                    for(String key : adAsset.getEventTrackers().keySet()) {
                        HttpCommand command = new HttpCommand(this.context, this);
                        command.setUrl(adAsset.getEventTrackers().get(key));
                        command.setThreadPriority(Thread.NORM_PRIORITY);
                        command.execute();
                    }
                }

            }
            sendEvent("onDisplayedAd", 0, hasVideo);
            displayTracked = true;
        }
        super.dispatchDraw(canvas);
    }


    /**
     * Opens every link in the asset's link map, but isOpened keeps only the result of the last
     * attempt, so with several links onClickedAd depends on the final one. Click trackers fire
     * whether or not any link opened.
     */
    @Override
    public void onClick(View view) {
        boolean isOpened = false;
        if(adAsset.getLink() != null) {
            for(String key : adAsset.getLink().keySet()) {
                isOpened = UrlOpener.openUrl(this.context, Objects.requireNonNull(adAsset.getLink().get(key)));
            }
        }

        if(adAsset.getClickTrackers() != null) {
            for(String key : adAsset.getClickTrackers().keySet()) {
                HttpCommand command = new HttpCommand(this.context, this);
                command.setUrl(adAsset.getClickTrackers().get(key));
                command.setThreadPriority(Thread.NORM_PRIORITY);
                command.execute();
            }
        }

        if(isOpened) sendEvent("onClickedAd", 0, null);
    }

}
