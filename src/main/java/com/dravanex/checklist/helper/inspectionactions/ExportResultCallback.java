package com.dravanex.checklist.helper.inspectionactions;

import android.content.Intent;
import android.widget.Toast;

import app.checklist.core.R;

import com.dravanex.checklist.helper.FileProviderHelper;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.tasks.TreeCallback;

import java.io.File;

/**
 * Reports the export result or shares the exported file; on cancel it closes the sheet and deletes the file.
 */
class ExportResultCallback implements TreeCallback {

    final ExportTask task;
    final File file;

    ExportResultCallback(ExportTask task, File file) {
        this.task = task;
        this.file = file;
    }

    @Override
    public void onResult(Object result) {


        // A missing file ends here whatever the result is, with a cannot-write message.
        if (!file.exists()) {
            Toast.makeText(task.action.menu.handler.host.getActivityContext(), task.action.menu.handler.host.getActivityContext().getResources().getString(R.string.android_meldet) + " " + task.action.menu.handler.host.getActivityContext().getResources().getString(R.string.cannot_write_file), Toast.LENGTH_LONG).show();
            return;
        }

        // A String result is logged and shown. A File result shares the file and closes the sheet.
        // Any other result does nothing.
        if (result instanceof String) {
            task.action.menu.handler.getLogger().info("ExportAsXml", "onPostExecute " + result);
            Toast.makeText(task.action.menu.handler.host.getActivityContext(), task.action.menu.handler.host.getActivityContext().getResources().getString(R.string.android_meldet) + " " + result, Toast.LENGTH_LONG).show();

        } else if (result instanceof File) {
            final Intent sharingIntent = new Intent();
            sharingIntent.setAction(Intent.ACTION_SEND);
            // The stream is the file given to this callback, not the File passed as result.
            sharingIntent.putExtra(Intent.EXTRA_STREAM, FileProviderHelper.toUri(task.action.menu.handler.host.getActivityContext(), file, sharingIntent));
            sharingIntent.setType("*/*");
            task.action.menu.handler.host.getActivityContext().startActivity(Intent.createChooser(sharingIntent, task.action.menu.handler.host.getActivityContext().getResources().getText(R.string.senden_an)));
            task.action.menu.sheet.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_close_btn).performClick();
        }


    }

    @Override
    public void onProgress(ProgressListener progress) {
            // Whenever progress is reported, the sheet is closed and the export file is deleted.
            task.action.menu.sheet.getTabViewProvider().getBottomMenu().findViewById(R.id.bottom_close_btn).performClick();
            file.delete();

    }
}
