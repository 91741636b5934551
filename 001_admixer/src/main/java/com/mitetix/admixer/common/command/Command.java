package com.mitetix.admixer.common.command;

import android.os.Handler;
import android.os.Looper;

/**
 * A unit of work that reports back once, on the main thread, to its OnCommandCompletedListener.
 * The tag (0 by default) tells the listener which command completed; nothing is reported after
 * cancel().
 */
public abstract class Command {

    public interface OnCommandCompletedListener {
        void onComplete(Command command);
    }

    /**
     * Bound to the main looper, so every completion reaches the listener on the main thread,
     * whichever thread posts it.
     */
    protected final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OnCommandCompletedListener listener;
    /**
     * volatile so a worker thread calling isCancelled sees a cancel made on another thread.
     */
    private volatile boolean cancelled = false;
    private int tag = 0;
    /**
     * Subclasses set this before they notify; listeners read it through getData().
     */
    protected Object data;

    protected Command(OnCommandCompletedListener listener) {
        this.listener = listener;
    }

    public int getTag() {
        return tag;
    }

    public void setTag(int tag) {
        this.tag = tag;
    }

    public Object getData() {
        return data;
    }

    public abstract void execute();

    public void cancel() {
        cancelled = true;
    }

    protected boolean isCancelled() {
        return cancelled;
    }

    /**
     * Calls the listener on the main thread, unless the command was cancelled in the meantime.
     */
    protected void notifyCompleted() {
        mainHandler.post(this::complete);
    }

    /**
     * Calls the listener directly; runs on the main thread.
     */
    protected void complete() {
        // Checked when the posted call runs, not when it was posted, so a cancel between the two
        // still suppresses the callback.
        if (!cancelled && listener != null) {
            listener.onComplete(this);
        }
    }
}
