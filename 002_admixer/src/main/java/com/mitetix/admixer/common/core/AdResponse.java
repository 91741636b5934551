/*
 * Holds the outcome of an ad request to the AdMixer server as an error code, an error message and
 * a JSON body. Callers fill it through plain setters and read it back through getters, and
 * toString prints all three for logging.
 */
package com.mitetix.admixer.common.core;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * AdMixer server에 광고 요청한 결과를 담는다
 */
public class AdResponse {
    /**
     * Stays 0 until setErrorCode is called.
     */
    private int errorCode;
    private String errorMsg;
    private JSONObject body;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public JSONObject getBody() {
        return body;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    @Override
    @NonNull
    public String toString() {
        return "AdResponse{" +
                "errorCode=" + errorCode +
                ", errorMsg='" + errorMsg + '\'' +
                ", body='" + body + '\'' +
                '}';
    }
}
