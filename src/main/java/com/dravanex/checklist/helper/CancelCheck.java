package com.dravanex.checklist.helper;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.KeyValuePair;
import com.dravanex.checklist.helper.database.KeyValueStore;

import java.io.File;
import java.util.List;

/**
 * The cancel check of long work, and the file jobs (KeyValuePair) that such work leaves pending
 * until its database transaction ends. A copy or delete task queues its file jobs in the settings
 * store, then:
 * <ol>
 * <li>before the commit: checkCancel(type, activity, aborted, ...) carries out the copies, or,
 * when the user has cancelled, undoes and forgets the jobs;</li>
 * <li>after the commit: checkCancel(type, activity, progress, ...) ends the jobs as committed
 * (a DELETE job deletes its file now, a copy stays);</li>
 * <li>after a cancel: checkCancel(type, activity, progress, report) ends them as aborted
 * (copies are deleted again, files queued for deletion stay).</li>
 * </ol>
 */
public class CancelCheck {

    private static Logger logger;

    private static Logger getLogger() {
        if (logger == null) {
            logger = new Logger(CancelCheck.class);
        }
        return logger;
    }

    /** Whether the user has cancelled the task of this listener; work without one cannot be cancelled. */
    public static boolean isCancelled(ProgressListener progress) {
        return progress != null && progress.isCancelled();
    }

    /**
     * Before the commit: carries out the pending jobs of the type (copies the files), reporting
     * progress from progressStart over progressSpan; when aborted, undoes and forgets them
     * instead.
     */
    public static void checkCancel(KeyValuePair.Type type, ChecklistActivity activity, boolean aborted,
                                   ProgressListener progress, String message, int progressStart, int progressSpan,
                                   boolean reportProgress) {
        KeyValueStore store = activity.getSettingsDao();
        if (aborted) {
            int n = store.finishKeyValuePairs(type, false);
            getLogger().debug("checkCancel aborted", type + ": " + n + " jobs undone");
            return;
        }
        if (reportProgress && progress != null && message != null) {
            progress.setMessage(message);
        }
        List<KeyValuePair> pairs = store.getKeyValuePairs(type);
        for (int i = 0; i < pairs.size(); i++) {
            KeyValuePair pair = pairs.get(i);
            if (!pair.execute()) {
                getLogger().warn("checkCancel", "job not carried out: " + pair);
            }
            if (reportProgress && progress != null) {
                progress.setProgress(progressStart + (i + 1) * progressSpan / pairs.size());
            }
        }
    }

    /**
     * After the commit: ends the pending jobs of the type as committed. A copy that has not been
     * made yet is made first, as the committed rows refer to it.
     */
    public static void checkCancel(KeyValuePair.Type type, ChecklistActivity activity, ProgressListener progress,
                                   String message, int progressStart, int progressSpan, boolean reportProgress) {
        KeyValueStore store = activity.getSettingsDao();
        if (reportProgress && progress != null) {
            if (message != null) {
                progress.setMessage(message);
            }
            progress.setProgress(progressStart);
        }
        if (type.isCopy()) {
            for (KeyValuePair pair : store.getKeyValuePairs(type)) {
                File target = pair.GetFile();
                if (target != null && !target.exists()) {
                    pair.execute();
                }
            }
        }
        int n = store.finishKeyValuePairs(type, true);
        getLogger().debug("checkCancel committed", type + ": " + n + " jobs");
        if (reportProgress && progress != null) {
            progress.setProgress(progressStart + progressSpan);
        }
    }

    /** After a cancel (the transaction was rolled back): ends the pending jobs of the type as aborted. */
    public static void checkCancel(KeyValuePair.Type type, ChecklistActivity activity, ProgressListener progress,
                                   boolean reportProgress) {
        int n = activity.getSettingsDao().finishKeyValuePairs(type, false);
        getLogger().debug("checkCancel cancelled", type + ": " + n + " jobs");
        if (reportProgress && progress != null) {
            progress.setProgress(100);
        }
    }

    /**
     * On start-up: jobs still pending belong to a task that was interrupted, and whether its
     * transaction was committed is unknown. They are forgotten and every file is kept, so that no
     * file a stored row refers to is lost (at worst an unused file stays).
     */
    public static void runFileOptions(ChecklistActivity activity, ProgressListener progress) {
        KeyValueStore store = activity.getSettingsDao();
        for (KeyValuePair.Type type : KeyValuePair.Type.values()) {
            List<KeyValuePair> pairs = store.getKeyValuePairs(type);
            if (!pairs.isEmpty()) {
                getLogger().info("runFileOptions", type + ": " + pairs.size() + " interrupted jobs forgotten");
                store.removeKeyValuePairs(pairs);
            }
        }
    }
}
