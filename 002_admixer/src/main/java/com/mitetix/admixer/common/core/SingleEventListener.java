package com.mitetix.admixer.common.core;

/**
 * Receives events as a group, task and what code, with an optional payload that may be null.
 */
public interface SingleEventListener {

    void handleSingleEvent(int grp, int task, int what, Object msg);
}
