/*
 * Drives InterstitialAd, and AXAdInterstitial directly, through request, page load, display,
 * close, popup buttons, retries and timeouts against the AdServerRule server. AppListener records
 * the callbacks as strings in events. Robolectric runs no page, so the tests reach into the SDK by
 * reflection (adView, interstitialAd, controller, pages, view), find the ad's WebView and call its
 * client's onPageFinished themselves. Only after that do received and DISPLAYED arrive. Timed
 * steps such as the close delay, the 7 s retry and the timeouts are moved forward with idleFor on
 * the main looper.
 */
package com.mitetix.admixer.ads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;

import com.mitetix.admixer.AdServerRule;
import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.core.AXAdInterstitial;
import com.mitetix.admixer.common.util.DensityUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** InterstitialAd, basic and popup, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    @Rule
    public AdServerRule stub = new AdServerRule();

    private Activity activity;
    private final List<String> events = new ArrayList<>();
    private final AdListener listener = new AppListener(events);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdMixer.getInstance().clearConfig(true);
        AdMixer.init(activity, stub.server.mediaKey(), new ArrayList<>(List.of("interstitial", "interstitial_noad")));
    }

    private InterstitialAd create(AdInfo adInfo) {
        InterstitialAd ad = new InterstitialAd(activity);
        ad.setAdInfo(adInfo, activity);
        ad.setAdListener(listener);
        return ad;
    }

    /** Starts the ad and plays the host: the ad page the SDK loaded has finished. */
    private Dialog startAndDisplay(InterstitialAd ad) {
        ad.startInterstitial();
        finishPage(ad);
        AdServerRule.waitFor("display", () -> events.contains("DISPLAYED"));
        // Robolectric's latest dialog is the interstitial's window here, because no other dialog
        // is created before DISPLAYED.
        return ShadowDialog.getLatestDialog();
    }

    private static void finishPage(InterstitialAd ad) {
        // The WebView exists only once the ad reply has been handled, so the helper polls until
        // webView(ad) is non-null instead of reading it at once.
        AdServerRule.waitFor("ad page", () -> webView(ad) != null);
        WebView webView = webView(ad);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "http://localhost");
    }

    /** The WebView that the SDK's WebAdController made for the ad, once the reply is in. */
    private static WebView webView(InterstitialAd ad) {
        // Two reflective hops: the InterstitialAd's adView field, then that object's
        // interstitialAd field. The result is handed to page, which goes on to the controller.
        return page(ReflectionHelpers.getField(ReflectionHelpers.getField(ad, "adView"), "interstitialAd"));
    }

    private static WebView page(Object axAd) {
        // Each step passes null through, so page returns null while the ad, its controller or its
        // page list is still missing or empty. The waitFor lambdas rely on this to poll without an
        // exception.
        Object controller = axAd == null ? null : ReflectionHelpers.getField(axAd, "controller");
        List<?> pages = controller == null ? null : ReflectionHelpers.getField(controller, "pages");
        return pages == null || pages.isEmpty() ? null : ReflectionHelpers.getField(pages.get(0), "view");
    }

    private long count(String prefix) {
        // Counts the server's recorded requests that start with the prefix. For example,
        // count("/sdk/ad_req?") is 2 after one request plus one retry.
        return stub.server.requests().stream().filter(request -> request.startsWith(prefix)).count();
    }

    /**
     * Depth-first search that adds a view before its children, so the results follow layout order.
     * The popup test relies on this order when it reads buttons.get(0) as the left button.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        // instanceof is tested on every pass, so the loop runs zero times for a leaf view and the
        // cast is only reached for a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            find(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }

    @Test
    public void basicInterstitialIsReceivedDisplayedAndClosed() {
        Dialog dialog = startAndDisplay(create(new AdInfo.Builder("interstitial").build()));

        assertEquals(List.of("received", "DISPLAYED"), events);
        assertTrue(dialog.isShowing());
        // The prefix check matches the media key and unit in the query. The next line reads the
        // second recorded request, get(1), as the ad request that carries the format, fullscreen
        // type and the 320x480 size.
        assertTrue(stub.received("/sdk/ad_req?media_key=stub-media-key&adunit_id=interstitial&"));
        assertTrue(stub.server.requests().get(1).contains("&adformat=banner&fullscreen=1&fullscreen_type=basic&width=320&height=480&"));
        AdServerRule.waitFor("impression log", () -> stub.logged("&action_type=imp&imp_result=1&dsp_name=stub-dsp"));

        // The close button shows its icon once the server's close delay (3 s) has passed.
        ImageButton close = find(dialog.getWindow().getDecorView(), ImageButton.class, new ArrayList<>()).get(0);
        // The close icon's bitmap is already set while the button is INVISIBLE; only its
        // visibility waits for the delay.
        assertNotNull(((BitmapDrawable) close.getDrawable()).getBitmap());
        assertEquals(View.INVISIBLE, close.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, close.getVisibility());

        close.performClick();
        // CLOSE is expected right after performClick with no wait, so closing reports to the
        // listener at once.
        assertEquals(List.of("received", "DISPLAYED", "CLOSE"), events);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void loadOnlyShowsOnceOnShowInterstitial() {
        InterstitialAd ad = create(new AdInfo.Builder("interstitial").build());
        // loadInterstitial fetches and prepares the ad but opens no dialog. The extra second of
        // looper time shows that no timer opens one either.
        ad.loadInterstitial();
        finishPage(ad);
        AdServerRule.waitFor("ad", () -> events.contains("received"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowDialog.getLatestDialog());

        ad.showInterstitial();
        assertEquals(List.of("received", "DISPLAYED"), events);
        // A second showInterstitial while the ad is already shown must add neither a DISPLAYED
        // event nor a second dialog.
        ad.showInterstitial();
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        ad.closeInterstitial();
        assertEquals(List.of("received", "DISPLAYED", "CLOSE"), events);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The same object, started again, reports the close of its second ad too.
        events.clear();
        // Reusing the same InterstitialAd after a close must give the full received, DISPLAYED,
        // CLOSE sequence again, so the close of the first ad must not leave it unable to report.
        startAndDisplay(ad);
        ad.closeInterstitial();
        assertEquals(List.of("received", "DISPLAYED", "CLOSE"), events);
    }

    /** What AXAdInterstitial reports to, by reflection, in the place of InterstitialAdView. */
    public static class Receiver {
        final List<String> events = new ArrayList<>();

        /**
         * Only the event name is recorded; the ad, code and data arguments are ignored, so the
         * assertions compare names such as onReceivedAd, onDisplayedAd and onClosedAd.
         */
        public void responseAXEvent(Object ad, String event, Integer code, Object data) {
            events.add(event);
        }
    }

    @Test
    public void oneAdObjectShowsEveryAdItLoads() throws Exception {
        AXAdInterstitial ad = new AXAdInterstitial();
        Receiver receiver = new Receiver();
        // AXAdInterstitial is driven only through sendCommand. The receiver is passed first; then,
        // on each load, the activity with a JSON request, and finally a call whose result must be
        // Boolean.TRUE before the latest dialog is dismissed.
        ad.sendCommand(1, receiver, null);
        JSONObject info = new JSONObject().put("media_key", stub.server.mediaKey()).put("adunit_id", "interstitial")
                .put("width", 320).put("height", 480).put("interstitial_ad_type", 0);
        // Two loads on the same object: the second must report the same three events as the first,
        // and events are cleared at the end of each pass so that the comparison covers one load
        // only.
        for (int load = 0; load < 2; load++) {
            ad.sendCommand(3, activity, info);
            AdServerRule.waitFor("ad page", () -> page(ad) != null);
            shadowOf(page(ad)).getWebViewClient().onPageFinished(page(ad), "http://localhost");
            AdServerRule.waitFor("ad", () -> receiver.events.contains("onReceivedAd"));
            assertEquals(Boolean.TRUE, ad.sendCommand(5, null, null));
            ShadowDialog.getLatestDialog().dismiss();
            // Runs the main looper's pending tasks before the receiver's events are compared.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(List.of("onReceivedAd", "onDisplayedAd", "onClosedAd"), receiver.events);
            receiver.events.clear();
        }
    }

    @Test
    public void popupButtonsShowTheOptionAndReachTheApp() {
        // No text colours are given here; the test expects the SDK to pick white text on the dark
        // red left button and black text on the light green right one.
        PopupInterstitialAdOption option = new PopupInterstitialAdOption();
        option.setButtonLeft("Later", "#cc0000");
        option.setButtonRight("Quit", "#66ff66");
        option.setButtonFrameColor("#0000ff");
        option.setDisableBackKey(true);
        AdInfo adInfo = new AdInfo.Builder("interstitial")
                .interstitialAdType(AdInfo.InterstitialAdType.Popup).popupAdOption(option).build();

        // Each pass builds a new ad from the same AdInfo and clicks one side, so both buttons are
        // checked to report their click and then close the popup.
        for (String click : List.of("LEFT_CLICK", "RIGHT_CLICK")) {
            events.clear();
            Dialog dialog = startAndDisplay(create(adInfo));
            View root = dialog.getWindow().getDecorView();
            // A popup has no ImageButton close button; only its two buttons close it.
            assertTrue(find(root, ImageButton.class, new ArrayList<>()).isEmpty());
            List<Button> buttons = find(root, Button.class, new ArrayList<>());
            assertEquals("Later", buttons.get(0).getText().toString());
            assertEquals("Quit", buttons.get(1).getText().toString());
            assertEquals(Color.WHITE, buttons.get(0).getCurrentTextColor());
            assertEquals(Color.BLACK, buttons.get(1).getCurrentTextColor());
            int red = Color.parseColor("#cc0000");
            // The left button's background is a gradient whose two colours are the button red
            // passed through darkenColor with 1.36 and with 0.88, in that order.
            assertArrayEquals(new int[]{DensityUtils.darkenColor(red, 1.36f), DensityUtils.darkenColor(red, 0.88f)},
                    ((GradientDrawable) buttons.get(0).getBackground().getCurrent()).getColors());
            // Two getParent hops reach the frame around the buttons, whose background must be the
            // frame colour #0000ff, which is Color.BLUE.
            assertEquals(Color.BLUE, ((ColorDrawable) ((View) buttons.get(0).getParent().getParent()).getBackground()).getColor());

            // setDisableBackKey(true) must keep the dialog open on back.
            dialog.onBackPressed();
            assertTrue(dialog.isShowing());

            buttons.get(click.equals("LEFT_CLICK") ? 0 : 1).performClick();
            // The button's click event is reported before CLOSE, and the dialog is gone after one
            // click.
            assertEquals(List.of("received", "DISPLAYED", click, "CLOSE"), events);
            assertFalse(dialog.isShowing());
        }
        // requests().get(1) is the first pass's ad request; it must ask for the popup fullscreen
        // type.
        assertTrue(stub.server.requests().get(1).contains("&fullscreen=1&fullscreen_type=popup&"));
    }

    @Test
    public void failedRequestReachesTheApp() throws InterruptedException {
        // isRetry(false) sends the first failure straight to the listener, with no retry wait.
        create(new AdInfo.Builder("interstitial_noad").isRetry(false).build()).startInterstitial();
        AdServerRule.waitFor("failure", () -> !events.isEmpty());
        assertEquals(List.of("failed -2147483640 no ad for ad unit: interstitial_noad"), events);
        AdServerRule.waitFor("failure log", () -> stub.logged("&action_type=imp&imp_result=0"));

        // With retries on, a failure within the interstitial timeout is retried after 7 s; past
        // the timeout (wall-clock time since the start) the next failure reaches the app.
        events.clear();
        create(new AdInfo.Builder("interstitial_noad").interstitialTimeout(1).build()).startInterstitial();
        // Server requests pile up over the whole test: 2 log requests are the failure log from the
        // first ad plus the first failure of this one, which is not yet reported to the app.
        AdServerRule.waitFor("first failure", () -> count("/sdk/log?") == 2);
        assertTrue(events.isEmpty());
        // The timeout is measured in wall-clock time and idleFor only moves the looper clock, so a
        // real 1 s sleep is what puts the retry past the 1 s timeout.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        AdServerRule.waitFor("failure", () -> !events.isEmpty());
        assertEquals(List.of("failed -2147483640 no ad for ad unit: interstitial_noad"), events);
        // 3 ad requests in all: one from the first ad and two, first try and retry, from the
        // second.
        assertEquals(3, count("/sdk/ad_req?"));
    }

    @Test
    public void interstitialTimeoutReloadsOnceThenReachesTheApp() {
        // The host never finishes the page: after the timeout (1 s) the ad is asked for once more,
        // and that attempt ends in the load timeout.
        create(new AdInfo.Builder("interstitial").interstitialTimeout(1).build()).startInterstitial();
        // The page is never finished, so neither attempt reaches received; the wait is for the
        // second ad request that the 1 s timeout brings.
        AdServerRule.waitFor("reload", () -> count("/sdk/ad_req?") == 2);
        assertTrue(events.isEmpty());
        // Seven seconds of looper time end the second attempt with the load timeout. The count
        // staying at 2 shows that no further reload was made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(List.of("failed -2147483644 Load Timeout"), events);
        assertEquals(2, count("/sdk/ad_req?"));
    }
}
