/*
 * Plays a single video ad asset inside this layout, with click-through, mute and skip buttons
 * drawn over the video, and fires the asset's tracking URLs as playback moves on. Callers set the
 * asset and listener first; the first onAttachedToWindow builds the views and sets the video path.
 * onPrepared works out quartile seconds and seeks, and the seek-complete callback starts playback
 * and a DelayedCommand loop whose onComplete ticks fire quartile, progress and skip-countdown
 * updates. Completion, error and skip all go through stopVideo, which cancels both commands and
 * clears the view references, and outcomes reach the listener by reflection.
 */
package com.mitetix.admixer.common.nativeads;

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
import com.mitetix.admixer.common.core.AdCloseIcons;
import com.mitetix.admixer.common.core.UrlLauncher;
import com.mitetix.admixer.common.util.DisplayUtil;
import com.mitetix.admixer.common.util.SkipOffsetParser;
import com.mitetix.admixer.common.videoads.VideoAdAsset;

import java.util.ArrayList;
import java.util.Objects;

public class NativeAdVideoView extends RelativeLayout implements Command.OnCommandCompletedListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener {

    /**
     * Read by createView on first attach, so setVastData must run before the view is attached; if
     * it is still null then, the listener gets onFailedToReceiveAd instead.
     */
    private VideoAdAsset videoAdAsset;
    private Context context;

    /**
     * Set after the first createView so a later re-attach does not build the child views again.
     */
    private boolean isDisplayed;
    private boolean isClick;

    /**
     * Typed as Object because it is only reached by reflection in responseEvent; any object with a
     * public responseAXEvent(Object, String, Integer, Object) method will do.
     */
    private Object listener;

    private VideoView videoView;
    private MediaPlayer mediaPlayer;

    private ImageView ivClose;
    private ImageView ivClickThrough;
    private ImageView ivMute;
    private ImageView btnSkip;

    /**
     * One-shot flags: each tracker or listener event they guard is sent at most once per view
     * instance, even if seeks or ticks reach the same point again.
     */
    private boolean isSendStarted;
    private boolean isSendSkip;
    private boolean isSendFirst;
    private boolean isSendMidPoint;
    private boolean isSendThird;
    private boolean isSendImpressed;
    private boolean isClickTracking;

    /**
     * Top of the 0..100 volume scale that setVolume maps onto the player's 0.0..1.0 gain.
     */
    private static final int MAX_VOLUME = 100;
    private boolean isComplete;
    /**
     * Playback starts muted, because the seek-complete callback applies volume 0 while this is
     * true.
     */
    private boolean isMute = true;

    private int skipOffset;
    /**
     * Saved in whole seconds by onPause and passed to seekTo when the player is prepared.
     */
    private int position;
    /**
     * Duration and quartile points, all in whole seconds, set in onPrepared and compared against
     * the current second on each tracker tick.
     */
    private int complete;
    private int firstQuartile;
    private int midpoint;
    private int thirdQuartile;

    private int videoWidth;
    private int videoHeight;

    /**
     * Both commands call back into onComplete, which tells them apart by CID_TRACKER or CID_TIMER.
     */
    private DelayedCommand trackingCommand;
    private DelayedCommand timerCommand;
    private static final int CID_TRACKER = 1;
    private static final int CID_TIMER = 2;

    public NativeAdVideoView(Context context) {
        super(context);
        this.context = context;
    }

    public NativeAdVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * Looks up responseAXEvent on the listener's runtime class and calls it with this view as the
     * first argument; errorCode is boxed to Integer to match that signature. Any failure, such as
     * a missing method or an exception thrown by the listener, is printed and swallowed.
     */
    private void responseEvent(String event, int errorCode, Object o) {
        if (listener == null) {
            return;
        }
        try {
            listener.getClass().getMethod("responseAXEvent", Object.class, String.class, Integer.class, Object.class)
                    .invoke(listener, this, event, errorCode, o);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * The order matters: the other buttons anchor their layout rules to videoView's id, and the
     * skip button anchors to ivClickThrough's id, so both must exist first. playVideo comes last,
     * once every overlay is in place.
     */
    private void createView(){
        if (videoAdAsset == null) {
            AdMixerLog.d("AdMixer NativeVideoAd Load Failed : errorCode - 1, errorMsg : " + "VAST Error");
            responseEvent("onFailedToReceiveAd", 1, "VAST Error");
            return;
        }
        setContainer();
        setVideoView();
        setClickThroughButton();
        setMuteButton();
        setSkipOffSet();
        playVideo();
    }
    private void setContainer(){
        // 배경색 설정
        setBackgroundColor(Color.parseColor("#000000"));
    }

    private void setVideoView() {

        if (videoView == null) {
            videoView = new VideoView(context);
            // Gives the view an id so sibling layout rules such as ALIGN_BOTTOM can refer to it.
            videoView.setId(generateViewId());
            videoView.setZOrderMediaOverlay(true);
            videoView.setKeepScreenOn(true);
            videoView.setOnPreparedListener(this);
            videoView.setOnCompletionListener(this);
            videoView.setOnErrorListener(this);
            videoView.setOnInfoListener(this);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            params.addRule(RelativeLayout.CENTER_IN_PARENT);

            this.addView(videoView, params);
        }
    }


    private void setClickThroughButton(){
        if (ivClickThrough == null) {
            ivClickThrough = new ImageView(context);
            ivClickThrough.setId(generateViewId());
            ivClickThrough.setOnClickListener( v -> {
                // The button shows only when there is a click-through URL; requireNonNull throws if
                // its first entry is null.
                UrlLauncher.openUrl(context, Objects.requireNonNull(videoAdAsset.getClickThrough().get(0)));

                // The URL opens on every click, but onClickedAd and the clickTracking URLs are
                // sent only on the first one.
                if(!isClick) {
                    isClick = true;
                    responseEvent("onClickedAd", 0, null);
                }

                if(!isClickTracking){
                    isClickTracking = true;
                    sendTracker("clickTracking", "");
                }
            });

            ivClickThrough.setImageBitmap(AdCloseIcons.getClickThroughIcon());
            ivClickThrough.setAdjustViewBounds(true);
            ivClickThrough.setScaleType(ImageView.ScaleType.FIT_XY);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // 비디오 우측 하단 정렬
            params.addRule(RelativeLayout.ALIGN_RIGHT, videoView.getId());
            params.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());

            ivClickThrough.setLayoutParams(params);
            // The button is GONE when the asset has no click-through list or an empty one, so its
            // click handler's get(0) runs only when a URL list exists.
            ivClickThrough.setVisibility(videoAdAsset.getClickThrough() == null || videoAdAsset.getClickThrough().isEmpty() ? GONE : VISIBLE);

            // 광고 영역에 버튼 추가 당연히 추가하는 순서대로 depth가 깊어진다.
            this.addView(ivClickThrough, params);
        }
    }

    private void setMuteButton(){
        if (ivMute == null) {
            ivMute = new ImageView(context);
            // Toggles on the current isMute and swaps the icon to match the new state; setMute and
            // setUnMute also send the MUTE or UN_MUTE trackers.
            ivMute.setOnClickListener( v -> {
                if (isMute) {
                    ivMute.setImageBitmap(AdCloseIcons.getSoundOnIcon());
                    setUnMute();
                } else {
                    ivMute.setImageBitmap(AdCloseIcons.getSoundOffIcon());
                    setMute();
                }
            });
            ivMute.setImageBitmap(AdCloseIcons.getSoundOnIcon());

            // A fixed 24 dp square, with a 10 dp margin on each side, at the video's bottom-left.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    DisplayUtil.dpToPx(this.getContext(), 24.0F), DisplayUtil.dpToPx(this.getContext(), 24.0F));

            // 비디오 좌측 하단 정렬
            params.addRule(RelativeLayout.ALIGN_LEFT, videoView.getId());
            params.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());

            int margin = DisplayUtil.dpToPx(context, 10.0F);
            params.setMargins(margin, margin, margin,margin);

            ivMute.setAdjustViewBounds(true);
            ivMute.setLayoutParams(params);
            ivMute.setVisibility(VISIBLE);

            // Mute 버튼 추가
            this.addView(ivMute, params);
        }
   }

    private void playVideo(){
        // Only the first media file is played; an empty media file list makes get(0) throw.
        videoView.setVideoPath(videoAdAsset.getMediaFileList().get(0));
        videoView.requestFocus();
    }

    /**
     * Cancelling both commands stops onComplete from rescheduling itself. Later ticks that still
     * arrive see a null videoView and return. The child views stay in the layout and only the
     * fields are cleared, and because isDisplayed stays true, re-attaching does not rebuild them.
     */
    private void stopVideo(){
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


    private void setMute(){
        setVolume(0);
        isMute = true;
        sendTracker(VideoAdAsset.TrackingEvent.MUTE.toString(), "");
    }

    private void setUnMute(){
        setVolume(MAX_VOLUME);
        isMute = false;
        sendTracker(VideoAdAsset.TrackingEvent.UN_MUTE.toString(), "");
    }


    /**
     * Maps a 0..100 index onto a log curve: gain = 1 - ln(100 - index) / ln(100), or 1 when index
     * is 100. For example, index 0 gives 1 - 1 = 0, and index 50 gives 1 - ln50/ln100 ≈ 0.15. It
     * does nothing until onPrepared has stored mediaPlayer.
     */
    private void setVolume(int index) {
        // Compute video volume
        if(mediaPlayer != null) {

            int adjusted = MAX_VOLUME - index;
            float total = 1;
            if (adjusted > 0) {
                total -= Math.log(adjusted) / Math.log(MAX_VOLUME);
            }
            // set media player volume
            mediaPlayer.setVolume(total, total);
        }
    }

    private void setSkipOffSet(){
        // Defaults to 3 seconds unless the asset has a skip offset string. The parsed value is
        // compared against the playback position in whole seconds, and a result of 0 or less means
        // the skip button is never shown.
        skipOffset = 3;
        if (!TextUtils.isEmpty(videoAdAsset.getSkipOffset())) {
            skipOffset = SkipOffsetParser.parse(videoAdAsset.getSkipOffset());
        }

        if (btnSkip == null) {
            btnSkip = new ImageView(context);
            btnSkip.setAdjustViewBounds(true);
            btnSkip.setScaleType(ImageView.ScaleType.FIT_XY);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Sits at the video's bottom edge, just before the click-through button, and stays
            // hidden until the timer tick shows it.
            params.addRule(RelativeLayout.ALIGN_BOTTOM, videoView.getId());
            params.addRule(RelativeLayout.START_OF, ivClickThrough.getId());
            btnSkip.setLayoutParams(params);
            btnSkip.setVisibility(View.GONE);
            this.addView(btnSkip, params);
        }


    }

    private void onPause() {
        if (videoView != null) {
            // The position is stored in whole seconds before pausing, so a later onPrepared can
            // seek back to it.
            position = videoView.getCurrentPosition() / 1000;
            videoView.pause();
            sendTracker(VideoAdAsset.TrackingEvent.PAUSE.toString(), "");
        }
    }

    /**
     * Picks the URL list by tag: error, impression and clickTracking map to fixed asset lists;
     * "progress" looks up the progress map by the given key; any other tag looks up the tracking
     * event map. A missing list sends nothing, and each non-empty URL gets its own HttpCommand
     * with this view as the listener.
     */
    private void sendTracker(String tag, String progress){

        ArrayList<String> list = null;

        switch (tag) {
            case "error":
                list = videoAdAsset.getError();
                break;
            case "impression":
                list = videoAdAsset.getImpression();
                break;
            case "clickTracking":
                list = videoAdAsset.getClickTracking();
                break;
            case "progress":
                list = videoAdAsset.getTrackingEventProgressList().get(progress);
                break;
            default:
                list = videoAdAsset.getTrackingEventList().get(tag);
                break;
        }

        if(list == null){
            return;
        }

        AdMixerLog.d("sendTracker : " + tag);
        for(int i = 0; i < list.size(); i++){
            if ( !TextUtils.isEmpty(list.get(i))) {
                HttpCommand httpCommand = new HttpCommand(context, this);
                httpCommand.setUrl(list.get(i));
                httpCommand.execute();
            }
        }

    }

    /**
     * Must be called before the view is attached, because createView reads the asset only on the
     * first attach.
     */
    public void setVastData(VideoAdAsset videoAdAsset) {
        this.videoAdAsset = videoAdAsset;
    }

    /**
     * See responseEvent for the method this object must provide.
     */
    public void setListener(Object listener){
        this.listener = listener;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        try {
            // Stored before the null checks so setVolume can reach the player even on an early
            // return.
            mediaPlayer = mp;

            if (videoView == null) {
                return;
            }

            if(mp == null) {
                return;
            }

            // Example: a duration of 30,500 ms gives complete 30, firstQuartile 7, midpoint 15 and
            // thirdQuartile 22 (90 / 4 in integer division).
            complete = videoView.getDuration() / 1000;
            firstQuartile = complete / 4;
            midpoint = complete / 2;
            thirdQuartile = complete  * 3 /4;

            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();


            // Playback starts only from this seek-complete callback, so it is registered before
            // the seekTo below. Each seek re-applies the mute state after start.
            mediaPlayer.setOnSeekCompleteListener( player -> {
                videoView.start();
                setVolume(isMute ? 0 : MAX_VOLUME);

                // 광고 시작 트래킹
                if (!isSendStarted) {
                    isSendStarted = true;
                    sendTracker(VideoAdAsset.TrackingEvent.START.toString(), "");
                }

                // Any earlier tracking loop is cancelled so that a second seek does not leave two
                // loops polling at once.
                if (trackingCommand != null) {
                    trackingCommand.cancel();
                    trackingCommand = null;
                }

                trackingCommand = new DelayedCommand(50, this);
                trackingCommand.setTag(CID_TRACKER);
                trackingCommand.execute();

                // 노출 트래킹 과 크리에이티브 트래킹
                if (!isSendImpressed) {
                    isSendImpressed = true;
                    sendTracker("impression", "");
                    sendTracker(VideoAdAsset.TrackingEvent.CREATIVE_VIEW.toString(), "");
                }

            });

            if (videoView != null) {
                // Even a fresh start seeks (to position 0), since starting playback depends on
                // this seek completing.
                videoView.seekTo(position);
            }

        } catch (Exception e) {
            stopVideo();
            sendTracker("error", "");
            responseEvent("onFailedToReceiveAd", 1, e.getMessage());
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Stops first so the tracking loop ends. COMPLETE is sent once, but onCompletion reaches
        // the listener on every call.
        stopVideo();
        if(!isComplete) {
            isComplete = true;
            sendTracker(VideoAdAsset.TrackingEvent.COMPLETE.toString(), "");
        }

        responseEvent("onCompletion", 0, null);
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            AdMixerLog.d("MediaPlayer MEDIA_INFO_VIDEO_RENDERING_START");

        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            AdMixerLog.d( "MediaPlayer MEDIA_INFO_BUFFERING_START");
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            AdMixerLog.d("MediaPlayer MEDIA_INFO_BUFFERING_END");
        }
        // Only logs; returning false leaves these info events unhandled.
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        AdMixerLog.d("MediaPlayer Error : what = " + what + " / extra = " + extra);
        stopVideo();
        sendTracker("error", "");
        responseEvent("onFailedToReceiveAd", 1, "mediaPlayer Error");
        // Returning true marks the error as handled, so VideoView does not show its own error
        // dialog.
        return true;
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
        AdMixerLog.d("MediaPlayer : " + width + " x " + height);
    }

    @Override
    public void onComplete(Command command) {

        // Each tick bails out when the video is gone or not playing, which ends the polling loop,
        // for example after stopVideo or a pause.
        if (command.getTag() == CID_TRACKER) {

            if( videoView == null || !videoView.isPlaying()){
                AdMixerLog.d( " MediaPlayer : " + ((videoView == null) ? " null " : "isPlaying : " + videoView.isPlaying()));
                return;
            }

            int currentPosition = videoView.getCurrentPosition() / 1000;

            // Quartiles match on exact whole seconds, and the else-if chain sends at most one per
            // tick. For a clip under 4 seconds, firstQuartile is 0, which this guard excludes.
            if( currentPosition > 0) {

                if (currentPosition == firstQuartile && !isSendFirst) {
                    isSendFirst = true;
                    sendTracker(VideoAdAsset.TrackingEvent.FIRST_QUARTILE.toString(), "");
                } else if (currentPosition == midpoint && !isSendMidPoint) {
                    isSendMidPoint = true;
                    sendTracker(VideoAdAsset.TrackingEvent.MID_POINT.toString(), "");
                } else if (currentPosition == thirdQuartile && !isSendThird) {
                    isSendThird = true;
                    sendTracker(VideoAdAsset.TrackingEvent.THIRD_QUARTILE.toString(), "");
                }
            }

            // Progress keys are whole seconds as strings. Each entry is removed once sent, so the
            // same second on later ticks or after a seek does not send it again.
            if (videoAdAsset.getTrackingEventProgressList() != null && videoAdAsset.getTrackingEventProgressList().get(String.valueOf(currentPosition)) != null) {
                sendTracker("progress", String.valueOf(currentPosition));
                videoAdAsset.getTrackingEventProgressList().remove(String.valueOf(currentPosition));
            }

            // A new 500 ms command is made only when none exists; otherwise the existing one,
            // first made with 50 ms in the seek callback, runs again.
            if (trackingCommand == null) {
                trackingCommand = new DelayedCommand(500, this);
                trackingCommand.setTag(CID_TRACKER);
            }

            trackingCommand.execute();

            // The skip timer runs again on every tracker tick. Once it has been cancelled and
            // nulled, the next tick creates a new one.
            if (timerCommand == null) {
                timerCommand = new DelayedCommand(0, this);
                timerCommand.setTag(CID_TIMER);
            }

            timerCommand.execute();
        }

        if (command.getTag() == CID_TIMER) {
            // Example: with skipOffset 5 at second 2, the icon shows 3. At exactly second 5, the
            // icon shows 0 and the click handler is installed. After that the remaining time is
            // negative, so neither branch changes anything.
            if(skipOffset > 0) {
                btnSkip.setVisibility(VISIBLE);
                int currentPosition = videoView.getCurrentPosition() / 1000;
                if ((skipOffset - currentPosition) > 0) {
                    btnSkip.setImageBitmap(AdCloseIcons.getSkipIcon((skipOffset - currentPosition)));
                } else if ((skipOffset - currentPosition) == 0) {
                    // 스킵 시간이 되면 버튼 이미지 설정 하고 동작 하도록 처리 한다.
                    btnSkip.setImageBitmap(AdCloseIcons.getSkipIcon(0));

                    btnSkip.setOnClickListener( v -> {
                        // Skipping stops playback and sends SKIP and onSkipped, but only the first
                        // time.
                        if(!isSendSkip) {
                            isSendSkip = true;
                            stopVideo();
                            sendTracker(VideoAdAsset.TrackingEvent.SKIP.toString(), "");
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
        // 부착되었다가 다시 그려졌을 경우
        if (!isDisplayed) {
            createView();
            isDisplayed = true;
        }
    }

    /**
     * Before onPrepared records the video size, this falls back to the background drawable's
     * intrinsic width; getVideoHeight does the same for height.
     */
    public int getVideoWidth(){
        if(videoWidth == 0 && getBackground() != null){
            return getBackground().getIntrinsicWidth();
        }
        return videoWidth;
    }

    public int getVideoHeight(){
        if(videoHeight == 0 && getBackground() != null){
            return getBackground().getIntrinsicHeight();
        }
        return videoHeight;
    }

}
