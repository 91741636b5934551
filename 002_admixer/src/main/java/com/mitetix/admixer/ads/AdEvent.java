package com.mitetix.admixer.ads;

import androidx.annotation.NonNull;

/**
 * AdView 혹은 InterstitialAd에서 알려줄 수 있는 사용자 액션 이벤트
 */
public enum AdEvent {
    // 광고 클릭
    CLICK("CLICK"),
    // 광고 닫기 클릭
    CLOSE("CLOSE"),
    // 좌측버튼 클릭
    LEFT_CLICK("LEFT_CLICK"),
    // 우측버튼 클릭
    RIGHT_CLICK("RIGHT_CLICK"),
    // 배너 보여짐 시작
    DISPLAYED("DISPLAYED"),
    // 동영상 광고 끝까지 시청
    COMPLETION("COMPLETION"),
    // 동영상 광고 건너뛰기 클릭
    SKIPPED("SKIPPED");

    private final String event;

    AdEvent(String event) {
        this.event = event;
    }

    @Override
    @NonNull
    public String toString() {
        // The wire string equals the constant name, so toString() returns the same text as name();
        // String.valueOf only guards a null that the constructor never receives here.
        return String.valueOf(event);
    }
}
