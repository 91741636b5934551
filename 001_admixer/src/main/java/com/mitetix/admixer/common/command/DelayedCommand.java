package com.mitetix.admixer.common.command;

/**
 * Completes on the main thread after a delay. Executing it again restarts the delay, so a
 * listener can re-arm it from its own onComplete; cancel() drops the pending completion.
 */
public class DelayedCommand extends Command {

    private final long delayMillis;
    /**
     * One Runnable kept in a field because removeCallbacks matches by identity; a fresh
     * this::complete would never be removed.
     */
    private final Runnable completion = this::complete;

    public DelayedCommand(long delayMillis, OnCommandCompletedListener listener) {
        super(listener);
        this.delayMillis = delayMillis;
    }

    @Override
    public void execute() {
        // Drops a pending completion first, so repeated calls leave one queued. After cancel() a
        // new execute still posts, but complete() reports nothing because cancelled stays set.
        mainHandler.removeCallbacks(completion);
        mainHandler.postDelayed(completion, delayMillis);
    }

    @Override
    public void cancel() {
        super.cancel();
        mainHandler.removeCallbacks(completion);
    }
}
