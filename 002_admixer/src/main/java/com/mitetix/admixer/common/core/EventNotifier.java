package com.mitetix.admixer.common.core;

/**
 * Passes events to at most one listener; a new listener replaces the old one.
 */
class EventNotifier {

    protected SingleEventListener listener;

    public void setListener(SingleEventListener listener) {
        this.listener = listener;
    }

    public void notifyEvent(int grp, int task, int what, Object msg) {
        // Events are dropped silently while no listener is set.
        if(listener == null)
            return;
        listener.handleSingleEvent(grp, task, what, msg);
    }

    public void notifyEvent(int grp, int task) {
        if(listener == null)
            return;
        // The short form sends what as 0 and msg as null.
        listener.handleSingleEvent(grp, task, 0, null);
    }
}
