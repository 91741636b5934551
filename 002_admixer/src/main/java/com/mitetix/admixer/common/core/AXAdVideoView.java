/*
 * Plays a single video ad inside a RelativeLayout, overlays click-through, mute, skip and close
 * controls, and fires tracking URLs from the VideoAdAsset as playback passes its milestones.
 * createView must be called first: it stores the config and asset, builds the controls in anchor
 * order and sets the video path. Playback then runs prepare, seek, seek-complete, and the
 * seek-complete callback starts a repeating DelayedCommand whose onComplete ticks check quartiles,
 * progress offsets and the skip countdown. Once-only flags keep most trackers to one send per
 * view, and stopVideo and stop tear down playback and child views around the SingleEventListener
 * callbacks.
 */
package com.mitetix.admixer.common.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.command.Command;
import com.mitetix.admixer.common.command.DelayedCommand;
import com.mitetix.admixer.common.command.HttpCommand;
import com.mitetix.admixer.common.util.DisplayUtil;
import com.mitetix.admixer.common.util.SkipOffsetParser;
import com.mitetix.admixer.common.videoads.VideoAdAsset;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Registers itself for each MediaPlayer callback it handles, and is passed as the completion
 * listener to its own DelayedCommand and HttpCommand instances, so tracker ticks come back to
 * onComplete.
 */
public class AXAdVideoView extends RelativeLayout implements
        Command.OnCommandCompletedListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Kept from the constructor and used to create every child view and launch URLs; in mode 1 it
     * is cast to Activity and finished.
     */
    private Context context;
    /**
     * These tags let onComplete tell the two DelayedCommand jobs apart: the tracker tick and the
     * skip countdown.
     */
    private static final int CID_TRACKER = 1;
    private static final int CID_TIMER = 2;
    /**
     * Top of the 0..MAX_VOLUME scale that setVolume maps to a player gain between 0.0 and 1.0.
     */
    private static final int MAX_VOLUME = 100;
    private VideoAdAsset videoAdAsset;
    private AdConfig adInfo;
    private SingleEventListener listener;

    private VideoView videoView;
    private MediaPlayer mediaPlayer;

    private ImageView ivClose;
    private ImageView ivClickThrough;
    private ImageView ivMute;
    /**
     * Starts true, and is applied to the player whenever playback begins.
     */
    private boolean isMute = true;

    /**
     * Each flag below is set the first time its event is sent and is never reset, so one view
     * instance reports each of these events at most once, even across pause and resume.
     */
    private boolean isDisplayed = false; // video Displayed View
    private boolean isSendImpressed = false; // Impression Send flag
    private boolean isSendStarted = false; // Start Send flag
    private boolean isSendFirst = false; // First Quartile Send flag
    private boolean isSendMidPoint = false; // MidPoint Send flag
    private boolean isSendThird = false; // Third Quartile Send flag
    private boolean isComplete = false; // Complete Send flag
    private boolean isSendSkip = false; // Skip Send flag
    private boolean isClickTracking = false; // Click Tracking Send flag

    // 자동스킵 구간
    private int skipOffset;
    /**
     * Shows the countdown icon and gets its click listener only once the skip point is reached;
     * before then tapping it does nothing.
     */
    private ImageView btnSkip;


    /**
     * Whole seconds set in onPrepared; the tracker tick compares the current second to these marks
     * for equality.
     */
    private int duration;
    private int firstQuartile;
    private int thirdQuartile;
    private int midpoint;


    /**
     * Position in milliseconds saved by onPause; onPrepared seeks to it on every prepare (0 on
     * first play), while onResume seeks to it only when it is above 0.
     */
    private int resumePosition = 0;

    /**
     * Cancelled and cleared by stopVideo; while non-null, each tick re-executes this same instance
     * instead of creating a new one.
     */
    private DelayedCommand trackingCommand;
    private DelayedCommand timerCommand;

    public AXAdVideoView(Context context) {
        super(context);
        this.context = context;
    }

    public AXAdVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public AXAdVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public AXAdVideoView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
    }

    private void setContainer() {
        this.setBackgroundColor(Color.parseColor("#000000"));
    }

    /**
     * Creates the VideoView once and reuses it on later calls. Its id is the anchor every overlay
     * control aligns to, so this must run before the button setters.
     */
    private void setVideoView() {
        if (videoView == null) {
            videoView = new VideoView(context);
            videoView.setId(View.generateViewId());
            // Places the video surface in the media-overlay layer so it draws above other surfaces
            // in the window.
            videoView.setZOrderMediaOverlay(true);
            videoView.setKeepScreenOn(true);
            videoView.setOnPreparedListener(this);
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            videoView.setOnInfoListener(this);

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            this.addView(videoView, layoutParams);
        }
    }

    private void setClickThroughButton() {
        if(ivClickThrough == null) {
            ivClickThrough = new ImageView(context);
            ivClickThrough.setId(View.generateViewId());
            // The listener reads videoAdAsset and listener at tap time, so both must be set by
            // then.
            ivClickThrough.setOnClickListener(v -> {
                // Opens only the first click-through URL; an ad without one opens nothing.
                if (videoAdAsset.getClickThrough() != null && !videoAdAsset.getClickThrough().isEmpty() && UrlLauncher.openUrl(context, Objects.requireNonNull(videoAdAsset.getClickThrough().get(0)))) {
                    listener.handleSingleEvent(1005, 0, 0, null);
                }

                // Click tracking is sent on the first tap whether or not a URL opened.
                if (!isClickTracking) {
                    isClickTracking = true;
                    sendTracker("clickTracking", "");
                }
            });

            ivClickThrough.setImageBitmap(AdCloseIcons.getClickThroughIcon());

            RelativeLayout.LayoutParams clickThroughParams = new RelativeLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
            // Anchored to the video's bottom-right corner; the skip button is later placed at the
            // start side of it.
            clickThroughParams.addRule(ALIGN_RIGHT, videoView.getId());
            clickThroughParams.addRule(ALIGN_BOTTOM, videoView.getId());
            ivClickThrough.setAdjustViewBounds(true);
            ivClickThrough.setScaleType(ImageView.ScaleType.FIT_XY);
            ivClickThrough.setLayoutParams(clickThroughParams);
            ivClickThrough.setVisibility(VISIBLE);
            this.addView(ivClickThrough, clickThroughParams);
        }
    }

    private void setMuteButton() {
        if(ivMute == null) {
            ivMute = new ImageView(context);
            // Each tap flips isMute through setMute or setUnMute, which also change the player
            // volume and send the MUTE or UN_MUTE tracker; the icon is swapped before that call.
            ivMute.setOnClickListener(v -> {
                if (isMute) {
                    ivMute.setImageBitmap(AdCloseIcons.getMuteIcon());
                    setUnMute();
                } else {
                    ivMute.setImageBitmap(AdCloseIcons.getUnmuteIcon());
                    setMute();
                }
            });

            ivMute.setImageBitmap(AdCloseIcons.getMuteIcon());

            // A 24 dp square with 10 dp margins, sitting at the video's bottom-left corner.
            int pxSize = DisplayUtil.dpToPx(context,24.0f);
            RelativeLayout.LayoutParams muteParams = new RelativeLayout.LayoutParams(pxSize,pxSize);
            muteParams.addRule(ALIGN_LEFT, videoView.getId());
            muteParams.addRule(ALIGN_BOTTOM, videoView.getId());
            int margin = DisplayUtil.dpToPx(context,10.0f);
            muteParams.setMargins(margin,margin,margin,margin);

            ivMute.setAdjustViewBounds(true);
            ivMute.setLayoutParams(muteParams);
            ivMute.setVisibility(VISIBLE);
            this.addView(ivMute, muteParams);
        }
    }

    /**
     * Uses only the first media file; an empty list throws, which createView catches and reports.
     * setVideoPath starts preparation only, and playback begins later in the seek-complete
     * callback set up by onPrepared.
     */
    private void playVideo() {
        String videoUrl = videoAdAsset.getMediaFileList().get(0);
        videoView.setVideoPath(videoUrl);
        videoView.requestFocus();
    }

    /**
     * Called only from the mute button; unlike the flagged events, MUTE and UN_MUTE are sent on
     * every tap.
     */
    private void setMute() {
        setVolume(0);
        isMute = true;
        sendTracker(VideoAdAsset.TrackingEvent.MUTE.toString(), "");
    }

    private void setUnMute() {
        setVolume(MAX_VOLUME);
        isMute = false;
        sendTracker(VideoAdAsset.TrackingEvent.UN_MUTE.toString(), "");
    }

    /**
     * Does nothing until onPrepared has stored the player, which is why the seek-complete callback
     * reapplies the volume from isMute each time playback starts.
     */
    private void setVolume(int volume) {
        if (mediaPlayer != null) {
            // Logarithmic volume curve: 1 - log(MAX_VOLUME - volume) / log(MAX_VOLUME)
            double logAttenuation = 0.0;
            // Volume 0 gives diff 100 and log(100)/log(100) = 1, so gain 0; volume 90 gives diff
            // 10 and log(10)/log(100) = 0.5, so gain 0.5; volume 100 gives diff 0, the log is
            // skipped, attenuation stays 0 and gain is 1.
            int diff = MAX_VOLUME - volume;
            if (diff > 0) {
                logAttenuation = Math.log(diff);
            }
            double logMaxVolume = Math.log(MAX_VOLUME);
            double gain = 1.0 - (logAttenuation / logMaxVolume);
            mediaPlayer.setVolume((float)gain, (float)gain);
        }
    }

    /**
     * Defaults to a 3 second skip point when the asset gives none; otherwise SkipOffsetParser
     * supplies it. A value of 0 or less turns off the countdown branch in onComplete.
     */
    private void setSkipOffSet() {
        skipOffset = 3;
        if(!TextUtils.isEmpty(videoAdAsset.getSkipOffset())) {
            skipOffset = SkipOffsetParser.parse(videoAdAsset.getSkipOffset());

        }

        if (btnSkip == null) {
            btnSkip = new ImageView(context);
            btnSkip.setAdjustViewBounds(true);
            btnSkip.setScaleType(ImageView.ScaleType.FIT_XY);

            RelativeLayout.LayoutParams countParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            countParams.addRule(ALIGN_BOTTOM, videoView.getId());
            // START_OF needs ivClickThrough's id, so setClickThroughButton must run before this.
            countParams.addRule(START_OF, ivClickThrough.getId());
            btnSkip.setLayoutParams(countParams);
            btnSkip.setVisibility(VISIBLE);
            this.addView(btnSkip, countParams);
        }
    }

    /**
     * Created hidden; only the mode 1 skip countdown in onComplete ever makes it visible, and
     * onBackPress acts only while it is visible.
     */
    private void setCloseButton() {
        if(ivClose == null) {
            ivClose = new ImageView(context);
            // Sends CLOSE_LINEAR only if the video has not completed, always reports 1003, then
            // removes the child views; mode 1 also finishes the hosting Activity, so context must
            // be an Activity there.
            ivClose.setOnClickListener(v -> {
                stopVideo();
                if (!isComplete) {
                    sendTracker(VideoAdAsset.TrackingEvent.CLOSE_LINEAR.toString(), "");
                }

                listener.handleSingleEvent(1003, 0, 0, null);
                stop();
                if (adInfo.getMode() == 1) {
                    ((Activity)context).finish();
                }
            });

            ivClose.setImageBitmap(AdCloseIcons.getCloseIcon());
            ivClose.setAdjustViewBounds(true);
            ivClose.setScaleType(ImageView.ScaleType.FIT_XY);

            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // Mode 0 anchors the button to the video's top-right inside this view. Other modes add
            // it at the parent's top-right, so this view must already have a RelativeLayout parent
            // when createView runs, or the cast throws and createView reports it.
            if (adInfo.getMode() == 0) {
                closeParams.addRule(ALIGN_TOP, videoView.getId());
                closeParams.addRule(ALIGN_RIGHT, videoView.getId());
                ivClose.setLayoutParams(closeParams);
                ivClose.setVisibility(GONE);
                this.addView(ivClose, closeParams);
            } else {
                closeParams.addRule(ALIGN_PARENT_TOP);
                closeParams.addRule(ALIGN_PARENT_RIGHT);
                ivClose.setLayoutParams(closeParams);
                ivClose.setVisibility(GONE);
                ((RelativeLayout)this.getParent()).addView(ivClose, closeParams);
            }
        }
    }

    public void setListener(SingleEventListener listener) {
        this.listener = listener;
    }

    /**
     * Removes every child view, including the VideoView, but leaves flags and commands alone;
     * stopVideo is what halts playback and the ticks.
     */
    public void stop() {
        AdMixerLog.d("AdMixer VideoAdView Stopping");
        this.removeAllViews();
        AdMixerLog.d("AdMixer VideoAdView Stopped");
    }

    /**
     * The order of these steps matters, because each control anchors to views created before it.
     * Any exception is logged and reported to the listener.
     */
    public void createView(AdConfig adInfo, VideoAdAsset videoAdAsset) {
        this.adInfo = adInfo;
        this.videoAdAsset = videoAdAsset;
        try {
            setContainer();
            setVideoView();
            setClickThroughButton();
            setMuteButton();
            setSkipOffSet();

            // An OutStream placement in mode 0 gets no close button
            if (!( this.adInfo.getVideoType().equals(String.valueOf(AdConfig.AdPlacement.OutStream.ordinal())))) {
                setCloseButton();
            } else {
                if (this.adInfo.getMode() != 0) {
                    setCloseButton();
                }
            }
            // Runs last because playback needs the video view and every callback in place.
            playVideo();
        } catch (Exception e) {
            AdMixerLog.e(e.getMessage());
            // The listener may not be set yet here; the MediaPlayer and tick callbacks call it
            // without this check.
            if (listener != null) {
                listener.handleSingleEvent(1, 1, 0, e.getMessage());
            }
        }
    }

    /**
     * Cancels both tick commands, stops playback, hides skip and mute, and drops the player and
     * view references. Afterwards a pending tracker tick returns early because videoView is null,
     * and setVolume does nothing. The close button and its reference are left as they are.
     */
    public void stopVideo() {
        if (trackingCommand != null) {
            trackingCommand.cancel();
            trackingCommand = null;
        }

        if (timerCommand != null) {
            timerCommand.cancel();
            timerCommand = null;
        }

        if (videoView != null) {
            videoView.stopPlayback();
        }

        if (btnSkip != null) {
            btnSkip.setVisibility(View.GONE);
        }

        if (ivMute != null) {
            ivMute.setVisibility(View.GONE);
        }
        videoView = null;
        mediaPlayer = null;
        ivClickThrough = null;
        ivMute = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            // Stored before the null checks so setVolume and onPause can reach the player.
            mediaPlayer = mp;
            if (videoView == null) {
                return;
            }

            if (mp == null) {
                return;
            }

            // Marks are whole seconds, computed with integer division. For example, a 30500 ms
            // video gives duration 30, firstQuartile 7, midpoint 15 and thirdQuartile 22.
            duration = mp.getDuration() / 1000;
            firstQuartile = duration / 4;
            midpoint = duration / 2;
            thirdQuartile = duration * 3 / 4;

            // Playback starts here rather than in onPrepared, so both the first play and each
            // resume seek take this path: start, reapply volume, restart the tracker tick, and
            // send the once-only START, impression, CREATIVE_VIEW and 1004 events.
            mediaPlayer.setOnSeekCompleteListener(mp1 -> {
                videoView.start();
                setVolume(isMute ? 0 : MAX_VOLUME);
                // first
                if (!isSendStarted) {
                    isSendStarted = true;
                    sendTracker(VideoAdAsset.TrackingEvent.START.toString(), "");
                }

                // Cancelling first keeps a resume seek from leaving two tracker ticks running.
                if (trackingCommand != null) {
                    trackingCommand.cancel();
                    trackingCommand = null;
                }

                trackingCommand = new DelayedCommand(50, this);
                trackingCommand.setTag(CID_TRACKER);
                trackingCommand.execute();

                if (!isSendImpressed) {
                    isSendImpressed = true;

                    sendTracker("impression", "");
                    sendTracker(VideoAdAsset.TrackingEvent.CREATIVE_VIEW.toString(), "");
                }

                if (!isDisplayed) {
                    isDisplayed = true;
                    listener.handleSingleEvent(1004, 0, 0, null);
                }
            });

            if (videoView != null) {
                // Seeking to 0 on first play still triggers the seek-complete callback above.
                videoView.seekTo(resumePosition);
            }
        } catch (Exception e) {
            // Any failure in preparation sends the error tracker, reports event 1 with status 1
            // and the message, and removes the views.
            stopVideo();
            sendTracker("error", "");
            listener.handleSingleEvent(1, 1, 0, e.getMessage());
            stop();
        }
    }

    /**
     * Only seeks; the seek-complete callback then restarts playback and the ticks. A saved
     * position of 0 skips the seek, so nothing restarts here.
     */
    public void onResume() {
        if (videoView != null && resumePosition > 0) {
            videoView.seekTo(resumePosition);
        }
    }

    public void onPause() {
        if (videoView != null && mediaPlayer != null) {
            // Saves the position in milliseconds before pausing; PAUSE is sent on every pause, not
            // once.
            resumePosition = mediaPlayer.getCurrentPosition();
            videoView.pause();
            sendTracker(VideoAdAsset.TrackingEvent.PAUSE.toString(), "");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Stops the ticks first so no quartile or progress tracker fires after completion.
        stopVideo();
        if (!isComplete) { // 종료시점 보냅니다.
            isComplete = true;
            sendTracker(VideoAdAsset.TrackingEvent.COMPLETE.toString(), "");
        }
        listener.handleSingleEvent(1006, 0, 0, null);

        // An OutStream placement in mode 1 is not stopped here
        if (!( this.adInfo.getVideoType().equals(String.valueOf(AdConfig.AdPlacement.OutStream.ordinal()))) &&
                this.adInfo.getMode() == 1) {
            stop();
        } else if ((this.adInfo.getVideoType().equals(String.valueOf(AdConfig.AdPlacement.OutStream.ordinal()))) &&
                this.adInfo.getMode() == 1) {
        } else {
            stop();
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        // Only logs; returning false marks the info as not handled.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            AdMixerLog.d("MediaPlayer MEDIA_INFO_VIDEO_RENDERING_START");
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            AdMixerLog.d("MediaPlayer MEDIA_INFO_BUFFERING_START");
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            AdMixerLog.d("MediaPlayer MEDIA_INFO_BUFFERING_END");
        }
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true tells MediaPlayer the error was handled, so onCompletion is not called
        // after it.
        AdMixerLog.d("MediaPlayer Error : what = " + what + " / extra = " + extra);

        stopVideo();
        sendTracker("error", "");
        stop();
        listener.handleSingleEvent(1, 1, 0, "MediaPlayer Error");
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        AdMixerLog.d("MediaPlayer : " + width + " x " + height);
    }

    /**
     * Only the mode 1 countdown ever shows the close button, so back is ignored in mode 0 and
     * before the skip point in mode 1. Before completion a back press counts as a skip (SKIP
     * tracker and 1007); CLOSE_LINEAR and 1003 follow in every case.
     */
    public void onBackPress() {
        if (ivClose == null || ivClose.getVisibility() != View.VISIBLE) {
            return;
        }

        stopVideo();
        if (!isComplete) { // 종료시점 보냅니다.
            sendTracker(VideoAdAsset.TrackingEvent.SKIP.toString(), "");
            listener.handleSingleEvent(1007, 0, 0, null);
        }
        sendTracker(VideoAdAsset.TrackingEvent.CLOSE_LINEAR.toString(), "");

        listener.handleSingleEvent(1003, 0, 0, null);
        stop();
        if (adInfo.getMode() == 1) {
            ((Activity)context).finish();
        }
    }

    @Override
    public void onComplete(Command command) {
        // The tracker tick sends quartiles and progress and reschedules both commands; it stops
        // rescheduling once the view is gone or the video is not playing.
        if (command.getTag() == CID_TRACKER) {
            if (videoView == null || !videoView.isPlaying()) {
                AdMixerLog.d(" MediaPlayer : " + ((videoView == null) ? " null " : "isPlaying : " + videoView.isPlaying()));
                return;
            }

            // Truncated to whole seconds, e.g. 7900 ms gives 7.
            int currentPosition = videoView.getCurrentPosition() / 1000;

            // video duration
            if (currentPosition > 0) {
                if (currentPosition == firstQuartile && !isSendFirst) { // first quater
                    isSendFirst = true;
                    sendTracker(VideoAdAsset.TrackingEvent.FIRST_QUARTILE.toString(), "");
                } else if (currentPosition == midpoint && !isSendMidPoint) { // midPoint
                    isSendMidPoint = true;
                    sendTracker(VideoAdAsset.TrackingEvent.MID_POINT.toString(), "");
                } else if (currentPosition == thirdQuartile && !isSendThird) { // third quater
                    isSendThird = true;
                    sendTracker(VideoAdAsset.TrackingEvent.THIRD_QUARTILE.toString(), "");
                }
            }

            // progress
            if(videoAdAsset.getTrackingEventProgressList() != null) {
                if(videoAdAsset.getTrackingEventProgressList().get(String.valueOf(currentPosition)) != null) {
                    sendTracker("progress", String.valueOf(currentPosition));
                    videoAdAsset.getTrackingEventProgressList().remove(String.valueOf(currentPosition));
                }
            }

            // Reuses the existing tracker command, so the tick keeps the delay it was created
            // with; a new one with delay 500 is made only when none exists.
            if (trackingCommand == null) {
                trackingCommand = new DelayedCommand(500, this);
                trackingCommand.setTag(CID_TRACKER);
            }
            trackingCommand.execute();

            // The countdown runs on every tracker tick with no extra delay. After the skip point
            // it is cancelled and cleared, so it is recreated here, but neither countdown branch
            // matches any later second.
            if (timerCommand == null) {
                timerCommand = new DelayedCommand(0, this);
                timerCommand.setTag(CID_TIMER);
            }
            timerCommand.execute();

        }

        if (command.getTag() == CID_TIMER && skipOffset > 0) {
            int currentPosition = videoView.getCurrentPosition() / 1000;
            // With skipOffset 5, second 2 shows the countdown icon for 3. At second 5 the skip
            // button gets its click listener, and in mode 1 it is hidden while the close button
            // appears.
            if (skipOffset - currentPosition > 0) {
                btnSkip.setImageBitmap((adInfo.getMode() == 0) ?
                        AdCloseIcons.getInStreamSkipCountdownIcon(skipOffset - currentPosition) :
                        AdCloseIcons.getSkipCountdownIcon(skipOffset - currentPosition));
            } else if (skipOffset - currentPosition == 0) {
                if (adInfo.getMode() == 0) {
                    btnSkip.setImageBitmap(AdCloseIcons.getInStreamSkipCountdownIcon(0));
                } else if (adInfo.getMode() == 1) {
                    if (btnSkip != null) {
                        btnSkip.setVisibility(View.GONE);
                    }
                    if(ivClose != null) {
                        ivClose.setVisibility(View.VISIBLE);
                    }
                }
                if (btnSkip != null) {
                    btnSkip.setOnClickListener(v -> {
                        // Sends SKIP once, reports 1007, removes the views and in mode 1 finishes
                        // the Activity; this path sends no CLOSE_LINEAR.
                        if (!isSendSkip) {
                            isSendSkip = true;

                            stopVideo();
                            sendTracker(VideoAdAsset.TrackingEvent.SKIP.toString(),"");
                            listener.handleSingleEvent(1007, 0, 0, null);
                            stop();
                            if (adInfo.getMode() == 1) {
                                ((Activity)context).finish();
                            }

                        }
                    });
                }

                timerCommand.cancel();
                timerCommand = null;
            }
        }
    }

    /**
     * Maps an event name to its URL list: error, impression and clickTracking have dedicated
     * lists, progress looks up the offset key, and any other name is looked up in the tracking
     * event map as given. A missing list sends nothing; each non-empty URL gets its own
     * HttpCommand, so a URL listed twice is requested twice.
     */
    public void sendTracker(String event, String progress) {
        ArrayList<String> eventList;
        switch (event) {
            case "error":
                eventList = videoAdAsset.getError();
                break;
            case "impression":
                eventList = videoAdAsset.getImpression();
                break;
            case "clickTracking":
                eventList = videoAdAsset.getClickTracking();
                break;
            case "progress":
                eventList = videoAdAsset.getTrackingEventProgressList().get(progress);
                break;
            default:
                eventList = videoAdAsset.getTrackingEventList().get(event);
                break;
        }

        if (eventList == null) {
            return;
        }

        AdMixerLog.d("sendTracker : " + event);

        for (int i = 0; i < eventList.size(); i++) {
            if (!TextUtils.isEmpty(eventList.get(i))) {
                HttpCommand http = new HttpCommand(context, this);
                http.setUrl(eventList.get(i));
                http.execute();
            }
        }
    }


}
