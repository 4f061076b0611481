package com.dravanex.checklist.helper;

/**
 * Handed to work that runs in the background (see {@link ListFilter}): the work reports its
 * progress and status through it and asks it whether the user has cancelled. Calls may come from
 * any thread; an implementation shows them on the main thread.
 */
public interface ProgressListener {

    /** Progress in percent, 0 to 100. */
    void setProgress(int percent);

    /** The status line under the title. */
    void setMessage(String message);

    void setTitle(String title);

    /** True once the user has cancelled; long work checks this and stops (and rolls back). */
    boolean isCancelled();

    /** A short note to the user while the work goes on. */
    void showToast(String message);
}
