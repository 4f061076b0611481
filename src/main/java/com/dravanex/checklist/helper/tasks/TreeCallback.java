package com.dravanex.checklist.helper.tasks;

import com.dravanex.checklist.helper.ProgressListener;

/**
 * Result callback of a background task started with {@code ChecklistActivity.runTask}. Both
 * methods are called on the main thread, and only one of them per task.
 */
public interface TreeCallback {

    /** The work has ended; result is what it returned (a Boolean for a ListFilter, null for a Runnable). */
    void onResult(Object result);

    /**
     * The user cancelled the task from its progress dialog. It is called at once, while the work
     * may still be running (it sees {@link ProgressListener#isCancelled()}); onResult then
     * does not follow.
     */
    void onProgress(ProgressListener progress);
}
