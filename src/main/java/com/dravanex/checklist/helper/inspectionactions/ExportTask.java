package com.dravanex.checklist.helper.inspectionactions;

import android.content.Intent;
import android.net.Uri;

import app.export.dialog.ListDialog;

import com.dravanex.checklist.activities.base.BaseActionbarActivity;
import com.dravanex.checklist.helper.ExportAsXml;
import com.dravanex.checklist.helper.FileProviderHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

/**
 * One run of a share action of the multi-select bar: it writes the selection into a file and
 * sends it (ExportResultCallback), sends files that are there already (ShareIntentChooserRunnable),
 * or opens one (ShareFileRunnable), always from the list screen of the bar.
 */
class ExportTask {

    final ShareAction action;

    ExportTask(ShareAction action) {
        this.action = action;
    }

    private BaseActionbarActivity activity() {
        return action.menu.handler.host.getActivityContext();
    }

    /** Writes the objects as an XML export (with their files) into the zip and then sends it. */
    void export(Collection<UUID> ids, ListDialog.DialogKind kind, File zip) {
        action.menu.handler.getLogger().debug("Share " + ids.size() + " as " + kind + " in " + zip.getName());
        ExportAsXml.export(ids, activity(), new ExportResultCallback(this, zip), kind, true, zip);
    }

    /** Sends existing files through the chooser: one as a single stream, several as a list. */
    void send(List<File> files, String mimeType) {
        Intent intent = new Intent(files.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
        intent.setType(mimeType);
        if (files.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, FileProviderHelper.toUri(activity(), files.get(0), intent));
        } else {
            ArrayList<Uri> uris = new ArrayList<>();
            for (File file : files) {
                uris.add(FileProviderHelper.toUri(activity(), file, intent));
            }
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity().runOnUiThread(new ShareIntentChooserRunnable(this, intent));
    }

    /** Opens the file in an app that shows it. */
    void open(File file) {
        activity().runOnUiThread(new ShareFileRunnable(this, file));
    }
}
