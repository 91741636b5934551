package com.mitetix.admixer.ads;

/**
 * 광고 설정 콜백 리스너
 */
public interface AdListener {
    /**
     * 광고를 수신한 경우 호출된다.
     *
     * @param adObject AdView 또는 InterstitialAd이다.
     */
    void onReceivedAd(Object adObject);
    /**
     * 광고를 수신하지 못한 경우 호출된다.
     *
     * @param adObject AdView 또는 InterstitialAd이다.
     * @param errorCode 광고 수신 에러 코드
     * @param errorReason 광고 수신 실패 사유
     */
    void onFailedToReceiveAd(Object adObject, int errorCode, String errorReason);
    /**
     * 광고에 대한 사용자 이벤트가 요청될 때 호출된다.
     *
     * @param adObject AdView 또는 InterstitialAd이다.
     * @param event 이벤트 항목 (AdEvent enum)
     */
    void onEventAd(Object adObject, AdEvent event);
}
