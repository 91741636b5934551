/*
 * Runs native ads from request to tracking. NativeAd and NativeAdView load an ad unit and fill a
 * test layout through a NativeAdViewBinder. They report either to nativeListener, which keeps the
 * received view in received, or to an AppListener. The tests act as the host: they draw the view,
 * click it and feed a MediaPlayer, then wait for the tracker, log and media requests the
 * AdServerRule server recorded. Failure cases cover a layout id of 0, an image that cannot be
 * loaded, a reply without adm and a VAST wrapper with no media file.
 */
package com.mitetix.admixer.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.mitetix.admixer.AdServerRule;
import com.mitetix.admixer.R;
import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.nativeads.NativeAdViewBinder;
import com.mitetix.admixer.common.nativeads.NativeMainAdView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Native ads from NativeAd / NativeAdView to the app's listener, against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class NativeAdTest {

    @Rule
    public AdServerRule stub = new AdServerRule();

    private Activity activity;
    /**
     * Set only in onNativeAdReceived; text() reads from it, so it is called only after received
     * has been recorded.
     */
    private NativeAdView received;
    private final List<String> events = new ArrayList<>();
    /**
     * Every callback becomes a short string in events, so the tests can wait on and compare plain
     * strings.
     */
    private final NativeAdListener nativeListener = new NativeAdListener() {
        @Override
        public void onNativeAdReceived(NativeAdView nativeAdView) {
            received = nativeAdView;
            events.add("received");
        }

        @Override
        public void onNativeAdFailedToReceive(int code, String msg, NativeAdView nativeAdView) {
            events.add("failed " + code + " " + msg);
        }

        @Override
        public void onNativeAdClicked(NativeAdView nativeAdView) {
            events.add("clicked");
        }

        @Override
        public void onNativeAdShown(NativeAdView nativeAdView) {
            events.add("shown");
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdMixer.init(activity, stub.server.mediaKey(), new ArrayList<>(List.of("native", "native_badimage", "native_video",
                "native_noadm", "native_text", "native_wrapper")));
    }

    /**
     * All six ids point into the test layout. Passing 0 as layoutId is how
     * failuresReachTheNativeListener gets the binder failure.
     */
    private static NativeAdViewBinder binder(int layoutId) {
        return new NativeAdViewBinder.Builder(layoutId)
                .setTitleId(R.id.test_native_title).setAdvertiserId(R.id.test_native_advertiser)
                .setDescriptionId(R.id.test_native_description).setCtaId(R.id.test_native_cta)
                .setIconImageId(R.id.test_native_icon).setMainViewId(R.id.test_native_main).build();
    }

    private void load(String unit, int layoutId) {
        NativeAd nativeAd = new NativeAd(activity, binder(layoutId));
        nativeAd.setAdInfo(new AdInfo.Builder(unit).build(), activity);
        nativeAd.setNativeAdListener(nativeListener);
        // The ad arrives later through onNativeAdReceived; callers wait on events before they
        // touch received.
        nativeAd.loadNativeAd();
    }

    private String text(int id) {
        // The cast assumes the id names a TextView in the bound layout.
        return ((TextView) received.findViewById(id)).getText().toString();
    }

    @Test
    public void nativeAdFillsTheLayoutAndTracksImpressionAndClick() {
        load("native", R.layout.test_native_ad);
        AdServerRule.waitFor("received", () -> events.contains("received"));
        assertEquals("Stub native title", text(R.id.test_native_title));
        assertEquals("Stub advertiser", text(R.id.test_native_advertiser));
        assertEquals("A native ad from the stand-in server.", text(R.id.test_native_description));
        assertEquals("Install", text(R.id.test_native_cta));
        // No wait is needed here: once received is reported, the icon and the main image have
        // already been requested from the server and set.
        assertNotNull(((ImageView) received.findViewById(R.id.test_native_icon)).getDrawable());
        NativeMainAdView mainView = received.findViewById(R.id.test_native_main);
        assertNotNull(mainView.getImageView().getDrawable());
        assertTrue(stub.received("/media/main.png") && stub.received("/media/icon.png"));

        // The app shows the view and the host draws it.
        activity.setContentView(received);
        // Drawing the view into an offscreen 320x480 bitmap is what sets off the impression
        // tracker, log and shown callback the next wait looks for.
        received.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        AdServerRule.waitFor("impression", () -> stub.received("/track/native_impression")
                && stub.logged("action_type=imp&imp_result=1&dsp_name=stub-dsp") && events.contains("shown"));

        // With a browser installed, a tap on the CTA opens the landing page.
        String landing = stub.server.baseUrl() + "/landing";
        AdServerRule.installBrowser(activity, landing);
        // The click must reach the native click tracker, the click log and onNativeAdClicked.
        received.findViewById(R.id.test_native_cta).performClick();
        AdServerRule.waitFor("click", () -> stub.received("/track/native_click")
                && stub.logged("action_type=click") && events.contains("clicked"));
        // The browser intent is started from the activity, so it is read from the activity's
        // shadow, with the landing URL as its data.
        assertEquals(landing, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void nativeAdViewPlaysTheVideoOfTheReply() throws Exception {
        // NativeAdView reports through the AdListener interface, so here events holds received and
        // event names such as CLICK, not the native listener's strings.
        NativeAdView adView = new NativeAdView(activity);
        adView.setViewBinder(binder(R.layout.test_native_ad));
        adView.setAdInfo(new AdInfo.Builder("native_video").build(), activity);
        adView.setAdViewListener(new AppListener(events));
        activity.setContentView(adView);
        adView.loadNativeAd();
        AdServerRule.waitFor("received", () -> events.contains("received"));
        VideoView videoView = findVideoView(adView.findViewById(R.id.test_native_main));
        assertTrue(shadowOf(videoView).getVideoPath().endsWith("/media/video.mp4"));

        // The host prepares and plays the video: it starts muted, with its click-through button.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("video.mp4"), new ShadowMediaPlayer.MediaInfo(15000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource("video.mp4");
        player.prepare();
        player.setVolume(1f, 1f); // a new player plays at full volume
        // The prepared listener is called before the seek completes, as during playback; after
        // both, the SDK must have muted the player, so the left volume reads 0 although it was set
        // to 1.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        shadowOf(player).invokeSeekCompleteListener();
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        ViewGroup nativeVideo = (ViewGroup) videoView.getParent();
        // Child positions are fixed: 1 is the click-through button and 3 the skip button in the
        // SDK's video view.
        View clickThrough = nativeVideo.getChildAt(1);
        assertEquals(View.VISIBLE, clickThrough.getVisibility());

        // At the skip offset (5 s) the skip button shows.
        videoView.seekTo(5000);
        // Seeking to 5000 ms and then idling 1 s lets the SDK's timer see the 5 s skip offset and
        // show the skip button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, nativeVideo.getChildAt(3).getVisibility());

        AdServerRule.installBrowser(activity, stub.server.baseUrl() + "/landing");
        clickThrough.performClick();
        // After the click and the completion all four video trackers must be requested, yet the
        // app's list holds only received and CLICK.
        shadowOf(videoView).getOnCompletionListener().onCompletion(player);
        AdServerRule.waitFor("video trackers", () -> stub.received("/track/native_video_start")
                && stub.received("/track/native_video_impression") && stub.received("/track/native_video_complete")
                && stub.received("/track/native_video_click"));
        assertEquals(List.of("received", "CLICK"), events);

        // Attached again after its end, the video view keeps its one set of views.
        int children = nativeVideo.getChildCount();
        // Removing and re-adding the view detaches and reattaches it; its child count must stay
        // the same, so a new attach adds no second set of views.
        ViewGroup mainView = (ViewGroup) nativeVideo.getParent();
        mainView.removeView(nativeVideo);
        mainView.addView(nativeVideo);
        assertEquals(children, nativeVideo.getChildCount());

        // An app may destroy the ad off the main thread: the stop is posted to the main thread.
        Thread destroy = new Thread(adView::onDestroy);
        // join only makes sure onDestroy has returned on the other thread; the removal runs later
        // on the main thread, so the test waits for the child count to reach 0.
        destroy.start();
        destroy.join();
        AdServerRule.waitFor("ad view removed", () -> adView.getChildCount() == 0);
    }

    private static VideoView findVideoView(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // The child is checked first, so a VideoView child is returned as is; otherwise a
            // VideoView found deeper in it is returned, and the scan moves on when none is found.
            VideoView found = child instanceof ViewGroup ? findVideoView((ViewGroup) child) : null;
            if (child instanceof VideoView) return (VideoView) child;
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void failuresReachTheNativeListener() {
        // With layout id 0 the binder check fails with its own message.
        load("native", 0);
        AdServerRule.waitFor("binder failure", () -> events.contains("failed -2147483647 NativeAdViewBinder layout id not set."));

        load("native_badimage", R.layout.test_native_ad);
        // The missing image must fail the whole ad: a failure event, the request for the missing
        // image and an impression log with imp_result=0, and never received.
        AdServerRule.waitFor("image failure", () -> events.stream().anyMatch(e -> e.startsWith("failed -2147483640 "))
                && stub.received("/media/missing.png") && stub.logged("action_type=imp&imp_result=0"));
        assertFalse(events.contains("received"));

        // A reply without adm, and a video whose VAST wrapper leads to no media file.
        load("native_noadm", R.layout.test_native_ad);
        // The reply without adm fails with the message "No value for adm", and the wrapper case
        // must fetch the wrapped VAST document before it fails with a VAST Error.
        AdServerRule.waitFor("reply failure", () -> events.contains("failed -2147483640 No value for adm"));
        load("native_wrapper", R.layout.test_native_ad);
        AdServerRule.waitFor("wrapper failure", () -> events.contains("failed -2147483640 VAST Error")
                && stub.received("/media/video_nomedia.xml"));
        assertFalse(events.contains("received"));
    }

    @Test
    public void nativeAdIsShownAndTrackedOnlyOnceItsLayoutShows() {
        // An image fails: the layout stays hidden, so a draw tracks no impression.
        NativeAdView adView = new NativeAdView(activity);
        adView.setViewBinder(binder(R.layout.test_native_ad));
        // isRetry(false) ends the load with a single failure, so a later draw cannot race a retry.
        adView.setAdInfo(new AdInfo.Builder("native_badimage").isRetry(false).build(), activity);
        adView.setAdViewListener(new AppListener(events));
        activity.setContentView(adView);
        adView.loadNativeAd();
        AdServerRule.waitFor("failure", () -> !events.isEmpty());
        // getChildAt(0) is the bound layout; it stays hidden after the image failure, so drawing
        // it must not report DISPLAYED.
        adView.getChildAt(0).draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        assertFalse(events.contains("DISPLAYED"));

        // Text assets only: there is no image to wait for.
        load("native_text", R.layout.test_native_ad);
        AdServerRule.waitFor("received", () -> events.contains("received"));
        assertEquals("Stub text ad", text(R.id.test_native_title));
        // The layout root's first child is visible at once, since with text only there is no image
        // to wait for.
        assertEquals(View.VISIBLE, ((ViewGroup) received.getChildAt(0)).getChildAt(0).getVisibility());
    }
}
