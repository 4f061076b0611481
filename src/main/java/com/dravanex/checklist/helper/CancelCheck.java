package com.dravanex.checklist.helper;

/**
 * The cancel check of long work: whether the user has cancelled the task that the given progress
 * listener belongs to. Work without a listener cannot be cancelled.
 */
public class CancelCheck {

    public static boolean isCancelled(ProgressListener progress) {
        return progress != null && progress.isCancelled();
    }
}
