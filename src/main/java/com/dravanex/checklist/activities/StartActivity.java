package com.dravanex.checklist.activities;

import android.content.Intent;
import android.os.Bundle;

import app.checklist.core.R;
import app.resources.StringIds;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.helper.LicenseHelper;
import com.dravanex.checklist.helper.ListFilter;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.StartUpChecks;
import com.dravanex.checklist.helper.tasks.TreeCallback;

/**
 * The launcher: runs the start-up checks (default settings, the bundled assessment lists,
 * templates, text templates and sample inspections) behind a progress dialog, then opens the
 * intro tour on the first start, else the screen the licence calls for (LicenseHelper.nextScreen).
 */
public class StartActivity extends ChecklistActivity {

    private boolean started = false;

    @Override
    public int getLayoutId() {
        return R.layout.activity_start;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manifest keeps this screen through rotation, so the checks run once per start.
        runTask(StringIds.app_loading, new ListFilter() {
            @Override
            public boolean execute(ProgressListener progress) {
                return StartUpChecks.runStartUpChecks(StartActivity.this, progress, new Runnable() {
                    @Override
                    public void run() {
                        goOn();
                    }
                });
            }
        }, new TreeCallback() {
            @Override
            public void onResult(Object result) {
                // The checks post their last steps to the main thread; those call goOn.
            }

            @Override
            public void onProgress(ProgressListener progress) {
            }
        }, false, false);
    }

    /** Called once the start-up checks are done. */
    void goOn() {
        if (started || isFinishing()) {
            return;
        }
        started = true;
        Intent next = StartUpChecks.isFirstStart ? new Intent(this, TourActivity.class) : LicenseHelper.nextScreen(this);
        startActivity(next);
        finish();
    }
}
