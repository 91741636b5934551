/*
 * Loads an HTML ad into WebViews and reports through EventDispatcher. start sends the ad request
 * tagged 4. When it completes, onDataReady creates a ClickWebView page and loads the adm markup.
 * The page's WebViewClient then reports event 1: status 0 once no page is still Loading, status 2
 * on a WebView error; a failed response gives status 1. Navigations that follow a touch are
 * reported as event 2 with the URL instead of being loaded. Load mode 1 scales the bounds into the
 * container and injects a Device script; stop cancels the request and blanks and removes every
 * page.
 */
package com.mitetix.admixer.common.core;

import android.content.Context;
import android.graphics.Rect;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.Constants;
import com.mitetix.admixer.common.command.Command;
import com.mitetix.admixer.common.command.HttpCommand;
import com.mitetix.admixer.common.util.AdIdPreferences;
import com.mitetix.admixer.common.util.DensityUtils;
import com.mitetix.admixer.common.util.NetworkUtils;

import java.util.ArrayList;

import org.json.JSONObject;

class WebAdController extends EventDispatcher {
    private JSONObject adData;

    /**
     * Pairs a web view with its load state. WebViewClient callbacks find their page again by view
     * identity.
     */
    static class WebPage {
        ClickWebView view;
        PageState state;
    }

    /**
     * Init means created but not yet loading, Loading means loadHtml has run, and Loaded means
     * finished or failed, after which further callbacks for that page are ignored.
     */
    enum PageState {
        Init, Loading, Loaded
    }

    private final Context context;
    AdConfig config;
    private boolean started = false;
    private HttpCommand request = null;

    ArrayList<WebPage> pages = new ArrayList<>();
    /**
     * Set once a load result, success or WebView error, has been dispatched, so event 1 with those
     * statuses goes out at most once. In load mode 0, pages that finish after that run the beacon
     * script.
     */
    private boolean allLoaded;
    /**
     * Ad size in pixels. Load mode 1 needs it, because loadHtml and computeScale read it.
     */
    Rect bounds;
    /**
     * Available area in pixels, read only by computeScale; a load-mode-1 load needs it set first.
     */
    Rect container;

    public WebAdController(Context context, AdConfig config) {
        this.config = config;
        this.context = context;
    }

    private void onDataReady() {
        // A success with no "adm" in the body is reported as a server error.
        if (((AdResponse) request.getData()).getErrorCode() == 0) {
            String adm;

            try {
                adm = getAdData().getString("adm");
                // adm is read before the page is created, so a missing adm creates no page.
                WebPage page = createPage();
                AdMixerLog.d("Initial HTML Loading");
                loadHtml(page, adm);
            } catch (Throwable e) {
                e.printStackTrace();
                dispatchEvent(1, 1, 0, e.getMessage());
            }
        } else {
            dispatchEvent(1, 1, 0, ((AdResponse) request.getData()).getErrorMessage());
        }
    }

    private WebPage createPage() {
        WebPage page = new WebPage();
        // The page goes into pages before its view exists, so findPage can match it from any
        // callback on that view.
        pages.add(page);
        page.state = PageState.Init;
        page.view = new ClickWebView(this.context);

        // web view control
        page.view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WebPage page = findPage(view);
                // onPageFinished can fire more than once for a view. Only the first call marks the
                // page Loaded and turns on touch tracking.
                if (page.state == PageState.Loaded) {
                    return;
                }

                page.state = PageState.Loaded;
                page.view.setTouchListener();

                if (!allLoaded) {
                    allPagesLoaded();
                } else if (config.getLoadMode() == 0) {
                    sendBeacon(view);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // An error before the first load result ends loading with status 2; a later error
                // only marks its page Loaded.
                WebPage page = findPage(view);
                if (page.state == PageState.Loaded) {
                    return;
                }

                page.state = PageState.Loaded;
                if (!allLoaded) {
                    allLoaded = true;
                    dispatchEvent(1, 2, 0, "WebView Error");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                ClickWebView clickWebView = (ClickWebView) view;
                if (clickWebView.isTouched()) {
                    dispatchEvent(2, 0, 0, request.getUrl().toString());
                    clickWebView.clearTouched();
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                ClickWebView clickWebView = (ClickWebView) view;
                if (clickWebView.isTouched()) {
                    dispatchEvent(2, 0, 0, url);
                    clickWebView.clearTouched();
                    return true;
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
        });

        return page;
    }

    /**
     * In load mode 1, the bounds scaled by computeScale are converted to dp and put in front of
     * the markup as a script defining Device.width and Device.height.
     */
    private void loadHtml(WebPage page, String adm) {
        AdMixerLog.d(adm);
        if (config.getLoadMode() == 1) {
            int width = bounds.width();
            int height = bounds.height();
            float scale = computeScale();
            width = (int) (width * scale);
            height = (int) (height * scale);
            float w = DensityUtils.pxToDp(context, width);
            float h = DensityUtils.pxToDp(context, height);
            adm = "<script type=\"text/javascript\">Device = {}; Device.width = " + w + ";Device.height = " + h + ";</script>" + adm;
        }

        page.state = PageState.Loading;
        page.view.loadDataWithBaseURL("http://localhost", adm, "text/html", "utf-8", null);
    }

    /**
     * Linear search by identity; returns null for a view that is not in pages.
     */
    private WebPage findPage(WebView view) {
        int size = pages.size();

        for (int i = 0; i < size; i++) {
            WebPage page = pages.get(i);
            if (page.view == view) {
                return page;
            }
        }

        return null;
    }

    /**
     * Returns without dispatching while any page is still Loading; pages in Init or Loaded do not
     * block.
     */
    private void allPagesLoaded() {
        int size = pages.size();

        for (int i = 0; i < size; i++) {
            WebPage page = pages.get(i);
            if (page.state == PageState.Loading) {
                return;
            }
        }

        allLoaded = true;
        dispatchEvent(1, 0);
    }

    /**
     * Copies the rectangle. Only load mode 0 grows it to at least the configured dp size in
     * pixels, keeping left and top; load mode 1 keeps it exactly as given.
     */
    public void setBounds(Rect bound) {
        if (bound == null) {
            bounds = null;
        } else {
            bounds = new Rect(bound);
            if (config.getLoadMode() == 0) {
                int width = DensityUtils.dpToPx(context, config.getWidth());
                int height = DensityUtils.dpToPx(context, config.getHeight());

                if (bounds.width() < width) {
                    bounds.set(bounds.left, bounds.top, bounds.left + width, bounds.bottom);
                }

                if (bounds.height() < height) {
                    bounds.set(bounds.left, bounds.top, bounds.right, bounds.top + height);
                }
            }
        }
    }

    public void setContainer(Rect bound) {
        if (bound == null) {
            container = null;
        } else {
            container = new Rect(bound);
        }
    }

    public void start() {
        if (started) {
            return;
        }

        started = true;

        // url build
        AdRequestUrl.UrlBuilder urlBuilder = new AdRequestUrl.UrlBuilder(Constants.adReqUrl, config.getMediaKey(), config.getAdUnitId())
                .setAdFormat(config.getFormat())
                .setFullscreen(config.getLoadMode())
                .setNetwork(NetworkUtils.getNetworkType(context));

        // Only full-screen requests say whether the ad is Basic or Popup.
        if (config.getLoadMode() == 1) {
            urlBuilder.setFullscreenType(config.getAdType());
        }

        // Bounds go into the URL in dp, truncated to int.
        if (bounds != null) {
            int width = (int) DensityUtils.pxToDp(context, bounds.width());
            int height = (int) DensityUtils.pxToDp(context, bounds.height());
            urlBuilder.setWidth(width).setHeight(height);
        }

        urlBuilder.setCarrier(AdIdPreferences.getCarrierName(context));
        urlBuilder.setPkgName(AdIdPreferences.getEncodedPackageName(context));

        // http request command
        request = new HttpCommand(context, new Command.OnCommandCompletedListener() {
            @Override
            public void onComplete(Command command) {
                if (command.getTag() == 4) {
                    adData = ((AdResponse) command.getData()).getBody();
                    onDataReady();
                }
            }
        });

        request.setUrl(urlBuilder.build().toUrlString());
        request.setTag(4);
        request.execute();
    }

    public void stop() {
        if (!started) {
            return;
        }

        AdMixerLog.d("AdMixer Stop Request");
        started = false;
        if (request != null) {
            request.cancel();
            request = null;
        }

        // Each view is blanked, its loading stopped and its client removed, so no further
        // callbacks reach findPage. The list ends empty.
        while (pages.size() > 0) {
            WebPage page = pages.get(0);
            pages.remove(0);
            page.view.loadUrl("about:blank");
            page.view.stopLoading();
            page.view.setWebViewClient(null);
            page.view = null;
        }

        AdMixerLog.d("Request Stopped");
        listener = null;
    }

    public JSONObject getAdData() {
        return adData;
    }

    /**
     * Throws IndexOutOfBoundsException if there is no page at index. With loadForce, a page still
     * in Init gets the adm markup loaded; if adm is missing, the error is printed and the unloaded
     * view is returned.
     */
    public WebView getWebView(int index, boolean loadForce) {
        WebPage page = pages.get(index);
        if (loadForce && page.state == PageState.Init) {
            try {
                loadHtml(page, getAdData().getString("adm"));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        return page.view;
    }

    protected void sendBeacon(WebView view) {
        view.loadUrl("javascript:Nas.setSendBeacon()");
    }

    /**
     * Fits the bounds inside the container while keeping the aspect ratio: relatively wider bounds
     * scale to the container's width, otherwise to its height. For example, bounds of 640x960 in a
     * 1080x1920 container compare 0.667 > 0.5625, so the scale is 1080/640 = 1.6875. A Popup ad is
     * cut to 85% of that, about 1.434.
     */
    public float computeScale() {
        int width = bounds.width();
        int height = bounds.height();
        float scale;
        if (width * 1.0f / height > container.width() * 1.0f / container.height()) {
            scale = container.width() * 1.0f / width;
        } else {
            scale = container.height() * 1.0f / height;
        }

        if (config.getAdType().equals(AdConfig.AdType.Popup)) {
            scale = (float) (scale * 0.85);
        }

        return scale;
    }
}
