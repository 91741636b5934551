/*
 * Hosts the main media of a native ad, either an image or a video, and sizes that child so it
 * keeps the media's aspect ratio inside the space the parent allows. One of the createView
 * overloads must run first to build the child and set the mode; until then onMeasure leaves the
 * child alone. Each measure pass refreshes the stored ratio from the drawable's intrinsic size or
 * the video's size, fits it into the measured box, and writes the result into the child's layout
 * params. Only then does it let RelativeLayout measure the children with those params. In the
 * layout editor a grey placeholder label is shown instead.
 */
package com.mitetix.admixer.common.nativeads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mitetix.admixer.common.videoads.VideoAdAsset;

public class NativeMainAdView extends RelativeLayout {
    /**
     * Values for mainAdViewType; the initial 0 means createView has not run, so onMeasure skips
     * both media branches and leaves any child as it is.
     */
    private final static int NATIVE_IMAGE_VIEW      = 1;
    private final static int NATIVE_VIDEO_VIEW      = 2;

    private Context context;
    private ImageView imageView;
    private NativeAdVideoView videoView;
    private int mainAdViewType = 0;
    /**
     * Ratio source for onMeasure; only the proportion matters, so 16 and 9 work as well as pixel
     * sizes such as 1280 and 720.
     */
    private int spaceWidth  = 0;
    private int spaceHeight = 0;

    public NativeMainAdView(Context context) {
        super(context);
        this.context = context;
        setAttribute(null);
    }

    public NativeMainAdView(Context context, @androidx.annotation.Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        setAttribute(attrs);
    }

    public NativeMainAdView(Context context, @androidx.annotation.Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        setAttribute(attrs);
    }

    public NativeMainAdView(Context context, @androidx.annotation.Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.context = context;
        setAttribute(attrs);
    }

    /**
     * Called by every constructor; in edit mode (the IDE preview) it replaces the transparent
     * background with grey and adds a centred sample label.
     */
    private void setAttribute(AttributeSet attrs) {
        setBackgroundColor(Color.TRANSPARENT);

        if(isInEditMode()) {
            setBackgroundColor(Color.parseColor("#e9e9e9"));

            TextView textView = new TextView(context);
            textView.setTextColor(Color.parseColor("#b5b5b5"));
            textView.setTextSize(20.0f);
            textView.setText("AdMixer NativeMainView");
            textView.setGravity(Gravity.CENTER);
            textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            addView(textView);
            return;
        }
    }

    public ImageView getImageView() {
        return this.imageView;
    }

    /**
     * Sets image mode and adds a wrap_content ImageView with FIT_CENTER, reachable through
     * getImageView(); the given sizes only seed the ratio until a drawable with a positive
     * intrinsic size is set, after which onMeasure takes the ratio from it.
     */
    public void createView(int adWidth, int adHeight, Object imageAd) {
        this.mainAdViewType = NATIVE_IMAGE_VIEW;
        this.spaceWidth = adWidth;
        this.spaceHeight = adHeight;

        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        imageView = new ImageView(context);
        imageView.setLayoutParams(params);
        imageView.setAdjustViewBounds(true);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView);
    }

    /**
     * Sets video mode, casts videoData to VideoAdAsset (any other type throws ClassCastException)
     * and adds a NativeAdVideoView that receives the listener.
     */
    public void createView(int adWidth, int adHeight, Object videoData, Object listener) {
        this.mainAdViewType = NATIVE_VIDEO_VIEW;

        if(adWidth<=0 || adHeight<=0) { //동영상 RATIO값을 받지 못한 경우 기본값 16:9로 세팅함.
            this.spaceWidth = 16;
            this.spaceHeight = 9;
        } else {
            this.spaceWidth = adWidth;
            this.spaceHeight = adHeight;
        }

        // Centred so that when the fitted box is narrower or shorter than this view, the video
        // sits in the middle.
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);

        videoView = new NativeAdVideoView(context);
        videoView.setVastData((VideoAdAsset) videoData);
        videoView.setListener(listener);
        videoView.setLayoutParams(params);
        addView(videoView);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // adWidth and adHeight hold the media's own size for this pass and stay 0 while none is
        // known; besides refreshing the ratio they are the fallback when neither axis is measured.
        int adWidth=0, adHeight=0;

        if(this.mainAdViewType==NATIVE_IMAGE_VIEW) {
            if(this.imageView != null) {
                Drawable drawable = this.imageView.getDrawable();
                if (drawable != null) {
                    adWidth = drawable.getIntrinsicWidth();
                    adHeight = drawable.getIntrinsicHeight();
                }
                if (adWidth > 0 && adHeight > 0) {
                    this.spaceWidth = adWidth;
                    this.spaceHeight = adHeight;
                }
            }
        } else if(this.mainAdViewType==NATIVE_VIDEO_VIEW) {
            // The video size is read on each pass; while it is not yet positive, the ratio from
            // createView (or the 16:9 default) stays in force.
            adWidth = this.videoView.getVideoWidth();
            adHeight = this.videoView.getVideoHeight();
            if (adWidth > 0 && adHeight > 0) {
                this.spaceWidth = adWidth;
                this.spaceHeight = adHeight;
            }
        }

        // getDefaultSize gives the spec size for EXACTLY and AT_MOST and the suggested minimum,
        // often 0, for UNSPECIFIED, which is how the zero cases below arise, for example as a
        // child of a vertical ScrollView.
        int mainWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int mainHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        if (this.spaceWidth>0 && this.spaceHeight>0) {
            // widthScale is the scale from fitting the width and heightScale the scale from
            // fitting the height. For example, 720 px wide with a 16:9 ratio gives
            // 720/16 = 45, so the height is 9 × 45 = 405.
            double widthScale = (double)mainWidth / this.spaceWidth;
            double heightScale = (double)mainHeight / this.spaceHeight;

            // If the media size is also still unknown, both sides stay 0 and the child gets 0x0
            // params.
            if (mainWidth == 0 && mainHeight == 0) {
                //측정 크기가 없으면 광고 원본 크기를 사용
                if (adWidth > 0 && adHeight > 0) {
                    mainWidth = adWidth;
                    mainHeight = adHeight;
                }
            } else if (mainHeight == 0) {
                //높이는 폭에 비례하도록 계산
                mainHeight = (int) (this.spaceHeight * widthScale);
            } else if (mainWidth == 0) {
                //폭은 높이에 비례하도록 계산
                mainWidth = (int) (this.spaceWidth * heightScale);
            } else {
                // Both axes bounded: fit the width first and fall back to fitting the height. For
                // a 720x300 box and 16:9, width-fit gives 405, which is over 300, so height-fit
                // gives 16 × 33.3 = 533, within 720, and the result is 533x300.
                int scaledHeight = (int) (this.spaceHeight * widthScale);
                if (scaledHeight > mainHeight) { //폭에 맞춘 높이가 허용 높이보다 크면 높이에 맞춘다.
                    int scaledWidth = (int) (this.spaceWidth * heightScale);
                    if (scaledWidth > mainWidth) {  //높이에 맞춘 폭도 허용 폭보다 크면 두 비율을 곱해 다시 조정한다
                        double ratio = widthScale * heightScale;

                        mainHeight = (int) (this.spaceHeight * ratio);
                        mainWidth  = (int) (this.spaceWidth * ratio);
                    } else {
                        mainWidth = scaledWidth;
                    }
                } else {
                    mainHeight = scaledHeight;
                }
            }
        }

        // The fitted size goes into fresh child params before super.onMeasure, so RelativeLayout
        // measures the child at that size in this same pass rather than the next one.
        if(mainAdViewType==NATIVE_IMAGE_VIEW) {
            if(imageView!=null) {
                LayoutParams params = new LayoutParams(mainWidth, mainHeight);
                imageView.setLayoutParams(params);
            }
        } else if(mainAdViewType==NATIVE_VIDEO_VIEW) {
            if(videoView!=null) {
                LayoutParams params = new LayoutParams(mainWidth, mainHeight);
                params.addRule(CENTER_IN_PARENT);
                videoView.setLayoutParams(params);
            }
        }

        // This view's own size still comes from RelativeLayout and the incoming specs, so it can
        // be larger than the fitted child.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

    }

}
