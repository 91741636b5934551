package com.mitetix.admixer.common.core;

/**
 * Receives events as an event, status and error code, with an optional result that may be null.
 */
public interface SingleEventListener {

    void handleSingleEvent(int event, int status, int errorCode, Object result);
}
