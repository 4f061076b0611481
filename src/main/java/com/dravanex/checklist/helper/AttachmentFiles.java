package com.dravanex.checklist.helper;

import android.app.Activity;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Contact;
import com.dravanex.checklist.data.FileAttachment;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.KeyValuePair;
import com.dravanex.checklist.data.helper.IFileAttachmentable;
import com.dravanex.checklist.data.helper.ObjectListSet;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The files behind the FileAttachment ids of an object: each lies in the folder of the object's
 * inspection (FileStorage.getAttachmentDir) as "&lt;attachment id&gt;.&lt;extension&gt;".
 * Also copies attachments to a duplicated object and tells the media scanner about changed
 * files.
 */
public final class AttachmentFiles {

    private static final List<String> IMAGE_EXTENSIONS =
            Arrays.asList("jpg", "jpeg", "png", "gif", "bmp", "webp");

    private static final Logger logger = new Logger(AttachmentFiles.class);

    private AttachmentFiles() {
    }

    /** The file of one attachment of the owner, or null when it is not on disk. */
    public static File getAttachmentFile(IFileAttachmentable owner, UUID attachmentId) {
        File f = FileStorage.findFile(FileStorage.getAttachmentDir(owner), attachmentId, "");
        return f != null && f.isFile() ? f : null;
    }

    /** The owner's attachment files that are on disk, in attachment order. */
    public static ArrayList<File> getAttachmentFiles(IFileAttachmentable owner) {
        ArrayList<File> files = new ArrayList<>();
        if (owner == null) {
            return files;
        }
        for (UUID id : new ArrayList<>(owner.GetFileAttachmentIds())) {
            File f = getAttachmentFile(owner, id);
            if (f != null) {
                files.add(f);
            }
        }
        return files;
    }

    public static boolean isImage(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 && IMAGE_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /** How many of the owner's attachments are pictures on disk. */
    public static int countPhotos(IFileAttachmentable owner) {
        int n = 0;
        for (File f : getAttachmentFiles(owner)) {
            if (isImage(f)) {
                n++;
            }
        }
        return n;
    }

    /** A contact's logo: its first picture attachment; null when it has none. */
    public static File getLogoFile(Contact contact, AppDatabaseHelper db) {
        if (contact == null) {
            return null;
        }
        for (File f : getAttachmentFiles(contact)) {
            if (isImage(f)) {
                return f;
            }
        }
        return null;
    }

    /** Makes sure the folder of the object's files exists before the screen adds any. */
    public static void prepare(IFileAttachmentable owner) {
        if (owner != null) {
            new File(FileStorage.getAttachmentDir(owner)).mkdirs();
        }
    }

    /**
     * Copies the source's attachments to the clone now: each file is copied into the clone's
     * folder, and the clone gets the new ids and, in its in-memory list, the new FileAttachment
     * rows, which the caller saves. With keepIds the copies keep the old ids (only sensible when
     * the clone lies in another folder); without copyFiles only the rows are made.
     */
    public static void duplicate(IFileAttachmentable source, IFileAttachmentable clone, ProgressListener listener,
                                 boolean keepIds, boolean copyFiles) {
        String targetDir = FileStorage.getAttachmentDir(clone);
        for (UUID id : new ArrayList<>(source.GetFileAttachmentIds())) {
            if (CancelCheck.isCancelled(listener)) {
                return;
            }
            File file = getAttachmentFile(source, id);
            if (file == null) {
                logger.warn("duplicate", "attachment file missing: " + id);
                continue;
            }
            UUID newId = keepIds ? id : UUID.randomUUID();
            File target = new File(targetDir, newId + extensionOf(file));
            if (copyFiles && !FileStorage.copy(file, target)) {
                logger.warn("duplicate", "copy failed: " + file + " -> " + target);
                continue;
            }
            FileAttachment copy = attachmentRow(file, newId);
            clone.AddFileAttachment(newId);
            clone.AddFromXmlCreatedFileAttachment(copy);
        }
    }

    /**
     * Prepares the copy of the source's attachments for a clone that is saved later: the clone
     * gets new ids, and the returned set holds the new FileAttachment rows and one COPY job
     * (KeyValuePair) per file into the folder of {@code targetInspection} (the templates' folder
     * when it is null). No file is copied here; the jobs run when the set is committed.
     */
    public static ObjectListSet duplicateRaw(IFileAttachmentable source, IFileAttachmentable clone, ProgressListener listener,
                                             Inspection targetInspection) {
        ObjectListSet result = new ObjectListSet();
        String targetDir = FileStorage.getAttachmentDir(targetInspection);
        for (UUID id : new ArrayList<>(source.GetFileAttachmentIds())) {
            File file = getAttachmentFile(source, id);
            if (file == null) {
                logger.warn("duplicateRaw", "attachment file missing: " + id);
                continue;
            }
            UUID newId = UUID.randomUUID();
            File target = new File(targetDir, newId + extensionOf(file));
            clone.AddFileAttachment(newId);
            result.FileAttachment.add(attachmentRow(file, newId));
            result.KeyValuePairs.add(new KeyValuePair(KeyValuePair.Type.COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED,
                    listener, file, target));
        }
        return result;
    }

    private static FileAttachment attachmentRow(File file, UUID newId) {
        AppDatabaseHelper db = null;
        try {
            db = ChecklistActivity.getAppContext() != null ? ChecklistActivity.getAppContext().getDatabaseHelper() : null;
        } catch (RuntimeException e) {
            logger.warn("attachmentRow", "no database: " + e);
        }
        FileAttachment row = FileAttachment.GetFrom(file, db);
        row.SetId(newId);
        return row;
    }

    private static String extensionOf(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot) : "";
    }

    // ------------------------------------------------------------------ media scanner

    /**
     * Drops removed files from the media index (files that still exist are left to
     * {@link #notifyFilesRemoved}).
     */
    public static void scanFiles(Activity activity, String[] paths) {
        if (activity == null || paths == null) {
            return;
        }
        for (String path : paths) {
            if (path == null || new File(path).exists()) {
                continue;
            }
            try {
                activity.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
                        MediaStore.MediaColumns.DATA + "=?", new String[]{path});
            } catch (RuntimeException e) {
                // not indexed, or not ours to change
            }
        }
    }

    /** Has the media scanner look at the paths again (removed, replaced or new files). */
    public static void notifyFilesRemoved(Context context, String[] paths) {
        if (context == null || paths == null || paths.length == 0) {
            return;
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(), paths, null, null);
    }

    /** Announces a newly written file to the media scanner. */
    public static void notifyFileCreated(Context context, String path) {
        notifyFileChanged(context, path, null);
    }

    /** Has the media scanner look at one file; the listener (may be null) hears when it is done. */
    public static void notifyFileChanged(Context context, String path, MediaScannerConnection.OnScanCompletedListener listener) {
        if (context == null || path == null) {
            return;
        }
        MediaScannerConnection.scanFile(context.getApplicationContext(), new String[]{path}, null, listener);
    }
}
