package com.mitetix.admixer.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.mitetix.admixer.AdServerRule;
import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.core.WebPages;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The banner: AdView, AXAdView, WebAdController, ClickWebView and UrlOpener. */
@RunWith(RobolectricTestRunner.class)
public class AdViewTest {

    @Rule
    public AdServerRule stub = new AdServerRule();

    private Activity activity;
    private final List<String> events = new ArrayList<>();
    private final AdListener listener = new AppListener(events);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // All three units used below are registered here. An unregistered unit would fail before
        // any request.
        AdMixer.init(activity, stub.server.mediaKey(), new ArrayList<>(List.of("banner", "banner_noad", "banner_noadm")));
    }

    private AdView showBanner(String adUnitId) {
        AdView adView = new AdView(activity);
        adView.setAdInfo(new AdInfo.Builder(adUnitId).build(), activity);
        adView.setAdViewListener(listener);
        adView.setAdAnimation(AdView.AdAnimation.Circle);
        activity.setContentView(adView);
        return adView;
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void bannerIsShownLoggedAndOpensItsLandingPageWhenTapped() {
        AdView adView = showBanner("banner");
        AdServerRule.waitFor("the creative's WebView", () -> WebPages.firstPage(adView) != null);
        WebView webView = WebPages.firstPage(adView);
        // The host's part: the page finishes loading.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost");

        AdServerRule.waitFor("impression log", () -> stub.received("/sdk/log") && events.contains("DISPLAYED"));
        // Exactly these two callbacks, in this order: received comes before DISPLAYED, and nothing
        // comes between them.
        assertEquals(List.of("received", "DISPLAYED"), events);
        assertTrue(stub.logged("action_type=imp&imp_result=1"));

        // A browser that can open the landing page.
        String landing = stub.server.baseUrl() + "/landing";
        AdServerRule.installBrowser(activity, landing);

        // With a top padding the ad moves down in the AdView: a tap above it is no click, one at its
        // bottom edge is.
        View axAdView = (View) webView.getParent();
        View contentView = (View) axAdView.getParent();
        adView.setPadding(0, 100, 0, 0);
        AdServerRule.waitFor("layout", () -> !adView.isLayoutRequested() && axAdView.getHeight() > 0);
        // Half the content view's top lies inside the padding, above the ad. For example, a top of
        // 100 gives y = 50.
        tap(adView, axAdView.getWidth() / 2f, contentView.getTop() / 2f);
        assertFalse(events.contains("CLICK"));
        // The last pixel row of the ad, shifted by the padding. For example, a top of 100 and an
        // ad bottom of 50 give y = 149.
        tap(adView, axAdView.getWidth() / 2f, contentView.getTop() + axAdView.getBottom() - 1);
        // The host's part: Robolectric lays out no WebView, so the touch is handed to it, and
        // the tapped link is followed.
        tap(webView, 1, 1);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, landing);

        AdServerRule.waitFor("click log", () -> stub.logged("action_type=click"));
        assertTrue(events.contains("CLICK"));
        // The landing page opens through an ACTION_VIEW intent started from the application. The
        // browser installed above makes that intent resolvable.
        Intent opened = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(landing, opened.getDataString());

        // After the unit's 30 s interval the banner reloads, and turns the new ad in.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The reload builds a new WebView. Comparing it with the first one tells the new page from
        // the old.
        AdServerRule.waitFor("reloaded creative", () -> WebPages.firstPage(adView) != null && WebPages.firstPage(adView) != webView);
        WebView reloaded = WebPages.firstPage(adView);
        shadowOf(reloaded).getWebViewClient().onPageFinished(reloaded, "http://localhost");
        // This holds only once a second DISPLAYED has been recorded.
        AdServerRule.waitFor("second display", () -> events.lastIndexOf("DISPLAYED") > events.indexOf("DISPLAYED"));
        // Exactly two ad requests: the first load and the reload. Idling 30 s started no further
        // ones.
        assertEquals(2, stub.server.requests().stream().filter(r -> r.startsWith("/sdk/ad_req")).count());
    }

    @Test
    public void adUnitWithoutAdFails() {
        // The device model goes into the request URL encoded.
        ShadowBuild.setModel("Pixel & Co");
        showBanner("banner_noad");
        AdServerRule.waitFor("failure", () -> !events.isEmpty());
        // Only the code is checked, because the reason text follows it.
        assertTrue(events.get(0), events.get(0).startsWith("failed -2147483640 "));
        // The space becomes "_" and "&" becomes "%26", so "Pixel & Co" is sent as "Pixel_%26_Co".
        // The "&" on both sides shows it is a whole parameter.
        assertTrue(stub.server.requests().stream().anyMatch(r -> r.startsWith("/sdk/ad_req?") && r.contains("&model=Pixel_%26_Co&")));

        // A reply that succeeds without ad markup fails as well.
        events.clear();
        showBanner("banner_noadm");
        AdServerRule.waitFor("failure", () -> !events.isEmpty());
        assertTrue(events.get(0), events.get(0).startsWith("failed -2147483640 "));
    }
}
