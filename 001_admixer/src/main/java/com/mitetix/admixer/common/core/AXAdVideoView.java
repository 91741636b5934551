/*
 * Plays one video ad inside a RelativeLayout, builds its controls, and reports playback to
 * tracking URLs and to an AdEventListener. createView builds the video, click-through, mute, skip,
 * close, countdown and spinner views, then sets the first media file as the video path. onPrepared
 * seeks to resumePosition, and the seek callback starts playback and a DelayedCommand whose
 * onComplete ticks handle quartile, progress and skip-countdown work. sendTracker maps an event
 * key to URL lists in the VideoAdAsset and fires one HttpCommand per non-empty URL. Completion,
 * error, close, skip and back press all call stopVideo; in load mode 1, close, skip and back press
 * also finish the hosting Activity.
 */
package com.mitetix.admixer.common.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.command.Command;
import com.mitetix.admixer.common.command.DelayedCommand;
import com.mitetix.admixer.common.command.HttpCommand;
import com.mitetix.admixer.common.util.DensityUtils;
import com.mitetix.admixer.common.util.OffsetParser;
import com.mitetix.admixer.common.videoads.VideoAdAsset;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Receives the MediaPlayer callbacks through the VideoView and the DelayedCommand ticks through
 * onComplete. In load mode 1 the close button, countdown and spinner are added to the parent, so
 * the parent must already be a RelativeLayout, and the context must be an Activity.
 */
public class AXAdVideoView extends RelativeLayout implements Command.OnCommandCompletedListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener {
	/**
	 * Set by createView; most later calls read it without a null check, so createView must run
	 * first.
	 */
	private AdConfig adConfig;
	private VideoAdAsset asset;
	private Context context;

	/**
	 * Starts false and is overwritten from adConfig in createView; the seek callback reapplies it
	 * on every seek.
	 */
	private boolean muted = false;

	// view
	private VideoView videoView;
	/**
	 * Sits over the bottom-right corner of the video and stays INVISIBLE until onPrepared.
	 */
	private ImageView clickOverlay;
	/**
	 * Hidden (GONE) until the skip countdown ends in load mode 1, a reward ad completes, or
	 * loading fails; onBackPress acts only while it is visible.
	 */
	private ImageView closeButton;
	private ImageView muteButton;
	private ImageView skipButton;
	/**
	 * Shown in onPrepared; its text is set only for reward ads, as the seconds left in the video.
	 */
	private TextView countdownText;
	/**
	 * Hidden and nulled on the first seek completion or on error, so it is removed at most once.
	 */
	private ProgressBar loadingSpinner;

	// adComponent;
	private MediaPlayer mediaPlayer;

	// video control
	private int duration;
	/**
	 * Quartile marks in whole seconds, compared for equality with the playback second on each
	 * tick.
	 */
	private int firstQuartileTime;
	private int midpointTime;
	private int thirdQuartileTime;
	/**
	 * Whole seconds before skipping is allowed; defaults to 3 and is overridden by the asset's
	 * skip offset when one is set.
	 */
	private int skipOffset;
	/**
	 * Playback position in milliseconds saved by onPause and used as the seek target in onPrepared
	 * and onResume; 0 on first load.
	 */
	private int resumePosition;

	// control flag
	private boolean started;
	/**
	 * Set once the COMPLETE trackers fire, so a close tap afterwards sends no CLOSE_LINEAR and a
	 * back press sends no SKIP.
	 */
	private boolean completed;
	private boolean skipClicked;
	private boolean clickTracked;
	/**
	 * Each of these flags guards a tracker or an event so it fires once per view, even though
	 * seeks and ticks repeat.
	 */
	private boolean impressionSent;
	private boolean firstQuartileSent;
	private boolean midpointSent;
	private boolean thirdQuartileSent;
	private boolean startEventSent;

	// timer
	private DelayedCommand progressTimer;
	/**
	 * Tagged 2 and run with no delay from each progress tick; it is cancelled and nulled once the
	 * skip offset is reached.
	 */
	private DelayedCommand skipTimer;

	// event listener
	private AdEventListener listener;

	/**
	 * Every constructor only keeps the context; the views are built later by createView.
	 */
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

	private void applyBlackBackground(){
		this.setBackgroundColor(Color.parseColor("#000000"));
	}

	/**
	 * Builds the full-size VideoView once and makes this view its prepared, completion, error and
	 * info listener. Its id anchors the other controls, so it must exist before they are added.
	 */
	private void addVideoView(){
		if(videoView == null){
			videoView = new VideoView(context);
			videoView.setId(View.generateViewId());
			// Places the video surface above other surfaces in the window, while the controls stay
			// visible in this layout.
			videoView.setZOrderMediaOverlay(true);
			videoView.setKeepScreenOn(true);

			// set listener
			videoView.setOnPreparedListener(this);
			videoView.setOnCompletionListener(this);
			videoView.setOnErrorListener(this);
			videoView.setOnInfoListener(this);

			RelativeLayout.LayoutParams videoParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT
			);
			videoParams.addRule(RelativeLayout.CENTER_IN_PARENT);

			// set gradation
			GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] {0, 0x11000000});
			videoView.setBackground(gradient);

			addView(videoView, videoParams);
		}
	}

	/**
	 * Builds the click-through icon once. It is anchored to the video's id, so addVideoView must
	 * run first.
	 */
	private void addClickOverlay(){
		// click-through button
		if(clickOverlay == null){
			clickOverlay = new ImageView(context);
			clickOverlay.setId(View.generateViewId());
			clickOverlay.setOnClickListener(v -> {
				// Event 1005 is reported only when a URL opener accepted the click-through, which an
				// ad without one has not. The click tracker is sent once per view, whatever the open
				// result.
				if (asset.getClickThrough() != null && !asset.getClickThrough().isEmpty() && UrlOpener.openUrl(context, Objects.requireNonNull(asset.getClickThrough().get(0)))) {
					listener.handleSingleEvent(1005, 0, 0, null);
				}

				if (!clickTracked) {
					clickTracked = true;
					sendTracker("clickTracking", "");
				}
			});

			clickOverlay.setImageBitmap(BitmapResources.getClickThroughIcon());

			RelativeLayout.LayoutParams clickParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
			);

			// Aligns the icon to the bottom-right corner of the video.
			clickParams.addRule(RelativeLayout.ALIGN_RIGHT, videoView.getId());
			clickParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());

			clickOverlay.setAdjustViewBounds(true);
			clickOverlay.setScaleType(ImageView.ScaleType.FIT_XY);
			clickOverlay.setLayoutParams(clickParams);
			clickOverlay.setVisibility(View.INVISIBLE);

			addView(clickOverlay, clickParams);
		}
	}

	/**
	 * Builds a 34 dp mute toggle once, anchored to the video's bottom-left corner; a tap flips
	 * between mute and unmute.
	 */
	private void addMuteButton(){
		if (this.muteButton == null) {
			this.muteButton = new ImageView(this.context);
			this.muteButton.setOnClickListener(v -> {
				if (muted) {
					unmute();
				} else {
					mute();
				}
			});

			this.muteButton.setImageBitmap(BitmapResources.getSoundOnIcon());

			RelativeLayout.LayoutParams muteParams = new RelativeLayout.LayoutParams(
					DensityUtils.dpToPx(this.context, 34),
					DensityUtils.dpToPx(this.context, 34)
			);

			muteParams.addRule(RelativeLayout.ALIGN_LEFT, videoView.getId());
			muteParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());

			int margin = DensityUtils.dpToPx(this.context, 10);
			// The 10 dp left and bottom padding moves the icon in from the corner without changing
			// the 34 dp box.
			this.muteButton.setPadding(margin, 0, 0, margin);
			this.muteButton.setAdjustViewBounds(true);
			this.muteButton.setLayoutParams(muteParams);
			this.muteButton.setVisibility(View.INVISIBLE);

			addView(muteButton, muteParams);
		}
	}

	/**
	 * Plays the first entry of the media file list, so the list must hold at least one entry; an
	 * exception here is caught in createView.
	 */
	private void loadVideo(){
		videoView.setVideoPath(asset.getMediaFileList().get(0));
		videoView.requestFocus();
	}

	/**
	 * Hides the countdown, shows the close button and, when a static resource exists, replaces the
	 * video with a Glide-loaded image. Tapping the image opens the first companion click-through
	 * URL.
	 */
	private void showCompanionBanner(){
		countdownText.setVisibility(GONE);
		closeButton.setVisibility(VISIBLE);

		// Without a static resource, only the close button changes state.
		if(asset.getStaticResource() != null) {
			if(videoView != null) {
				videoView.stopPlayback();
				this.removeView(videoView);
			}

			ImageView companionBanner = new ImageView(context);
			companionBanner.setAdjustViewBounds(true);
			companionBanner.setScaleType(ImageView.ScaleType.FIT_CENTER);

			RelativeLayout.LayoutParams originalLayoutParams =
					new RelativeLayout.LayoutParams(
							LayoutParams.MATCH_PARENT,
							LayoutParams.MATCH_PARENT
					);

			Glide.with(context)
					.load(asset.getStaticResource().get(0))
					.into(companionBanner);

			this.addView(companionBanner, originalLayoutParams);
			companionBanner.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The click event, the tracker and the teardown all happen only when the URL
					// opener accepts the link.
					if (UrlOpener.openUrl(context, Objects.requireNonNull(asset.getCompanionClickThrough().get(0)))) {
						if (listener != null) {
							listener.handleSingleEvent(1005, 0, 0, null);
						}

						sendTracker("CompanionClickTracking", "");
						stopVideo();
						if (listener != null) {
							stop();
						}

						// In load mode 1 the ad fills its own Activity, which is finished here.
						if (adConfig.getLoadMode() == 1) {
							((Activity) context).finish();
						}
					}
				}
			});
		}
	}

	/**
	 * Sets the player's gain to 0, swaps the icon and sends the MUTE tracker; unmute is its mirror
	 * at volume 100.
	 */
	private void mute(){
		this.muteButton.setImageBitmap(BitmapResources.getSoundOffIcon());
		setVolume(0);
		this.muted = true;
		sendTracker(VideoAdAsset.EventType.MUTE.toString(), "");
	}

	private void unmute(){
		this.muteButton.setImageBitmap(BitmapResources.getSoundOnIcon());
		setVolume(100);
		this.muted = false;
		sendTracker(VideoAdAsset.EventType.UN_MUTE.toString(), "");
	}

	/**
	 * Maps a 0 to 100 volume onto a logarithmic gain and applies it to both channels. Nothing
	 * happens before onPrepared has stored the player.
	 */
	private void setVolume(int volume) {
		if (mediaPlayer != null) {
			// Example: volume 50 gives attenuation ln 50 and gain 1 − ln 50 / ln 100 ≈ 0.15;
			// volume 100 gives gain 1 and volume 0 gives gain 0.
			double logAttenuation = (100 - volume) > 0 ? Math.log(100 - volume) : 0;
			float gain = (float)(1 - logAttenuation / Math.log(100));

			mediaPlayer.setVolume(gain, gain);
		}
	}

	/**
	 * Parses the skip offset and builds the skip button once. It is placed left of the click
	 * overlay, so addClickOverlay must run first.
	 */
	private void addSkipButton(){
		// Example: an empty asset offset leaves 3, so skipping becomes possible at second 3.
		skipOffset = 3;
		if(!TextUtils.isEmpty(asset.getSkipOffset())) {
			skipOffset = OffsetParser.parseOffset(asset.getSkipOffset());
		}

		if(skipButton == null) {
			skipButton = new ImageView(context);
			skipButton.setAdjustViewBounds(true);
			skipButton.setScaleType(ImageView.ScaleType.FIT_XY);

			RelativeLayout.LayoutParams skipParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
			);

			skipParams.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());
			skipParams.addRule(RelativeLayout.START_OF, clickOverlay.getId());
			skipButton.setLayoutParams(skipParams);
			skipButton.setVisibility(View.VISIBLE);

			addView(skipButton, skipParams);
		}
	}

	/**
	 * Builds a 45 dp close button once, hidden until needed. A tap stops playback, sends
	 * CLOSE_LINEAR only before completion, reports 1003 and tears down the views.
	 */
	private void addCloseButton(){
		if (closeButton == null) {
			closeButton = new ImageView(context);
			closeButton.setOnClickListener(v -> {
				stopVideo();
				if (!completed) {
					sendTracker(VideoAdAsset.EventType.CLOSE_LINEAR.toString(), "");
				}

				listener.handleSingleEvent(1003, 0, 0, null);

				stop();
				if (adConfig.getLoadMode() == 1) {
					((Activity)context).finish();
				}
			});

			closeButton.setImageBitmap(BitmapResources.getCloseIcon());
			closeButton.setAdjustViewBounds(true);
			closeButton.setScaleType(ImageView.ScaleType.FIT_XY);

			RelativeLayout.LayoutParams closeParams;
			// Converts 45 dp to pixels for both the width and the height.
			int widthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, this.getResources().getDisplayMetrics());
			closeParams = new RelativeLayout.LayoutParams(
					widthInPixels,
					widthInPixels
			);

			// In load mode 0 the button sits at the video's top-right corner inside this view;
			// otherwise it goes in the parent's top-right corner.
			if (adConfig.getLoadMode() == 0) {
				closeParams.addRule(RelativeLayout.ALIGN_TOP, videoView.getId());
				closeParams.addRule(RelativeLayout.ALIGN_RIGHT, videoView.getId());

				closeButton.setLayoutParams(closeParams);
				closeButton.setVisibility(View.GONE);
				addView(closeButton, closeParams);
			} else {
				closeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

				closeButton.setLayoutParams(closeParams);
				closeButton.setVisibility(View.GONE);

				((RelativeLayout) this.getParent()).addView(closeButton, closeParams);
			}
		}
	}

	/**
	 * Returns "&" followed by the config's custom data, or an empty builder when there is none.
	 * Example: custom data "a=1" gives "&a=1".
	 */
	private StringBuilder appendAdParams(StringBuilder url) {
		StringBuilder params = new StringBuilder();

		if (!TextUtils.isEmpty(adConfig.getCustomData())) {
			params.append("&" + adConfig.getCustomData());
		}

		return params;
	}

	public void setListener(AdEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Removes only this layout's children, so controls added to the parent in load mode 1 stay in
	 * place.
	 */
	public void stop() {
		AdMixerLog.d("AdMixer VideoAdView Stopping");

		// Remove all views from top level layout
		removeAllViews();

		AdMixerLog.d("AdMixer VideoAdView Stopped");
	}

	/**
	 * Stores the config and asset, then builds the views in an order where each anchor exists
	 * before the views that use it. Reward ads get no skip button; out-stream ads in load mode 0
	 * get no close button.
	 */
	public void createView(AdConfig adConfig, VideoAdAsset videoAdAsset) {
		this.adConfig = adConfig;
		this.asset = videoAdAsset;

		try {
			// 블렉홀 만들기
			this.applyBlackBackground();
			// add video
			this.addVideoView();
			// add clickOverlay
			this.addClickOverlay();
			// add muteButton
			this.addMuteButton();
			
			// The video type is stored as the StreamType ordinal in text, so the enum is compared
			// through String.valueOf.
			if (!adConfig.getVideoType().equals(String.valueOf(AdConfig.StreamType.Reward.ordinal()))) { // 리워드 광고
				this.addSkipButton();
			}
			if (!(adConfig.getVideoType().equals(String.valueOf(AdConfig.StreamType.OutStream.ordinal())) && adConfig.getLoadMode() == 0)) {
				// add close button
				this.addCloseButton();
			}

			// Read before playback starts, so the first seek callback applies it.
			muted = adConfig.isMuted();
			// duration
			countdownText = new TextView(context);
			RelativeLayout.LayoutParams countdownParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT
			);
			countdownText.setId(View.generateViewId());
			countdownText.setTextColor(Color.parseColor("#ffffff"));
			countdownText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

			// Both modes pin the countdown to the top-right corner; in load mode 1 it is added to
			// the parent, 50 px left of the edge, next to the close button.
			if (adConfig.getLoadMode() == 0) {
				countdownParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				countdownParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				countdownText.setLayoutParams(countdownParams);
				addView(countdownText, countdownParams);
			} else {
				countdownParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				countdownParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				countdownParams.setMargins(0, 0, 50, 0);
				countdownText.setLayoutParams(countdownParams);

				((RelativeLayout) this.getParent()).addView(countdownText, countdownParams);
			}


			// loading spinner
			if (loadingSpinner == null) {
				// A large spinner centred over the video, shown until the first seek finishes or
				// an error occurs.
				loadingSpinner = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
				RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT
				);

				progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

				if (adConfig.getLoadMode() == 0) {
					addView(loadingSpinner, progressParams);
				} else {
					((RelativeLayout) this.getParent()).addView(loadingSpinner, progressParams);
				}

			}

			// Any failure while building or loading shows the close button, when one exists, so
			// the user can dismiss the ad, and is reported to the listener.
			loadVideo();
		} catch (Exception e) {
			// Only a close button built before the failure can be shown.
			if (closeButton != null) {
				closeButton.setVisibility(VISIBLE);
			}

			if (loadingSpinner != null) {
				loadingSpinner.setVisibility(View.INVISIBLE);
			}

			AdMixerLog.e(e.getMessage());
			if (listener != null) {
				listener.handleSingleEvent(1, 1, 0, e.getMessage());
			}
		}
	}

	/**
	 * Cancels both timers first, so no tick runs against a player that is about to be released.
	 * Then it hides the skip and mute controls, stops and releases playback, and drops the
	 * references to the video, player, overlay and mute button.
	 */
	public void stopVideo() {
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}

		if (skipTimer != null) {
			skipTimer.cancel();
			skipTimer = null;
		}

		if (videoView != null) {
			videoView.stopPlayback();
		}

		if(skipButton != null) {
			skipButton.setVisibility(View.GONE);
		}

		if(muteButton != null) {
			muteButton.setVisibility(View.GONE);
		}

		// Released before the reference is cleared; later calls then find null and skip every
		// player step.
		if(mediaPlayer != null)
			mediaPlayer.release();

		if(videoView != null) {
			videoView = null;
		}

		if(mediaPlayer != null) {
			mediaPlayer = null;
		}

		if(clickOverlay != null) {
			clickOverlay = null;
		}

		if(muteButton != null){
			muteButton = null;
		}
	}

	/**
	 * Stores the player, computes the quartile marks and seeks to resumePosition; playback starts
	 * in the seek-complete listener.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		try {
			this.mediaPlayer = mediaPlayer;

			if (videoView == null) return;

			if (mediaPlayer == null) return;

			// video control
			duration = mediaPlayer.getDuration() / 1000;
			// Example: a 30 s video gives marks of 7, 15 and 22 seconds, since integer division
			// truncates 3 × 30 / 4 = 22.5.
			firstQuartileTime = duration / 4;
			midpointTime = duration / 2;
			thirdQuartileTime = 3 * duration / 4;

			// Playback begins only once the seek to resumePosition has finished, so resuming after
			// a pause restarts from the saved spot. The started flag makes the START and
			// VideoStartCallBack trackers and the spinner removal happen once. Every seek applies
			// the mute state, because a new player may have come back at full volume; only a tap
			// sends the MUTE and UN_MUTE trackers.
			mediaPlayer.setOnSeekCompleteListener(mp -> {
				videoView.start();

				setVolume(muted ? 0 : 100);

				if (!started) {
					started = true;

					if (loadingSpinner != null) {
						loadingSpinner.setVisibility(INVISIBLE);
						loadingSpinner = null;
					}

					sendTracker(VideoAdAsset.EventType.START.toString(), "");
					sendTracker("VideoStartCallBack", "");

					if (muted) muteButton.setImageBitmap(BitmapResources.getSoundOffIcon());
				}

				if (progressTimer != null) {
					progressTimer.cancel();
					progressTimer = null;
				}

				progressTimer = new DelayedCommand(50, AXAdVideoView.this);
				progressTimer.setTag(1);
				progressTimer.execute();

				if (!impressionSent) {
					impressionSent = true;

					sendTracker("impression", "");
					sendTracker(VideoAdAsset.EventType.CREATIVE_VIEW.toString(), "");
					sendTracker("VideoImpressionCallback", "");
				}

				if (!startEventSent) {
					startEventSent = true;

					listener.handleSingleEvent(1004, 0, 0, null);
				}
			});

			// Seeking to 0 on first load still fires the seek callback that starts the video.
			if (videoView != null) {
				videoView.seekTo(resumePosition);
			}

			// These controls become visible only once the media is ready.
			countdownText.setVisibility(VISIBLE);
			muteButton.setVisibility(VISIBLE);
			clickOverlay.setVisibility(VISIBLE);
		} catch (Exception e) {
			// A failure while preparing is handled like a player error: teardown, error tracker,
			// close button and event 1.
			stopVideo();
			sendTracker("error", "");
			if(loadingSpinner != null) {
				loadingSpinner.setVisibility(GONE);
			}

			if (closeButton != null) {
				closeButton.setVisibility(VISIBLE);
			}

			listener.handleSingleEvent(1, 1, 0, e.getMessage());

			stop();
		}
	}

	/**
	 * Seeks back to the saved position; the seek callback set in onPrepared then restarts
	 * playback. Nothing happens while resumePosition is 0.
	 */
	public void onResume() {
		if (videoView != null && resumePosition > 0) {
			videoView.seekTo(resumePosition);
		}
	}

	/**
	 * Saves the position before pausing so onResume can return to it. A failed position read keeps
	 * the previous value and still pauses.
	 */
	public void onPause() {
		if (videoView != null && mediaPlayer != null) {
			try {
				resumePosition = mediaPlayer.getCurrentPosition();
			} catch (IllegalStateException e) {
				AdMixerLog.d("AdVideoView IllegalStateException: " + e.getMessage());
			} catch (Exception e) {
				AdMixerLog.d("AdVideoView Exception: " + e.getMessage());
			}

			videoView.pause();
			sendTracker(VideoAdAsset.EventType.PAUSE.toString(), "");
		}
	}


	/**
	 * Stops playback, fires the completion trackers once and reports 1006. The views are removed
	 * unless this is an out-stream ad in load mode 1; reward ads then show the companion banner.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		stopVideo();

		if (!completed) {
			completed = true;

			sendTracker(VideoAdAsset.EventType.COMPLETE.toString(), "");
			sendTracker("videoCompleteCallback", "");
		}

		listener.handleSingleEvent(1006, 0, 0, null);

		// Out-stream ads in load mode 1 keep their last views on screen.
		if (!(adConfig.getVideoType().equals(String.valueOf(AdConfig.StreamType.OutStream.ordinal())) && adConfig.getLoadMode() == 1)) {
			this.stop();
		}

		// This runs after the views may have been removed and re-adds the banner, which needs
		// countdownText and closeButton to still be set.
		if (adConfig.getVideoType().equals(String.valueOf(AdConfig.StreamType.Reward.ordinal()))) {
			showCompanionBanner();
		}
	}

	/**
	 * Only logs rendering and buffering states; returning false leaves default handling in place.
	 */
	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
			AdMixerLog.d("MediaPlayer MEDIA_INFO_VIDEO_RENDERING_START");
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			AdMixerLog.d("MediaPlayer MEDIA_INFO_BUFFERING_START");
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			AdMixerLog.d("MediaPlayer MEDIA_INFO_BUFFERING_END");
		}

		return false;
	}

	/**
	 * Marks the ad as started so a later seek callback does not run the start work, then tears
	 * down, sends the error tracker and reports event 1.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AdMixerLog.d("MediaPlayer Error : what = " + what + " / extra = " + extra);

		started = true;
		if (loadingSpinner != null) {
			loadingSpinner.setVisibility(INVISIBLE);
			loadingSpinner = null;
		}

		stopVideo();
		sendTracker("error", "");

		stop();

		if (closeButton != null) {
			closeButton.setVisibility(VISIBLE);
		}

		listener.handleSingleEvent(1, 1, 0, "MediaPlayer Error");

		// Returning true marks the error as handled, so the MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		AdMixerLog.d("MediaPlayer : " + width + " x " + height);
	}

	/**
	 * Acts only while the close button is visible. A back press before completion counts as a skip
	 * (SKIP and 1007) as well as a close.
	 */
	public void onBackPress() {
		if (closeButton != null && closeButton.getVisibility() == View.VISIBLE) {
			stopVideo();

			if (!completed) {
				sendTracker(VideoAdAsset.EventType.SKIP.toString(), "");
				listener.handleSingleEvent(1007, 0, 0, null);
			}

			sendTracker(VideoAdAsset.EventType.CLOSE_LINEAR.toString(), "");
			listener.handleSingleEvent(1003, 0, 0, null);

			stop();
			if (adConfig.getLoadMode() == 1) {
				((Activity)context).finish();
			}
		}
	}

	/**
	 * Tag 1 is the progress tick and tag 2 is the skip tick. Each tick re-arms the progress timer
	 * and triggers the skip timer, so both run only while the video is playing.
	 */
	@Override
	public void onComplete(Command command) {
		if (command.getTag() == 1) {
			if (videoView != null && videoView.isPlaying()) {
				// Positions are compared in whole seconds, matching the quartile marks and the
				// progress keys.
				int position = videoView.getCurrentPosition() / 1000;
				if (position > 0) {
					// The else-if chain lets one tick fire at most one quartile; a very short
					// video where marks coincide fires only the first match for that second.
					if (position == firstQuartileTime && !firstQuartileSent) {
						firstQuartileSent = true;
						sendTracker(VideoAdAsset.EventType.FIRST_QUARTILE.toString(), "");
						sendTracker("VideoFirstQuartileCallback", "");
					} else if (position == midpointTime && !midpointSent) {
						midpointSent = true;
						sendTracker(VideoAdAsset.EventType.MID_POINT.toString(), "");
						sendTracker("VideoMidpointCallback", "");
					} else if (position == thirdQuartileTime && !thirdQuartileSent) {
						thirdQuartileSent = true;
						sendTracker(VideoAdAsset.EventType.THIRD_QUARTILE.toString(), "");
						sendTracker("VideoThirdQuartileCallback", "");
					}
				}

				// Progress trackers are keyed by the second as text; removing the entry after
				// sending makes each fire once.
				if (asset.getTrackingEventProgressList() != null) {
					if (asset.getTrackingEventProgressList().get(String.valueOf(position)) != null) {
						sendTracker("progress", String.valueOf(position));
						asset.getTrackingEventProgressList().remove(String.valueOf(position));
					}
				}

				// The existing timer is executed again; a new 500 ms timer is created only when
				// none exists.
				if (progressTimer == null) {
					progressTimer = new DelayedCommand(500, this);
					progressTimer.setTag(1);
				}

				progressTimer.execute();


				if (skipTimer == null) {
					skipTimer = new DelayedCommand(0, this);
					skipTimer.setTag(2);
				}

				skipTimer.execute();
			} else {
				AdMixerLog.d(" MediaPlayer : " + ((videoView == null) ? " null " : "isPlaying : " + videoView.isPlaying()));
			}
		}

		// Shows the remaining skip seconds as an icon; load mode 0 and load mode 1 use different
		// icon sets.
		if (command.getTag() == 2) {
			int position = videoView.getCurrentPosition() / 1000;

			// Example: a skip offset of 5 at second 2 shows a countdown of 3.
			if (skipOffset > 0) {
				if (skipOffset - position > 0) {
					Bitmap countdownIcon;
					if (adConfig.getLoadMode() == 0) {
						countdownIcon = BitmapResources.getSkipIcon(skipOffset - position);
					} else {
						countdownIcon = BitmapResources.getSkipCountdownIcon(skipOffset - position);
					}
					skipButton.setImageBitmap(countdownIcon);
				} else if (skipOffset - position == 0) {
					// When the countdown reaches 0, load mode 0 shows the final skip icon, while
					// load mode 1 swaps the skip button for the close button.
					if (adConfig.getLoadMode() == 0) {
						skipButton.setImageBitmap(BitmapResources.getSkipIcon(0));
					} else if (adConfig.getLoadMode() == 1) {
						if(skipButton != null) {
							skipButton.setVisibility(GONE);
						}

						if (closeButton != null) {
							closeButton.setVisibility(VISIBLE);
						}
					}

					// The skip tap is armed only here; skipClicked makes repeated taps act once.
					if (skipButton != null) {
						skipButton.setOnClickListener(v -> {
							if (!skipClicked) {
								skipClicked = true;

								stopVideo();
								sendTracker(VideoAdAsset.EventType.SKIP.toString(), "");
								listener.handleSingleEvent(1007, 0, 0, null);

								stop();
								if (adConfig.getLoadMode() == 1) {
									((Activity) context).finish();
								}
							}
						});
					}
					// Stops further skip ticks; the progress timer creates a new skip timer on its
					// next tick.
					skipTimer.cancel();
					skipTimer = null;
				}
			}

			// For reward ads the countdown text shows the seconds left in the video, for example
			// 30 − 12 = 18.
			if (adConfig.getVideoType().equals(String.valueOf(AdConfig.StreamType.Reward.ordinal()))) {
				countdownText.setText((duration - position) + "초 후 종료");
			}
		}
	}

	/**
	 * Looks up the URL list for a key and fires an HttpCommand for each non-empty URL. A key with
	 * no list sends nothing.
	 */
	public void sendTracker(String key, String param) {
		ArrayList<String> urls;

		// Named keys read dedicated asset lists; "progress" reads the progress map by the second
		// in param.
		switch(key) {
			case "progress":
				urls = asset.getTrackingEventProgressList().get(param);
				break;
			case "VideoStartCallBack":
				urls = asset.getVideoStartCallBack();
				break;
			case "VideoThirdQuartileCallback":
				urls = asset.getVideoThirdQuartileCallback();
				break;
			case "VideoMidpointCallback":
				urls = asset.getVideoMidpointCallback();
				break;
			case "error":
				urls = asset.getError();
				break;
			case "impression":
				urls = asset.getImpression();
				break;
			case "VideoImpressionCallback":
				urls = asset.getVideoImpressionCallback();
				break;
			case "VideoFirstQuartileCallback":
				urls = asset.getVideoFirstQuartileCallback();
				break;
			case "clickTracking":
				urls = asset.getClickTracking();
				break;
			case "videoCompleteCallback":
				urls = asset.getVideoCompleteCallback();
				break;
			case "CompanionClickTracking":
				urls = asset.getCompanionClickTracking();
				break;
			// Any other key, such as the EventType names, is looked up in the asset's tracking
			// event map.
			default:
				urls = asset.getTrackingEventList().get(key);
		}

		if (urls == null) return;

		AdMixerLog.d("sendTracker : " + key);

		StringBuilder macros = null;

		// check key and add macro
		if (key.equals("videoCompleteCallback")) {
			// Only the completion callback URLs get the custom-data suffix appended.
			macros = appendAdParams(macros);
		}

		// Each URL gets its own HttpCommand with this view as the completion listener, so
		// onComplete also receives these commands; their tags decide whether they match tick 1 or
		// 2.
		for (int i = 0; i < urls.size(); i++) {
			if (!TextUtils.isEmpty(urls.get(i))) {
				String url = (!TextUtils.isEmpty(macros)) ? urls.get(i) + macros : urls.get(i);

				HttpCommand tracker = new HttpCommand(this.context, this);
				tracker.setUrl(url);
				tracker.execute();
			}
		}
	}
}
