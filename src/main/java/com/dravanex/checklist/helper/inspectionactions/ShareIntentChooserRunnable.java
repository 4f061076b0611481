/*
 * Runnable that, when run, starts the system app chooser for the stored intent from the host
 * activity context. The chooser title is the localized senden_an string.
 */
package com.dravanex.checklist.helper.inspectionactions;

import android.content.Intent;

import app.checklist.core.R;

class ShareIntentChooserRunnable implements Runnable {

    final ExportTask task;
    final Intent intent;

    ShareIntentChooserRunnable(ExportTask task, Intent intent) {
        this.task = task;
        this.intent = intent;
    }

    @Override
    public void run() {
        task.action.menu.handler.host.getActivityContext().startActivity(Intent.createChooser(intent, task.action.menu.handler.host.getActivityContext().getResources().getString(R.string.senden_an)));
    }

}
