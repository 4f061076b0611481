package com.dravanex.checklist.data;

import com.dravanex.checklist.helper.FileStorage;
import com.dravanex.checklist.helper.ProgressListener;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.util.UUID;

/**
 * A file job that must wait for the end of a database transaction, kept in the
 * "keyvaluepairs" table until it is done (key = its {@link Type}, value = the file).
 * <ul>
 * <li>COPY: a file copied for new rows (source to target). If the transaction is aborted the
 * copied target is deleted again; after a commit the target stays.</li>
 * <li>DELETE: a file of deleted rows. It is deleted only after the commit, and kept when the
 * transaction is aborted. The KEEPINDRIVE form is queued when the photos may still be in use
 * elsewhere (ObjectListSet.DeleteObjectsWithPhotos without its delete-all flag): its file stays
 * on the drive even after the commit.</li>
 * </ul>
 */
@DatabaseTable(tableName = "keyvaluepairs")
public class KeyValuePair {
    public static final String COL_ID = "id";
    public static final String COL_KEY = "key";
    public static final String COL_VALUE = "value";
    public static final String COL_SOURCE = "source";

    public enum Type {
        COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED,
        DELETE___FILES_SHOULD_BE_DELETED_AFTER_COMMIT,
        DELETE___FILES_SHOULD_BE_DELETED_AFTER_COMMIT_KEEPINDRIVE;

        public boolean isCopy() {
            return this == COPY___FILES_SHOULD_BE_DELETED_IF_ABORTED;
        }
    }

    @DatabaseField(generatedId = true, columnName = COL_ID)
    private UUID _id;

    @DatabaseField(columnName = COL_KEY, index = true)
    private String _key;

    @DatabaseField(columnName = COL_VALUE)
    private String _value;

    @DatabaseField(columnName = COL_SOURCE)
    private String _source;

    /** Progress of the operation that queued the job; not stored. */
    private transient ProgressListener listener;

    /** For ORMLite. */
    KeyValuePair() {
    }

    /** A job on one file (the file to delete for the DELETE types). */
    public KeyValuePair(Type type, ProgressListener listener, File file) {
        this(type, listener, null, file);
    }

    /** A copy job from source to target. */
    public KeyValuePair(Type type, ProgressListener listener, File source, File target) {
        this._key = type.name();
        this.listener = listener;
        this._source = source == null ? null : source.getAbsolutePath();
        this._value = target == null ? null : target.getAbsolutePath();
    }

    public UUID GetId() {
        return _id;
    }

    /** Null for a stored row whose key is no longer a known type. */
    public Type GetType() {
        try {
            return Type.valueOf(_key);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    /** The file the job is about: the file to delete, or the target of a copy. */
    public File GetFile() {
        return _value == null ? null : new File(_value);
    }

    /** The source of a copy job; null for other jobs. */
    public File GetSource() {
        return _source == null ? null : new File(_source);
    }

    public ProgressListener getListener() {
        return listener;
    }

    /**
     * Carries the job out: a copy job copies source to target (a missing source is skipped), a
     * DELETE job deletes its file, a KEEPINDRIVE job keeps it. True when the job left the file as
     * intended.
     */
    public boolean execute() {
        Type type = GetType();
        File file = GetFile();
        if (type == null || file == null) {
            return false;
        }
        if (type.isCopy()) {
            File source = GetSource();
            if (source == null || !source.exists()) {
                return false;
            }
            return FileStorage.copy(source, file);
        }
        if (type == Type.DELETE___FILES_SHOULD_BE_DELETED_AFTER_COMMIT_KEEPINDRIVE) {
            return true;
        }
        return FileStorage.delete(file, true);
    }

    /**
     * Undoes what the job stands for when its transaction is aborted: a copied target is deleted;
     * a file queued for deletion is left alone. True when nothing is left to undo.
     */
    public boolean revert() {
        Type type = GetType();
        File file = GetFile();
        if (type == null || !type.isCopy() || file == null || !file.exists()) {
            return true;
        }
        return FileStorage.delete(file, true);
    }

    @Override
    public String toString() {
        return _key + ": " + (_source == null ? "" : _source + " -> ") + _value;
    }
}
