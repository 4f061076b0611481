package com.dravanex.checklist.onedrive;

import java.io.File;

/**
 * A file handle as the share and open actions pass it around. This build keeps every export on
 * the device, so a handle is always a local file: {@link #forFile(File)} wraps the file under its
 * own path, and it can be used wherever a File is expected (ChecklistActivity.openFile).
 */
public class OneDriveFile extends File {

    private OneDriveFile(File file) {
        super(file.getPath());
    }

    /** The handle of a local file; a handle is returned as it is, null stays null. */
    public static OneDriveFile forFile(File file) {
        if (file == null) {
            return null;
        }
        if (file instanceof OneDriveFile) {
            return (OneDriveFile) file;
        }
        return new OneDriveFile(file);
    }

    /** Always true: the file is on the device. */
    public boolean isLocal() {
        return true;
    }
}
