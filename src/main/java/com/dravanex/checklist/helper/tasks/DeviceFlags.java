package com.dravanex.checklist.helper.tasks;

import android.os.Handler;
import android.os.Looper;

import com.dravanex.checklist.helper.Logger;

/**
 * Process-wide UI state flags and the runner for small named UI jobs (refreshes in onResume and
 * after configuration changes).
 */
public final class DeviceFlags {

    /** The kind of a background task; the progress dialog and its clean-up depend on it. */
    public enum TaskType {
        LOADLIST,
        NAVIGATION_TREE,
        CREATE_PL,
        COPY,
        DELETE
    }

    private static final Logger logger = new Logger(DeviceFlags.class);
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static volatile boolean updateSuspended = false;

    private DeviceFlags() {
    }

    /**
     * While set, list rows keep what they show and skip rebinding (e.g. while a bulk change is
     * written).
     */
    public static boolean isUpdateSuspended() {
        return updateSuspended;
    }

    public static void setUpdateSuspended(boolean suspended) {
        updateSuspended = suspended;
    }

    /**
     * Overlays placed relative to views (the help layer) must be closed when the device turns,
     * as the views move.
     */
    public static boolean isRotationSensitive() {
        return true;
    }

    /**
     * Runs a named UI job on the main thread: with {@code deferred} it is posted and runs after
     * the work in progress (e.g. once the new configuration is applied), otherwise at once when
     * called on the main thread. An exception from the job is logged with its name and does not
     * reach the caller.
     */
    public static void runTask(final Runnable job, final String name, boolean deferred) {
        Runnable guarded = new Runnable() {
            @Override
            public void run() {
                try {
                    job.run();
                } catch (RuntimeException e) {
                    logger.error("Task failed: " + name, e);
                }
            }
        };
        if (!deferred && Looper.myLooper() == Looper.getMainLooper()) {
            guarded.run();
        } else {
            mainHandler.post(guarded);
        }
    }
}
