/*
 * Forwards each event to a single SingleEventListener that can be swapped with setListener at any
 * time. While no listener is set, both notifyEvent forms drop the event without error.
 */
package com.mitetix.admixer.common.core;

class EventNotifier {

    protected SingleEventListener listener;

    public void setListener(SingleEventListener listener) {
        this.listener = listener;
    }

    public void notifyEvent(int event, int status, int errorCode, Object result) {
        if(listener == null)
            return;
        listener.handleSingleEvent(event, status, errorCode, result);
    }

    public void notifyEvent(int event, int status) {
        if(listener == null)
            return;
        // The short form sends errorCode as 0 and result as null.
        listener.handleSingleEvent(event, status, 0, null);
    }
}
