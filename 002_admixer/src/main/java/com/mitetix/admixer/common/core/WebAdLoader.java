/*
 * Requests an HTML ad and shows it in AdWebView instances. start sends the ad request tagged 4
 * through a lambda callback, and loadAd creates a view and loads the response's adm HTML into it.
 * A WebViewClient on each view moves its ViewState through Init, Loading and Loaded. Once no view
 * is Loading, the first completed load sends one success event; a page error before that sends one
 * error event instead. In mode 1, setContainerRect and setScreenRect must both be called before
 * the response arrives, because loadHtml scales the container to the screen.
 */
package com.mitetix.admixer.common.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.Constants;
import com.mitetix.admixer.common.command.HttpCommand;
import com.mitetix.admixer.common.util.AdvertisingIdStore;
import com.mitetix.admixer.common.util.DisplayUtil;
import com.mitetix.admixer.common.util.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * slotId, appKey로 광고를 요청하고, 응답의 HTML을 WebView에 로드한다.
 * start() 이후 getWebView를 통해 View 객체 사용가능.
 */
class WebAdLoader extends EventNotifier {

    /**
     * Loaded is also set on a page error, so it means finished either way.
     */
    enum LoadState {
        Init,
        Loading,
        Loaded
    }

    static class ViewState {
        AdWebView webView;
        LoadState state;
    }

    final private Context context;

    AdConfig config;

    /**
     * loadAd adds one view per response, getWebView indexes into this list, and stop empties it.
     */
    ArrayList<ViewState> webViews = new ArrayList<>();
    private JSONObject response;
    private boolean started = false;
    private HttpCommand command = null;

    /**
     * Latch for the first outcome. Once it is set, no further success or error event is sent, and
     * in mode 0 later page loads enable the beacon instead.
     */
    private boolean allLoaded;
    Rect containerRect;
    Rect screenRect;

    public WebAdLoader(Context context, AdConfig config) {
        this.config = config;
        this.context = context;
    }

    /**
     * Exceptions while reading adm or loading are only printed, and no event is sent for them.
     */
    private void loadAd() {
        AdResponse response = (AdResponse) command.getData();
        if (response.getErrorCode() == 0) {
            try {
                String adm = getResponse().getString("adm");
                ViewState viewState = createWebView();

                AdMixerLog.d("Initial HTML Loading");
                loadHtml(viewState, adm);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            notifyEvent(1, 1, 0, response.getErrorMsg());
        }
    }


    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    private ViewState createWebView() {
        final ViewState viewState = new ViewState();
        // Added before loading so that findState can find the view when its callbacks fire.
        webViews.add(viewState);
        viewState.state = LoadState.Init;
        viewState.webView = new AdWebView(context);

        viewState.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                ViewState viewState = findState(view);
                // onPageFinished can run again for later navigations, and this check lets only the
                // first finish count.
                if (viewState.state == LoadState.Loaded) return;
                viewState.state = LoadState.Loaded;
                // Tracking starts only after the page has loaded, so touches during loading never
                // mark a click.
                viewState.webView.enableTouchTracking();

                if (!allLoaded) {
                    checkAllLoaded();
                } else if (config.getMode() == 0) {
                    enableBeacon(view);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                ViewState viewState = findState(view);
                if (viewState.state == LoadState.Loaded) return;
                viewState.state = LoadState.Loaded;

                if (!allLoaded) {
                    allLoaded = true;
                    notifyEvent(1, 2, 0, "WebView Error");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Only navigation after a recent tap is intercepted. The URL goes out as a click
                // event, the WebView does not follow it, and resetTouch makes one tap yield one
                // click; other navigations load normally. The String overload below applies the
                // same rule.
                AdWebView webView = (AdWebView) view;
                if (webView.isTouched()) {
                    notifyEvent(2, 0, 0, request.getUrl().toString());
                    webView.resetTouch();
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                AdWebView webView = (AdWebView) view;
                if (webView.isTouched()) {
                    notifyEvent(2, 0, 0, url);
                    webView.resetTouch();
                    return true;
                }
                return super.shouldOverrideUrlLoading(view, url);
            }
        });
        return viewState;
    }

    /**
     * In mode 1 the container is scaled and handed to the page as a Device script. Example: a
     * 360x640 px container with scale 1.5 gives 540x960 px, which at density 3 is inserted as
     * Device.width = 180.0 and Device.height = 320.0.
     */
    private void loadHtml(ViewState viewState, String html) {
        AdMixerLog.d(html);
        if (config.getMode() == 1) {
            int w = containerRect.width();
            int h = containerRect.height();
            float scale = computeScale();
            w = (int) (w * scale);
            h = (int) (h * scale);
            float w2 = DisplayUtil.pxToDp(context, w);
            float h2 = DisplayUtil.pxToDp(context, h);
            String device = "<script type=\"text/javascript\">Device = {}; Device.width = " + w2 + ";Device.height = " + h2 + ";</script>";
            html = device + html;
        }

        // Marked Loading before the load, so checkAllLoaded waits for this view.
        viewState.state = LoadState.Loading;
        viewState.webView.loadDataWithBaseURL("http://localhost", html, "text/html", "utf-8", null);
    }

    private ViewState findState(WebView view) {
        for (int i = 0; i < webViews.size(); i++) {
            ViewState viewState = webViews.get(i);
            if (viewState.webView == view) return viewState;
        }
        return null;
    }

    private void checkAllLoaded() {
        int size = webViews.size();
        for (int i = 0; i < size; i++) {
            ViewState state = webViews.get(i);
            // Views still in Init do not hold back the success event; only Loading ones do.
            if (state.state == LoadState.Loading) return;
        }

        allLoaded = true;
        notifyEvent(1, 0);
    }

    public void setContainerRect(Rect rect) {
        if (rect == null) {
            containerRect = null;
            return;
        }

        this.containerRect = new Rect(rect);
        // Only inline mode enforces the minimum size. Mode 1 keeps the rect as given, because
        // loadHtml scales it to the screen.
        if (config.getMode() == 0) {
            int width = DisplayUtil.dpToPx(context, config.getMinWidth());
            int height = DisplayUtil.dpToPx(context, config.getMinHeight());
            if (containerRect.width() < width) {
                containerRect.set(containerRect.left, containerRect.top, containerRect.left + width, containerRect.bottom);
            }
            if (containerRect.height() < height) {
                containerRect.set(containerRect.left, containerRect.top, containerRect.right, containerRect.top + height);
            }
        }
    }

    public void setScreenRect(Rect rect) {
        if (rect == null) {
            screenRect = null;
            return;
        }

        this.screenRect = new Rect(rect);
    }


    public void start() {
        if (started) return;
        started = true;
        AdRequestUrl.Builder request = new AdRequestUrl.Builder(Constants.adReqUrl, config.getMediaKey(), config.getAdUnitId())
                .setAdFormat(config.getFormat())
                .setFullscreen(config.getMode())
                .setNetwork(NetworkUtils.getNetwork(context));

        if (config.getMode() == 1) {
            request.setFullscreenType(config.getAdType());
        }

        if (containerRect != null) {
            int width = (int) DisplayUtil.pxToDp(context, containerRect.width());
            int height = (int) DisplayUtil.pxToDp(context, containerRect.height());
            request.setWidth(width).setHeight(height);
        }
        request.setCarrier(AdvertisingIdStore.getCarrier(context));
        request.setPkgName(AdvertisingIdStore.getPkgName(context));
        command = new HttpCommand(context, param -> {
            if (param.getTag() == 4) {
                response = ((AdResponse)param.getData()).getBody();
                loadAd();
            }
        });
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
        // Each view is blanked and stopped, which also cancels its touch window. It is then
        // detached from its client, so no callbacks reach this loader after stop.
        while (webViews.size() > 0) {
            ViewState viewState = webViews.get(0);
            webViews.remove(0);
            viewState.webView.loadUrl("about:blank");
            viewState.webView.stopLoading();
            viewState.webView.setWebViewClient(null);
            viewState.webView = null;
        }

        AdMixerLog.d("Request Stopped");
        listener = null;
    }

    public JSONObject getResponse() {
        return response;
    }

    /**
     * index must be within webViews. With lazy true, a view still in Init gets the stored adm
     * loaded now; a view from loadAd is already Loading and is returned as it is.
     */
    public WebView getWebView(int index, boolean lazy) {
        ViewState viewState = webViews.get(index);
        if (lazy && viewState.state == LoadState.Init) {
            try {
                loadHtml(viewState, getResponse().getString("adm"));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return viewState.webView;
    }

    protected void enableBeacon(WebView view) {
        // Calls Nas.setSendBeacon in the page, so the ad HTML must define that object for the
        // beacon to start.
        view.loadUrl("javascript:Nas.setSendBeacon()");
    }

    /**
     * Fits the container inside the screen by its limiting side. A 320x480 container (ratio 0.667)
     * against a 1080x1920 screen (ratio 0.5625) is relatively wider, so scale = 1080 / 320 =
     * 3.375, and Popup reduces it to 2.86875. Both rects must be set and have non-zero heights.
     */
    public float computeScale() {

        int w = containerRect.width();
        int h = containerRect.height();
        float scale;
        if (1.0f * w / h > 1.0f * screenRect.width() / screenRect.height()) {
            // scale to screen width;
            scale = 1.0f * screenRect.width() / w;
        } else {
            // scale to screen height;
            scale = 1.0f * screenRect.height() / h;
        }

        if (config.getAdType().equals(AdConfig.AdType.Popup)) {
            scale = (float) (scale * 0.85);
        }

        return scale;
    }
}
