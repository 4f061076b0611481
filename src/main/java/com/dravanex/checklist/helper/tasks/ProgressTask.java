package com.dravanex.checklist.helper.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dravanex.checklist.helper.ListFilter;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.ProgressListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One background task of ChecklistActivity.runTask: the work runs on a worker thread while a
 * progress dialog shows; progress, status and the end are posted to the main thread, where the
 * dialog is dismissed and the callback gets the result. A cancel from the dialog marks the task
 * cancelled (the work sees it through isCancelled) and calls the callback's onProgress at once.
 */
public class ProgressTask implements ProgressListener {

    private static final AtomicInteger threadCount = new AtomicInteger();

    private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ChecklistTask-" + threadCount.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    private static Logger logger;

    private static Logger getLogger() {
        if (logger == null) {
            logger = new Logger(ProgressTask.class);
        }
        return logger;
    }

    private final Activity activity;
    private final String title;
    private final ListFilter work;
    private final TreeCallback callback;
    private final boolean cancellable;
    private final boolean indeterminate;
    private final boolean showDialog;
    private final Object type;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private volatile boolean cancelled = false;
    private boolean ended = false;
    private ProgressDialog dialog;

    /**
     * @param cancellable   the dialog gets a cancel button (and back cancels)
     * @param indeterminate a spinner instead of a percentage bar
     * @param showDialog    false runs the work without any dialog
     * @param type          the kind of task, for the log only (may be null)
     */
    public ProgressTask(Activity activity, String title, ListFilter work, TreeCallback callback,
                        boolean cancellable, boolean indeterminate, boolean showDialog, Object type) {
        this.activity = activity;
        this.title = title;
        this.work = work;
        this.callback = callback;
        this.cancellable = cancellable;
        this.indeterminate = indeterminate;
        this.showDialog = showDialog;
        this.type = type;
    }

    /** Wraps a Runnable as work whose result is null. */
    public static ListFilter asWork(final Runnable runnable) {
        return new ListFilter() {
            @Override
            public boolean execute(ProgressListener progress) {
                runnable.run();
                return true;
            }
        };
    }

    /** Must be called on the main thread: shows the dialog and hands the work to a worker thread. */
    public void start() {
        getLogger().debug("start", title + " (" + type + ")");
        if (showDialog) {
            showProgressDialog();
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Object result;
                try {
                    result = Boolean.valueOf(work.execute(ProgressTask.this));
                } catch (Throwable t) {
                    getLogger().error("Task " + title + " failed", t);
                    result = Boolean.FALSE;
                }
                final Object taskResult = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        end(taskResult);
                    }
                });
            }
        });
    }

    private void showProgressDialog() {
        dialog = new ProgressDialog(activity);
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setIndeterminate(indeterminate);
        dialog.setProgressStyle(indeterminate ? ProgressDialog.STYLE_SPINNER : ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(cancellable);
        if (cancellable) {
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(android.R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            cancel();
                        }
                    });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface d) {
                    cancel();
                }
            });
        }
        try {
            dialog.show();
        } catch (Exception e) {
            // The activity may already be gone; the work still runs.
            getLogger().warn("showProgressDialog", e);
        }
    }

    /** Main thread: the user cancelled. */
    void cancel() {
        if (ended || cancelled) {
            return;
        }
        cancelled = true;
        getLogger().debug("cancelled", title);
        dismissDialog();
        if (callback != null) {
            callback.onProgress(this);
        }
    }

    /** Main thread: the work has returned. A cancelled task gets no result. */
    private void end(Object result) {
        if (ended) {
            return;
        }
        ended = true;
        dismissDialog();
        if (!cancelled && callback != null) {
            callback.onResult(result);
        }
    }

    private void dismissDialog() {
        if (dialog != null) {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                getLogger().warn("dismissDialog", e);
            }
        }
    }

    public boolean isEnded() {
        return ended;
    }

    @Override
    public void setProgress(final int percent) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.setProgress(percent);
                }
            }
        });
    }

    @Override
    public void setMessage(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.setMessage(message);
                }
            }
        });
    }

    @Override
    public void setTitle(final String newTitle) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null) {
                    dialog.setTitle(newTitle);
                }
            }
        });
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void showToast(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /** The dialog of a running task, or null (no dialog, or not yet shown). */
    public ProgressDialog getDialog() {
        return dialog;
    }
}
