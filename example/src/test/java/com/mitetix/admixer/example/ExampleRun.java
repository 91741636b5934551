package com.mitetix.admixer.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.mitetix.admixer.AdServerRule;
import com.mitetix.admixer.common.core.WebPages;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs the example under Robolectric, the SDK's host here, against the stand-in ad server. The
 * host's part, which Robolectric does not play, is played here: the page finishing to load and
 * the user's tap.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Rule
    public AdServerRule stub = new AdServerRule();

    @Test
    public void showBanner() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        // The banner's WebView exists only once the ad reply is in, so it must be awaited before
        // the page finish can be played.
        AdServerRule.waitFor("the banner's page", () -> WebPages.firstPage(activity.adView) != null);
        WebView page = WebPages.firstPage(activity.adView);
        // Robolectric never finishes loading a page itself. The impression log is awaited only
        // after this call.
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://localhost");
        AdServerRule.waitFor("the impression log", () -> stub.received("/sdk/log"));

        View ad = (View) page.getParent();
        // A tap needs the ad laid out. At width 0 the centre computed below would be (0, 0).
        AdServerRule.waitFor("the banner's layout", () -> ad.getWidth() > 0);
        long now = SystemClock.uptimeMillis();
        float x = ad.getWidth() / 2f;
        float y = ad.getHeight() / 2f;
        // A DOWN and an UP at the same point, 50 ms apart, make one tap.
        activity.adView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        activity.adView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AdServerRule.waitFor("the click log", () -> stub.logged("action_type=click"));
    }
}
