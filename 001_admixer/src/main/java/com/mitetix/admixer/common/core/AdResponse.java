/*
 * Mutable holder for the outcome of an HTTP ad call: an error code, an error message and the
 * parsed JSON body. VideoAdController reads it from a finished HttpCommand and treats error code 0
 * as success, with the body holding the response JSON.
 */
package com.mitetix.admixer.common.core;

import org.json.JSONObject;

public class AdResponse {

    private int errorCode;
    private String errorMessage;
    private JSONObject body;

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public JSONObject getBody() {
        return body;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    /**
     * Debug text for logging. A null message or body prints as the text null.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("AdResponse{");
        sb.append("errorCode=").append(errorCode);
        sb.append(", errorMsg='").append(errorMessage).append('\'');
        sb.append(", body='").append(body).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
