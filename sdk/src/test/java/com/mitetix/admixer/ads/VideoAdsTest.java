/*
 * Tests InterstitialVideoAd, RewardInterstitialVideoAd, VideoAd, VideoAdView and AXAdVideoView
 * against the AdServerRule server. For full-screen video the SDK starts
 * InterstitialVideoAdActivity by intent; openPlayer builds that activity from the intent and
 * findVideo finds its VideoView. play hands the VideoView a prepared MediaPlayer, and playTo moves
 * the position and the SDK's timers forward. The tests then check listener events and the tracker
 * and log requests. Each test registers only its own unit through init, after setUp has called
 * clearConfig(true). The last two tests feed VAST with no media file, and VAST with no tracking
 * events or click-through.
 */
package com.mitetix.admixer.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.mitetix.admixer.AdServerRule;
import com.mitetix.admixer.common.AdMixer;
import com.mitetix.admixer.common.core.AXAdVideoView;
import com.mitetix.admixer.common.core.AdConfig;
import com.mitetix.admixer.common.util.AdResponseParser;
import com.mitetix.admixer.common.videoads.VideoAdAsset;
import com.mitetix.admixer.common.videoads.InterstitialVideoAdActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Interstitial video, reward video and the video view, played against the stand-in ad server. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdsTest {

    @Rule
    public AdServerRule stub = new AdServerRule();

    private Activity activity;
    private final List<String> events = new ArrayList<>();
    private final AdListener listener = new AppListener(events);

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdMixer.getInstance().clearConfig(true);
    }

    private void init(String unit) {
        AdMixer.init(activity, stub.server.mediaKey(), new ArrayList<>(List.of(unit)));
    }

    /** The host's part: opens the player activity the SDK asked for. */
    private InterstitialVideoAdActivity openPlayer() {
        // peek waits for the intent without taking it; the next line takes it so that later peeks
        // in the test see only newer intents.
        AdServerRule.waitFor("player activity", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InterstitialVideoAdActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume, so its layout exists when the
        // test searches it for the VideoView.
        return Robolectric.buildActivity(InterstitialVideoAdActivity.class, intent).setup().get();
    }

    private static VideoView findVideo(View view) {
        // Depth-first search that returns the first VideoView met, the view itself before its
        // children.
        if (view instanceof VideoView) {
            return (VideoView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            VideoView found = findVideo(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The host's part: the VideoView prepares the SDK's media file and its first seek ends. */
    private static MediaPlayer play(VideoView video) throws Exception {
        String path = shadowOf(video).getVideoPath();
        // Registers the SDK's video path with a 15000 ms duration and no preparation delay, so
        // prepare() on the MediaPlayer succeeds at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(15000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(path);
        player.prepare();
        player.setVolume(1f, 1f); // a new player plays at full volume
        shadowOf(video).getOnPreparedListener().onPrepared(player);
        // The seek-complete callback follows onPrepared, as in playback; the SDK's start handling
        // runs after both.
        shadowOf(player).invokeSeekCompleteListener();
        return player;
    }

    /** The host's part: playback reaches the given second, and the SDK's timers run. */
    private static void playTo(VideoView video, int seconds) {
        // Seconds become milliseconds; for example, playTo(video, 5) seeks to 5000 ms, then one
        // second of looper time lets the SDK's progress timer read that position.
        video.seekTo(seconds * 1000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void waitForEvent(String event) {
        AdServerRule.waitFor(event, () -> events.contains(event));
    }

    private InterstitialVideoAd interstitialVideo() {
        init("interstitial_video");
        InterstitialVideoAd ad = new InterstitialVideoAd(activity);
        ad.setAdInfo(new AdInfo.Builder("interstitial_video").build(), activity);
        ad.setListener(listener);
        return ad;
    }

    @Test
    public void interstitialVideoLoadsShowsAndCompletes() throws Exception {
        InterstitialVideoAd ad = interstitialVideo();
        ad.loadInterstitialVideoAd();
        waitForEvent("received");
        // Load only: nothing is shown until the app asks.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        ad.showInterstitialVideoAd();

        // The player activity must play the media file from the reply, so its path ends with
        // /media/video.mp4.
        VideoView video = findVideo(openPlayer().getWindow().getDecorView());
        assertTrue(shadowOf(video).getVideoPath().endsWith("/media/video.mp4"));
        MediaPlayer player = play(video);
        waitForEvent("DISPLAYED");
        AdServerRule.waitFor("start and impression trackers", () -> stub.received("/track/start")
                && stub.received("/track/impression")
                && stub.logged("action_type=imp&imp_result=1"));

        // The click-through overlay opens the landing page, is tracked and logged, and the click
        // reaches the app.
        AdServerRule.installBrowser(activity, stub.server.baseUrl() + "/landing");
        ((ViewGroup) video.getParent()).getChildAt(1).performClick();
        // The view clicked just above, child 1 of the VideoView's parent, is the click-through
        // overlay; its click must be tracked and logged before CLICK is checked.
        AdServerRule.waitFor("click trackers", () -> stub.received("/track/click")
                && stub.logged("action_type=click"));
        waitForEvent("CLICK");

        shadowOf(video).getOnCompletionListener().onCompletion(player);
        waitForEvent("COMPLETION");
        AdServerRule.waitFor("complete tracker", () -> stub.received("/track/complete"));
        // The sound state set at the start is no user's action: no unmute tracker.
        assertFalse(stub.received("/track/unmute"));
    }

    @Test
    public void interstitialVideoIsSkippedOnlyAfterTheSkipOffset() throws Exception {
        InterstitialVideoAd ad = interstitialVideo();
        // startInterstitialVideoAd loads and shows in one call, so the player activity is opened
        // with no separate show step.
        ad.startInterstitialVideoAd();
        InterstitialVideoAdActivity screen = openPlayer();
        VideoView video = findVideo(screen.getWindow().getDecorView());
        play(video);
        waitForEvent("DISPLAYED");

        // skipoffset is 00:00:05: before it, back does nothing.
        playTo(video, 4);
        // At 4 s the offset has not passed, so back is ignored and the activity keeps running; at
        // 5 s the same key skips and finishes it.
        screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(events.contains("SKIPPED"));
        assertFalse(screen.isFinishing());

        playTo(video, 5);
        screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(events.contains("SKIPPED"));
        assertTrue(screen.isFinishing());
        AdServerRule.waitFor("skip tracker", () -> stub.received("/track/skip"));

        // Closing after the skip must still report CLOSE as the last event.
        ad.closeInterstitialVideoAd();
        assertEquals("CLOSE", events.get(events.size() - 1));

        // The same object, started again, reports the close of its second ad too.
        events.clear();
        // The second start is closed after received but before any player is opened, so the list
        // holds only received and CLOSE.
        ad.startInterstitialVideoAd();
        waitForEvent("received");
        ad.closeInterstitialVideoAd();
        assertEquals(List.of("received", "CLOSE"), events);
    }

    @Test
    public void rewardVideoStartsMutedHasNoSkipAndCallsBackWithTheCustomParameters() throws Exception {
        init("reward_video");
        RewardInterstitialVideoAd ad = new RewardInterstitialVideoAd(activity);
        // customParams user=42 shows up as cpl_user=42 in the reward tracker URL, and
        // muteState(true) makes the player start at volume 0.
        ad.setAdInfo(new AdInfo.Builder("reward_video").muteState(true)
                .customParams(Map.of("user", "42")).build(), activity);
        ad.setListener(listener);
        ad.startRewardVideoAd();
        InterstitialVideoAdActivity screen = openPlayer();
        VideoView video = findVideo(screen.getWindow().getDecorView());
        MediaPlayer player = play(video);
        waitForEvent("DISPLAYED");
        AdServerRule.waitFor("start tracker", () -> stub.received("/track/start"));
        // Volume 0 after the start shows that the app's mute setting is applied even though play
        // set the volume to 1.
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);

        // No skip: long past any offset, back still does nothing.
        playTo(video, 10);
        // Back is ignored for this reward unit even at 10 s of playback.
        screen.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(events.contains("SKIPPED"));
        AdServerRule.installBrowser(activity, stub.server.baseUrl() + "/landing");
        ((ViewGroup) video.getParent()).getChildAt(1).performClick();
        waitForEvent("CLICK");

        shadowOf(video).getOnCompletionListener().onCompletion(player);
        waitForEvent("COMPLETION");
        AdServerRule.waitFor("complete trackers", () -> stub.received("/track/complete")
                && stub.received("/track/reward_complete&cpl_user=42"));
        // The end card takes the place of the video, with the close button.
        AdServerRule.waitFor("end card", () -> stub.received("/media/endcard.png"));
        // The first child of the activity's content view is the SDK's player container; after the
        // end card appears, its child 1 is the close button.
        ViewGroup container = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        container.getChildAt(1).performClick(); // the close button, shown with the end card
        // The full sequence ends in CLOSE with no SKIPPED, and closing finishes the player
        // activity.
        assertEquals(List.of("received", "DISPLAYED", "CLICK", "COMPLETION", "CLOSE"), events);
        assertTrue(screen.isFinishing());
        // Muted from the start by the app, not by the user: no mute tracker.
        assertFalse(stub.received("/track/mute"));
    }

    @Test
    public void videoAdPlaysInTheAppsLayout() throws Exception {
        init("video");
        // The app's own FrameLayout is the content view; the listener adds the received
        // VideoAdView to it, which is where findVideo then looks.
        FrameLayout layout = new FrameLayout(activity);
        activity.setContentView(layout);
        List<String> videoEvents = new ArrayList<>();
        VideoAd ad = new VideoAd(activity);
        ad.setAdInfo(new AdInfo.Builder("video").build(), activity);
        // This listener records lower-case names, kept apart from the AppListener events, so the
        // last assertion shows exactly which VideoAdListener methods ran.
        ad.setVideoAdListener(new VideoAdListener() {
            public void onVideoAdReceived(VideoAdView view) {
                videoEvents.add("received");
                layout.addView(view);
            }
            public void onVideoAdFailedToReceive(int code, String msg, VideoAdView view) {
                videoEvents.add("failed " + msg);
            }
            public void onVideoAdClicked() {
                videoEvents.add("clicked");
            }
            public void onVideoAdShown() {
                videoEvents.add("shown");
            }
            public void onVideoAdCompletion() {
                videoEvents.add("completion");
            }
            public void onVideoAdSkipped() {
                videoEvents.add("skipped");
            }
            public void onVideoAdClosed() {
                videoEvents.add("closed");
            }
        });
        ad.loadVideoAd();
        AdServerRule.waitFor("received", () -> videoEvents.contains("received"));

        VideoView video = findVideo(layout);
        MediaPlayer player = play(video);
        AdServerRule.waitFor("shown", () -> videoEvents.contains("shown"));
        AdServerRule.waitFor("start tracker", () -> stub.received("/track/start"));

        // onPause on the ad must pause its VideoView, which the shadow reports as the PAUSE state.
        ad.onPause();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());

        shadowOf(video).getOnCompletionListener().onCompletion(player);
        AdServerRule.waitFor("completion", () -> videoEvents.contains("completion"));
        AdServerRule.waitFor("complete tracker", () -> stub.received("/track/complete"));
        // onDestroy must report nothing further: the list stays received, shown, completion.
        ad.onDestroy();
        assertEquals(List.of("received", "shown", "completion"), videoEvents);
    }

    @Test
    public void vastWithoutMediaFileFails() {
        init("video_nomedia");
        VideoAdView view = new VideoAdView(activity);
        // isRetry(false) gives exactly one failure, which the size check of 1 confirms.
        view.setAdInfo(new AdInfo.Builder("video_nomedia").isRetry(false).build(), activity);
        view.setAdViewListener(listener);
        view.loadAd();
        AdServerRule.waitFor("failure", () -> !events.isEmpty());
        assertEquals(1, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("failed ") && events.get(0).endsWith(" VAST Error"));
        // The VAST error also leads to a request to /sdk/monitor.
        AdServerRule.waitFor("monitoring report", () -> stub.received("/sdk/monitor"));

        // With retry the view asks again after 7 s, and its new video view replaces the old one.
        events.clear();
        VideoAdView retrying = new VideoAdView(activity);
        retrying.setAdInfo(new AdInfo.Builder("video_nomedia").build(), activity);
        retrying.setAdViewListener(listener);
        retrying.loadAd();
        AdServerRule.waitFor("failure", () -> !events.isEmpty());
        // Seven seconds of looper time fire the retry, whose failure is the second event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
        AdServerRule.waitFor("second failure", () -> events.size() == 2);
        // The retry's new video view replaces the old one, so the view still holds one child
        // rather than two.
        assertEquals(1, retrying.getChildCount());
    }

    @Test
    public void vastWithoutTrackingEventsOrClickThroughPlays() throws Exception {
        // A minimal VAST document: one linear creative with a single mp4 media file on the server,
        // with no TrackingEvents and no ClickThrough.
        VideoAdAsset asset = AdResponseParser.parseVideoAd("<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear>"
                + "<MediaFiles><MediaFile type=\"video/mp4\">" + stub.server.baseUrl() + "/media/video.mp4</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives></InLine></Ad></VAST>");
        List<Integer> videoEvents = new ArrayList<>();
        AXAdVideoView view = new AXAdVideoView(activity);
        activity.setContentView(view);
        view.setListener((event, status, errorCode, result) -> videoEvents.add(event));
        // The parsed asset goes straight to createView; this test makes no AdMixer.init call.
        view.createView(new AdConfig.Builder("key", "video", "video", 320, 240).setVideoType("2").setVideoPlacement("2").build(), asset);
        play(findVideo(view));
        // The click-through button of an ad without a click-through opens nothing.
        view.getChildAt(1).performClick();
        // After playback starts and the click-through button is clicked, the listener must have
        // received exactly one event code.
        assertEquals(List.of(1004), videoEvents);
    }
}
