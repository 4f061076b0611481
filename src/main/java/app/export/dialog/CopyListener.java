package app.export.dialog;

/**
 * The answer of CopyDialogs: true to copy with content (photos, signatures and other files),
 * false for an empty copy.
 */
public interface CopyListener {
    void onConfirm(boolean withFiles);
}
