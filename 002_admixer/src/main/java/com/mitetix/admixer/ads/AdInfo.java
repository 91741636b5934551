package com.mitetix.admixer.ads;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * AdInfo
 * 광고 설정을 다루는 class이다.
 */
public class AdInfo {
    private final String adUnitId;
    private final int maxRetryCountInSlot;
    private final boolean isRetry;
    private final int interstitialTimeout;
    private final InterstitialAdType interstitialAdType;
    private final PopupInterstitialAdOption popupAdOption;
    private final boolean isUseBackgroundAlpha;
    private final boolean muteState;
    private final Map<String, String> customParams;

    /**
     * 전면 팝업 광고 타입
     */
    public enum InterstitialAdType {
        // 기본 전면 팝업 (가로 또는 세로 방식의 전면 팝업)
        Basic,
        // 커스터마이즈 하는 전면 팝업
        Popup
    }

    /**
     * AdInfo Builder
     * new Builder(아이디).set설정함수(옵션).build() 형식으로 진행하면 된다.
     * maxRetryCountInSlot, isRetry는 AdView전용 옵션입니다. InterstitialAd에서는 개별 요청일 경우에만 설정이 적용 됩니다.
     * interstitialTimeout, interstitialAdType, popupAdOption, isUseBackgroundAlpha는 전면 팝업 전용 옵션입니다.
     */
    public static class Builder {
        private final String adUnitId;
        /**
         * Default -1 means unlimited reloads; 0 fails at once when no ad is returned.
         */
        private int maxRetryCountInSlot = -1;
        private boolean retry = true;
        private int interstitialTimeout = 0;
        private InterstitialAdType interstitialAdType = InterstitialAdType.Basic;
        /**
         * Stays null unless popupAdOption() is called, so readers of getPopupAdOption() must
         * handle null.
         */
        private PopupInterstitialAdOption popupAdOption;
        private boolean useBackgroundAlpha = true;
        private boolean muteState = false;
        private Map<String, String> customParams;

        /**
         * AdInfo 빌더. AdMixer에서 지정한 adUnitId를 전달한다.
         *
         * @param adUnitId AdMixer adUnitId
         */
        public Builder(String adUnitId) {
            this.adUnitId = adUnitId;
        }

        /**
         * AdInfo를 빌드하고 이 값이 Activity에 전달되어진다.
         *
         * @return AdInfo
         */
        public AdInfo build() {
            return new AdInfo(this);
        }

        /**
         * 배너에 광고가 없는 경우 광고를 다시 가져오는 횟수를 지정한다.
         * -1: 기본값 무제한 광고가 있으면 표시되며 화면에 보이는 동안 페이지는 계속 리로드 되어 진다.
         * 0: 광고가 없는 경우 바로 failed가 반환됨
         * 3: 3번째차례의 광고가 실패 되면 failed 가 반환됨
         *
         * @param count 광고를 가져오는 횟수
         * @return Builder
         */
        public Builder maxRetryCountInSlot(int count) {
            this.maxRetryCountInSlot = count;
            return this;
        }

        /**
         * 광고 실패시 자동으로 광고를 재시도 여부 설정
         *
         * @param retry 재시도 여부
         * @return Builder
         */
        public Builder isRetry(Boolean retry) {
            // Auto-unboxing of the Boolean argument throws NullPointerException when null is
            // passed; the same holds for isUseBackgroundAlpha().
            this.retry = retry;
            return this;
        }

        /**
         * 전면 팝업 자동닫기 시간을 설정 가능하다.
         * 기본값은 0 이며 자동이 동작하지 않는다. (초 단위)
         *
         * @param timeoutInSec 초 단위 시간
         * @return Builder
         */
        public Builder interstitialTimeout(int timeoutInSec) {
            // Stored in milliseconds: 5 seconds becomes 5000. The default 0 keeps auto-close off.
            // Values above about 2147483 seconds overflow int.
            this.interstitialTimeout = timeoutInSec * 1000;
            return this;
        }

        /**
         * 전면 팝업 Ad Type을 설정한다. (설명 참조)
         *
         * @param adType AdType
         * @return Builder
         */
        public Builder interstitialAdType(InterstitialAdType adType) {
            this.interstitialAdType = adType;
            return this;
        }

        /**
         * 커스텀 전면 팝업 설정
         *
         * @param customizeOption PopupInterstitialAdOption
         * @return Builder
         */
        public Builder popupAdOption(PopupInterstitialAdOption customizeOption) {
            this.popupAdOption = customizeOption;
            return this;
        }

        /**
         * 백그라운드 알파 값 사용 여부 설정
         *
         * @param useBackgroundAlpha boolean
         * @return Builder
         */
        public Builder isUseBackgroundAlpha(Boolean useBackgroundAlpha) {
            this.useBackgroundAlpha = useBackgroundAlpha;
            return this;
        }

        /**
         * Whether a video ad starts muted.
         *
         * @param muteState true to start muted
         * @return Builder
         */
        public Builder muteState(boolean muteState) {
            this.muteState = muteState;
            return this;
        }

        /**
         * The app's own parameters, which a reward video hands on to the server with its
         * completion callback as "cpl_key=value" pairs.
         *
         * @param customParams parameter names and values
         * @return Builder
         */
        public Builder customParams(Map<String, String> customParams) {
            this.customParams = customParams;
            return this;
        }
    }

    /**
     * Constructor
     * Builder에 의해서만 생성됨
     *
     * @param builder 설정값을 가진 Builder
     */
    private AdInfo(@NonNull Builder builder) {
        // Copies every builder field, so later changes to the builder do not affect an AdInfo that
        // was already built.
        this.adUnitId = builder.adUnitId;
        this.maxRetryCountInSlot = builder.maxRetryCountInSlot;
        this.isRetry = builder.retry;
        this.interstitialTimeout = builder.interstitialTimeout;
        this.interstitialAdType = builder.interstitialAdType;
        this.popupAdOption = builder.popupAdOption;
        this.isUseBackgroundAlpha = builder.useBackgroundAlpha;
        this.muteState = builder.muteState;
        this.customParams = builder.customParams;
    }

    public String getAdUnitId() {
        return this.adUnitId;
    }

    public int getMaxRetryCountInSlot() {
        return this.maxRetryCountInSlot;
    }

    public boolean isRetry() {
        return this.isRetry;
    }

    public int getInterstitialTimeout() {
        return this.interstitialTimeout;
    }

    public InterstitialAdType getInterstitialAdType() {
        return this.interstitialAdType;
    }

    public PopupInterstitialAdOption getPopupAdOption() {
        return this.popupAdOption;
    }

    public boolean isUseBackgroundAlpha() {
        return isUseBackgroundAlpha;
    }

    public boolean getMuteState() {
        return muteState;
    }

    public Map<String, String> getCustomParams() {
        return customParams;
    }
}
