/*
 * Receives the result of the XML export started by ConfirmClickListener and reports it in the
 * activity, taking kind and activity from that listener. A String result is shown as a message. A
 * File result updates the last-export filename label that matches the kind, if there is one, and
 * the file is then opened.
 */
package app.export.dialog;

import app.checklist.core.R;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dravanex.checklist.activities.ExportActivity;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.export.ExportSuccessHandler;

import java.io.File;

import app.resources.StringIds;

import com.dravanex.checklist.helper.tasks.TreeCallback;
class ExportResultCallback implements TreeCallback {

    final ConfirmClickListener confirmListener;

    ExportResultCallback(ConfirmClickListener confirmClickListener) {
        confirmListener = confirmClickListener;
    }

    /**
     * Progress updates are ignored.
     */
    @Override
    public void onProgress(ProgressListener progressListener) {
    }

    @Override
    public void onResult(Object result) {

        // Results are handled only inside ExportActivity and when not null; otherwise the callback
        // does nothing.
        if (confirmListener.activity instanceof ExportActivity &&
                result != null) {
            // A String result is shown as a long toast after the android_meldet prefix text.
            if (result instanceof String) {
                ListDialog.getLogger().debug("ExportAsXml", "onPostExecute " + result);

                Toast.makeText(
                        confirmListener.activity,
                        confirmListener.activity.getResources().getString(StringIds.android_meldet) + " " + result,
                        Toast.LENGTH_LONG).show();
            } else if (result instanceof File) {
                TextView label = null;
                // Text templates, inspections and user templates each have their own filename
                // view; file attachment export has none, and any other kind logs a warning.
                switch (confirmListener.kind) {
                    case TEXTTEMPLATE:
                        label = (TextView) confirmListener.activity.findViewById(R.id.tv_filename);
                        break;
                    case INSPECTION:
                        label = (TextView) confirmListener.activity.findViewById(R.id.pr_filename);
                        break;
                    case INSPECTIONLIST_USERTEMPLATES:
                        label = (TextView) confirmListener.activity.findViewById(R.id.plv_filename);
                        break;
                    case INSPECTION_FILEATTACHMENT_EXPORT:
                        break;
                    default:
                        ListDialog.getLogger().warn("ImportExportHelper onPostExecute",
                                confirmListener.kind);
                        break;
                }
                // ExportSuccessHandler runs only when a label was found, so attachment exports
                // open the file without it.
                if (label != null) {
                    label.setVisibility(View.VISIBLE);
                    label.setText(confirmListener.activity.getResources().getString(StringIds.letzter_export_dateiname) + " " + ((File) result).getName());

                    ExportSuccessHandler.onExportSuccess(confirmListener.activity);
                }
                // The file is opened for every File result, with or without a label.
                confirmListener.activity.openFile((File) result);
            }
        }

    }
}
