package com.dravanex.checklist.helper.tasks;

import android.database.Cursor;

import app.resources.StringIds;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.helper.CancelCheck;
import com.dravanex.checklist.helper.FileStorage;
import com.dravanex.checklist.helper.ListFilter;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.ProgressListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the database export: a zip of the given files (app.db, the info file and the files of
 * the inspections' folders) behind a progress dialog. A file of an inspection folder
 * ("inspection_&lt;id&gt;") keeps that folder in its entry name ("inspection_&lt;id&gt;/name"), so
 * the import can put it back; every other file goes to the top of the zip. A folder is added with
 * everything below it.
 * <p>
 * The callback gets the written zip (a File), or a String saying why nothing was written; a
 * cancelled export is removed and the callback's onProgress is called.
 */
public class ExportTask {

    private static Logger logger;

    private static Logger getLogger() {
        if (logger == null) {
            logger = new Logger(ExportTask.class);
        }
        return logger;
    }

    private final File target;
    private final ChecklistActivity activity;
    private final TreeCallback callback;
    private final boolean showProgress;

    /**
     * @param target       the zip to write (replaced when it exists)
     * @param showProgress the progress dialog is shown (and offers cancel)
     */
    public ExportTask(File target, ChecklistActivity activity, TreeCallback callback, boolean showProgress) {
        this.target = target;
        this.activity = activity;
        this.callback = callback;
        this.showProgress = showProgress;
    }

    /** Starts the export of these paths in the background. */
    public void execute(final List<String> paths) {
        final Object[] result = {null};
        activity.runTask(activity.getResources().getString(StringIds.db_exportieren), new ListFilter() {
            @Override
            public boolean execute(ProgressListener progress) {
                try {
                    checkpoint(activity);
                    result[0] = zip(paths, target, progress);
                } catch (IOException e) {
                    getLogger().error("Export " + target, e);
                    target.delete();
                    result[0] = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                return result[0] instanceof File;
            }
        }, new TreeCallback() {
            @Override
            public void onResult(Object ignored) {
                if (callback != null) {
                    callback.onResult(result[0]);
                }
            }

            @Override
            public void onProgress(ProgressListener progress) {
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }
        }, showProgress, false, showProgress, null);
    }

    /**
     * Moves what SQLite still keeps in its write-ahead log into the database file, so that the
     * copy of app.db holds every saved change.
     */
    static void checkpoint(ChecklistActivity activity) {
        try (Cursor c = activity.getDatabaseHelper().getWritableDatabase().rawQuery("PRAGMA wal_checkpoint(FULL)", null)) {
            c.moveToFirst();
        } catch (RuntimeException e) {
            getLogger().warn("checkpoint", e);
        }
    }

    /** Writes the zip on the calling thread; returns it. */
    public static File zip(List<String> paths, File target, ProgressListener progress) throws IOException {
        FileStorage.checkFile(target);
        Set<String> names = new HashSet<>();
        try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target)))) {
            for (int i = 0; i < paths.size(); i++) {
                if (CancelCheck.isCancelled(progress)) {
                    throw new IOException("cancelled");
                }
                File file = new File(paths.get(i));
                File parent = file.getParentFile();
                String prefix = parent != null && parent.getName().startsWith(FileStorage.INSPECTION_DIR_PREFIX)
                        ? parent.getName() + "/" : "";
                add(out, file, prefix + file.getName(), names);
                if (progress != null) {
                    progress.setProgress(((i + 1) * 100) / paths.size());
                }
            }
        } catch (IOException e) {
            target.delete();
            throw e;
        }
        return target;
    }

    private static void add(ZipOutputStream out, File file, String name, Set<String> names) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    add(out, child, name + "/" + child.getName(), names);
                }
            }
            return;
        }
        if (!file.isFile() || !names.add(name)) {
            return;
        }
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        out.closeEntry();
    }
}
