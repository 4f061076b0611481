package app.resources.dialog;

import android.widget.Toast;

import app.resources.StringIds;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.helper.AttachmentFiles;
import com.dravanex.checklist.helper.export.ExportSuccessHandler;

import java.io.File;

/**
 * What happens with a file that an export has just written.
 */
public final class FileActions {

    private FileActions() {
    }

    /**
     * Announces a written export: the file is made known to the media scanner (so it shows up
     * when the device is browsed over USB), the user is told where it is, the review prompt gets
     * its chance (ExportSuccessHandler) and the file is offered to the apps that can open it. A
     * missing file only tells that it could not be written.
     */
    public static void showExportedFile(ChecklistActivity activity, File file) {
        if (activity == null || file == null) {
            return;
        }
        if (!file.isFile()) {
            Toast.makeText(activity, activity.getResources().getString(StringIds.android_meldet) + " "
                    + activity.getResources().getString(StringIds.cannot_write_file), Toast.LENGTH_LONG).show();
            return;
        }
        AttachmentFiles.scanFiles(activity, new String[]{file.getPath()});
        Toast.makeText(activity, activity.getResources().getString(StringIds.letzter_export_dateiname) + " "
                + file.getPath(), Toast.LENGTH_LONG).show();
        ExportSuccessHandler.onExportSuccess(activity);
        activity.openFile(file);
    }
}
