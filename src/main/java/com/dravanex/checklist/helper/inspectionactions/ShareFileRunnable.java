/*
 * Runnable that, when run, wraps the stored file with OneDriveFile.forFile and passes it to the
 * host activity's openFile. Nothing here checks the file or catches failures.
 */
package com.dravanex.checklist.helper.inspectionactions;

import com.dravanex.checklist.onedrive.OneDriveFile;

import java.io.File;

class ShareFileRunnable implements Runnable {

    final ExportTask task;
    final File file;

    ShareFileRunnable(ExportTask task, File file) {
        this.task = task;
        this.file = file;
    }

    @Override
    public void run() {
        task.action.menu.handler.host.getActivityContext().openFile(OneDriveFile.forFile(file));
    }

}
