/*
 * Plays one video ad from a VideoAdAsset inside a RelativeLayout, lays click-through, mute and
 * skip buttons over it, and fires the asset's tracking URLs as playback moves on. Call setVastData
 * and setListener before the view is first attached, because onAttachedToWindow builds the views
 * once and sets the video path. From there, control runs through MediaPlayer callbacks. onPrepared
 * stores the duration and quartile marks and seeks to the saved position. Seek completion starts
 * playback and a chain of DelayedCommands, whose ticks come back to onComplete to send quartile
 * and progress trackers and to run the skip countdown. Outcomes reach the listener through
 * responseEvent, and stopVideo cancels both command chains and drops the player and view
 * references.
 */
package com.mitetix.admixer.common.nativeads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.mitetix.admixer.common.AdMixerLog;
import com.mitetix.admixer.common.command.Command;
import com.mitetix.admixer.common.command.DelayedCommand;
import com.mitetix.admixer.common.command.HttpCommand;
import com.mitetix.admixer.common.core.BitmapResources;
import com.mitetix.admixer.common.core.UrlOpener;
import com.mitetix.admixer.common.util.DensityUtils;
import com.mitetix.admixer.common.util.OffsetParser;
import com.mitetix.admixer.common.videoads.VideoAdAsset;
import com.mitetix.admixer.common.videoads.VideoAdAsset.EventType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Objects;

public class NativeAdVideoView extends RelativeLayout implements Command.OnCommandCompletedListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener {
	/**
	 * Volumes run on a 0 to 100 scale, and setVolume maps that scale to the player's 0.0 to 1.0
	 * range.
	 */
	private static final int MAX_VOLUME = 100;

	private Context context;
	private VideoAdAsset videoAdAsset;
	/**
	 * This can be any object with a public responseAXEvent(Object, String, Integer, Object)
	 * method, because it is called through reflection.
	 */
	private Object listener;

	private boolean isDisplayed;

	/**
	 * These tags tell onComplete which of the two DelayedCommands has fired.
	 */
	private static final int CID_TRACKER = 1;
	private static final int CID_TIMER = CID_TRACKER + 1;

	private VideoView videoView;
	private MediaPlayer mediaPlayer;

	private boolean isComplete;
	/**
	 * These four marks are whole seconds of playback, set from the duration in onPrepared and
	 * compared with the current second on each tracker tick.
	 */
	private int complete;
	private int firstQuartile;
	private int midpoint;
	private int thirdQuartile;
	/**
	 * This holds whole seconds, taken from getCurrentPosition / 1000 in onPause, and is passed
	 * unchanged to seekTo in onPrepared.
	 */
	private int position;

	private boolean isSendStarted;

	private boolean isSendFirst;
	private boolean isSendMidPoint;
	private boolean isSendThird;
	private boolean isSendImpressed;

	/**
	 * Playback starts muted, because seek completion applies volume 0 while this flag is true.
	 */
	private boolean isMute = true;
	private ImageView ivMute;
	private ImageView ivClickThrough;
	private ImageView ivClose;

	private boolean isSendSkip;
	private ImageView btnSkip;
	private int skipOffset;
	private DelayedCommand trackingCommand;
	private DelayedCommand timerCommand;

	private boolean isClick;
	private boolean isClickTracking;

	private int videoWidth;
	private int videoHeight;

	public NativeAdVideoView(Context context) {
		super(context);
		this.context = context;
	}

	public NativeAdVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * The method is looked up again on every call, and errorCode is boxed to Integer to match its
	 * signature. Any failure, such as a listener without that method, is printed and swallowed, so
	 * playback and tracking carry on.
	 */
	private void responseEvent(String event, int errorCode, Object obj) {
		if (listener == null) return;
		try {
			Method method = listener.getClass().getMethod("responseAXEvent", Object.class, String.class, Integer.class, Object.class);
			method.invoke(listener, this, event, errorCode, obj);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * With no asset set, failure code 1 is reported and no views are built. The order of the
	 * builders matters: the buttons align to the video view's id, and the skip button is placed
	 * START_OF the click-through button, so both of those must exist first.
	 */
	private void createView() {
		if (videoAdAsset == null) {
			AdMixerLog.d("AdMixer NativeVideoAd Load Failed : errorCode - 1, errorMsg : "+"VAST Error");
			responseEvent("onFailedToReceiveAd", 1, "VAST Error");
			return;
		}
		setContainer();
		setVideoView();
		// add ClickThrough button
		setClickThroughButton();
		// add mute button
		setMuteButton();
		// add skip offset
		setSkipOffSet();

		playVideo();
	}

	private void setContainer() {
		setBackgroundColor(Color.parseColor("#000000"));
	}


	private void setVideoView() {
		if (videoView == null) {
			videoView = new VideoView(context);
			videoView.setId(View.generateViewId());
			videoView.setZOrderMediaOverlay(true);
			videoView.setKeepScreenOn(true);

			videoView.setOnPreparedListener(this);
			videoView.setOnCompletionListener(this);
			videoView.setOnErrorListener(this);
			videoView.setOnInfoListener(this);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			addView(videoView, params);
		}
	}

	private void setClickThroughButton() {
		if (ivClickThrough == null) {
			ivClickThrough = new ImageView(context);
			ivClickThrough.setId(View.generateViewId());
			// The URL opens on every tap, but onClickedAd and the clickTracking URLs are each sent
			// at most once for the life of this view.
			ivClickThrough.setOnClickListener(view->{
				// Only the first click-through URL is opened; the button shows only when there is one.
				UrlOpener.openUrl(context, Objects.requireNonNull(videoAdAsset.getClickThrough().get(0)));
				if (!isClick) {
					isClick = true;
					responseEvent("onClickedAd", 0, null);
				}
				if (!isClickTracking) {
					isClickTracking = true;
					sendTracker("clickTracking", "");
				}
			});
			ivClickThrough.setImageBitmap(BitmapResources.getClickThroughIcon());
			ivClickThrough.setAdjustViewBounds(true);
			ivClickThrough.setScaleType(ImageView.ScaleType.FIT_XY);

			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_RIGHT, videoView.getId());
			params.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());
			ivClickThrough.setLayoutParams(params);
			// The button is built in every case but stays GONE when the asset has no click-through
			// URL, so the tap handler's get(0) only runs when a URL exists.
			ivClickThrough.setVisibility(videoAdAsset.getClickThrough() == null || videoAdAsset.getClickThrough().isEmpty() ? View.GONE : View.VISIBLE);
			addView(ivClickThrough, params);
		}
	}

	private void setMuteButton() {
		if (ivMute == null) {
			ivMute = new ImageView(context);
			ivMute.setOnClickListener(v->{
				if (isMute) {
					setUnMute();
				} else {
					setMute();
				}
			});
			// The icon set here is replaced on each seek completion by the one that matches
			// isMute.
			ivMute.setImageBitmap(BitmapResources.getSoundOnIcon());

			// The button is a 34 dp square in the video's bottom-left corner, with 10 dp of
			// padding on its left and bottom.
			LayoutParams params = new LayoutParams(DensityUtils.dpToPx(getContext(), 34), DensityUtils.dpToPx(getContext(), 34));
			params.addRule(RelativeLayout.ALIGN_LEFT, videoView.getId());
			params.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());

			int padding = DensityUtils.dpToPx(context, 10);
			ivMute.setPadding(padding, 0, 0, padding);
			ivMute.setAdjustViewBounds(true);
			ivMute.setLayoutParams(params);
			ivMute.setVisibility(View.VISIBLE);
			addView(ivMute, params);

		}
	}


	/**
	 * Only the first media file is played, so the asset needs at least one. Setting the path
	 * starts preparation, which leads to onPrepared.
	 */
	private void playVideo() {
		videoView.setVideoPath(videoAdAsset.getMediaFileList().get(0));
		videoView.requestFocus();
	}

	/**
	 * Cancelling both commands stops further tracker and timer ticks. The views stay in the layout
	 * and only the references are cleared. The null videoView then makes a pending tracker tick
	 * and onPause return early.
	 */
	private void stopVideo() {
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
		if (btnSkip != null) btnSkip.setVisibility(View.GONE);
		if (ivMute != null) ivMute.setVisibility(View.GONE);

		videoView = null;
		mediaPlayer = null;
		ivClickThrough = null;
		ivMute = null;
	}


	/**
	 * setMute and setUnMute run only from the mute button's tap, so the MUTE and UN_MUTE trackers
	 * are sent only for user actions.
	 */
	private void setMute() {
		ivMute.setImageBitmap(BitmapResources.getSoundOffIcon());
		setVolume(0);
		isMute = true;
		sendTracker(EventType.MUTE.toString(), "");
	}

	private void setUnMute() {
		ivMute.setImageBitmap(BitmapResources.getSoundOnIcon());
		setVolume(MAX_VOLUME);
		isMute = false;
		sendTracker(EventType.UN_MUTE.toString(), "");
	}


	private void setVolume(int volume)	{
		if (mediaPlayer != null) {
			// logarithmic volume curve; full volume when nothing is left to attenuate
			final float scaledVolume= (float) (1 - ((MAX_VOLUME - volume > 0 ? Math.log(MAX_VOLUME - volume) : 0) / Math.log(MAX_VOLUME)));
			mediaPlayer.setVolume(scaledVolume, scaledVolume);
		}
	}


	private void setSkipOffSet() {
		// The skip delay is 3 seconds unless the asset supplies a non-empty skipOffset, which
		// OffsetParser converts. A value of 0 or less keeps the skip button hidden, because the
		// timer handler only acts when skipOffset > 0.
		skipOffset = 3;
		if (!TextUtils.isEmpty(videoAdAsset.getSkipOffset())) {
			skipOffset = OffsetParser.parseOffset(videoAdAsset.getSkipOffset());
		}

		if (btnSkip == null) {
			btnSkip = new ImageView(context);
			btnSkip.setAdjustViewBounds(true);
			btnSkip.setScaleType(ImageView.ScaleType.FIT_XY);
			LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());
			// This rule reads ivClickThrough's id, so setClickThroughButton must run before this
			// method.
			params.addRule(RelativeLayout.START_OF, ivClickThrough.getId());
			btnSkip.setLayoutParams(params);
			btnSkip.setVisibility(View.GONE);
			addView(btnSkip, params);
		}
	}

	/**
	 * The saved second becomes the seek target the next time the player is prepared.
	 */
	private void onPause() {
		if (videoView != null) {
			position = videoView.getCurrentPosition() / 1000;
			videoView.pause();
			sendTracker(EventType.PAUSE.toString(), "");
		}
	}


	/**
	 * The event string selects the URL list. "progress" looks up key, the current second as text,
	 * in the progress map. "error", "impression" and "clickTracking" use their own lists. Any
	 * other name, such as an EventType string or "videoCompleteCallback", is looked up in the
	 * general event map. A missing list sends nothing, empty URLs are skipped, and each remaining
	 * URL gets its own HttpCommand.
	 */
	private void sendTracker(String event, String key) {
		ArrayList<String> trackingUrls = null;
		switch (event) {
			case "progress": {
				trackingUrls = videoAdAsset.getTrackingEventProgressList().get(key);
				break;
			}
			case "error": {
				trackingUrls = videoAdAsset.getError();
				break;
			}
			case "impression": {
				trackingUrls = videoAdAsset.getImpression();
				break;
			}
			case "clickTracking": {
				trackingUrls = videoAdAsset.getClickTracking();
				break;
			}
			default: {
				trackingUrls = videoAdAsset.getTrackingEventList().get(event);
				break;
			}
		}

		if (trackingUrls == null) return;
		AdMixerLog.d("sendTracker : "+event);
		for (int i = 0; i < trackingUrls.size(); i++) {
			if (!TextUtils.isEmpty(trackingUrls.get(i))) {
				HttpCommand command = new HttpCommand(context, this);
				command.setUrl(trackingUrls.get(i));
				command.execute();
			}
		}

	}

	/**
	 * The asset is read when the view is first attached, so it must be set before then.
	 */
	public void setVastData(VideoAdAsset videoAdAsset) {
		this.videoAdAsset = videoAdAsset;
	}


	public void setListener(Object listener) {
		this.listener = listener;
	}



	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		try {
			// The player is stored before the null checks so that setVolume, called later from the
			// seek listener, has a player to adjust.
			this.mediaPlayer = mediaPlayer;

			if (videoView == null) return;
			if (mediaPlayer == null) return;

			// Integer division truncates each mark. For a 30 s video this gives complete 30,
			// firstQuartile 7, midpoint 15 and thirdQuartile 22.
			complete = videoView.getDuration() / 1000;
			firstQuartile = complete / 4;
			midpoint = complete / 2;
			thirdQuartile = complete * 3 / 4;

			videoWidth = mediaPlayer.getVideoWidth();
			videoHeight = mediaPlayer.getVideoHeight();

			// Playback begins only after the seek to the saved position finishes, so starting,
			// volume and the first trackers all happen here.
			this.mediaPlayer.setOnSeekCompleteListener(mp -> {
				this.videoView.start();
				// The mute state is applied on every start, because a new player starts at default
				// volume; only a tap sends the MUTE and UN_MUTE trackers.
				setVolume(isMute ? 0 : MAX_VOLUME);
				ivMute.setImageBitmap(isMute ? BitmapResources.getSoundOffIcon() : BitmapResources.getSoundOnIcon());
				if (!isSendStarted) {
					isSendStarted = true;
					sendTracker(EventType.START.toString(), "");
				}
				if (trackingCommand != null) {
					trackingCommand.cancel();
					trackingCommand = null;
				}
				// Any earlier chain is cancelled so that a second seek does not leave two chains
				// ticking. The first tick comes after 50 ms, and later ticks are rescheduled at
				// 500 ms from onComplete.
				trackingCommand = new DelayedCommand(50, this);
				trackingCommand.setTag(CID_TRACKER);
				trackingCommand.execute();

				// Impression and creativeView are sent together, and only on the first start.
				if (!isSendImpressed) {
					isSendImpressed = true;
					sendTracker("impression", "");
					sendTracker(EventType.CREATIVE_VIEW.toString(), "");
				}
			});

			if (videoView != null) videoView.seekTo(position);

		} catch (Exception e) {
			stopVideo();
			sendTracker("error", "");
			responseEvent("onFailedToReceiveAd", 1, e.getMessage());
		}
	}

	/**
	 * The COMPLETE and videoCompleteCallback trackers go out only once, but the listener is told
	 * onCompletion on every call.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		stopVideo();
		if (!isComplete) {
			isComplete = true;
			sendTracker(EventType.COMPLETE.toString(), "");
			sendTracker("videoCompleteCallback", "");
		}
		responseEvent("onCompletion", 0, null);
	}

	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
			AdMixerLog.d("MediaPlayer MEDIA_INFO_VIDEO_RENDERING_START");
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			AdMixerLog.d("MediaPlayer MEDIA_INFO_BUFFERING_START");
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			AdMixerLog.d("MediaPlayer MEDIA_INFO_BUFFERING_END");
		}
		// Returning false leaves the info event marked as unhandled.
		return false;
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int whatError, int extra) {
		AdMixerLog.d("MediaPlayer Error : what = "+whatError+" / extra = "+extra);
		stopVideo();
		sendTracker("error", "");
		responseEvent("onFailedToReceiveAd", 1, "mediaPlayer Error");
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
		AdMixerLog.d("MediaPlayer : "+width+" x "+height);
	}

	@Override
	public void onComplete(Command command) {
		// A tick does nothing unless the video is actually playing. Because it returns without
		// rescheduling, a paused or stopped video ends the chain until the next seek completion
		// starts a new one.
		if (command.getTag() == CID_TRACKER) {
			if (videoView == null || !videoView.isPlaying()) {
				AdMixerLog.d(" MediaPlayer : "+(videoView==null?" null ":"isPlaying : "+videoView.isPlaying()));
				return;
			}
			int curTime = videoView.getCurrentPosition() / 1000;

			// Marks are matched on exact seconds, and only one per tick because of else-if. For a
			// 2 s video, firstQuartile is 0, which curTime > 0 never matches. Midpoint and
			// thirdQuartile are both 1, so midpoint goes out on one tick and thirdQuartile on the
			// next tick within that second.
			if (curTime > 0) {
				if (curTime == firstQuartile && !isSendFirst) {
					isSendFirst = true;
					sendTracker(EventType.FIRST_QUARTILE.toString(), "");
				} else if (curTime == midpoint && !isSendMidPoint) {
					isSendMidPoint = true;
					sendTracker(EventType.MID_POINT.toString(), "");
				} else if (curTime == thirdQuartile && !isSendThird) {
					isSendThird = true;
					sendTracker(EventType.THIRD_QUARTILE.toString(), "");
				}
			}

			// The offset is removed once it has been sent, so the several 500 ms ticks within one
			// second fire it only once.
			if (videoAdAsset.getTrackingEventProgressList() != null && videoAdAsset.getTrackingEventProgressList().get(String.valueOf(curTime)) != null) {
				sendTracker("progress", String.valueOf(curTime));
				videoAdAsset.getTrackingEventProgressList().remove(String.valueOf(curTime));
			}

			if (trackingCommand == null) {
				trackingCommand = new DelayedCommand(500, this);
				trackingCommand.setTag(CID_TRACKER);
			}
			trackingCommand.execute();

			// With zero delay, the skip countdown runs right after each tracker tick instead of on
			// its own schedule.
			if (timerCommand == null) {
				timerCommand = new DelayedCommand(0, this);
				timerCommand.setTag(CID_TIMER);
			}
			timerCommand.execute();
		}

		if (command.getTag() == CID_TIMER) {
			if (skipOffset > 0) {
				btnSkip.setVisibility(View.VISIBLE);
				int currSec = videoView.getCurrentPosition() / 1000;
				// With skipOffset 3, second 1 shows the icon for 2, and second 3 shows 0, attaches
				// the skip handler and ends the timer chain.
				if (skipOffset - currSec > 0) {
					btnSkip.setImageBitmap(BitmapResources.getSkipIcon(skipOffset - currSec));
				} else if (skipOffset - currSec == 0) {
					btnSkip.setImageBitmap(BitmapResources.getSkipIcon(0));
					btnSkip.setOnClickListener(v -> {
						// The flag keeps repeated taps from sending SKIP or onSkipped again.
						if (!isSendSkip) {
							isSendSkip = true;
							stopVideo();
							sendTracker(EventType.SKIP.toString(), "");
							responseEvent("onSkipped", 0, null);
						}
					});
					timerCommand.cancel();
					timerCommand = null;
				}
			}
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		AdMixerLog.d("NativeVideoAd onAttachedToWindow");
		// Only the first attach builds the views; the VideoView reopens its video by itself when
		// it is attached again.
		if (!isDisplayed) {
			createView();
			isDisplayed = true;
		}
	}


	/**
	 * Before onPrepared sets videoWidth, this returns the background drawable's intrinsic width
	 * instead. For the plain color background that setContainer sets, that width is -1.
	 */
	public int getVideoWidth() {
		if (videoWidth == 0) {
			Drawable background = getBackground();
			if (background != null) {
				return background.getIntrinsicWidth();
			}
		}
		return videoWidth;
	}

	/**
	 * The height falls back the same way as the width, and also gives -1 for a plain color
	 * background.
	 */
	public int getVideoHeight() {
		if (videoHeight == 0) {
			Drawable background = getBackground();
			if (background != null) {
				return background.getIntrinsicHeight();
			}
		}
		return videoHeight;
	}

}
