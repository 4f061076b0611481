package com.dravanex.checklist.helper.export;

import androidx.fragment.app.FragmentManager;

import app.checklist.core.settings.AppSettings;
import app.export.dialog.NativeReviewDialog;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.SettingsHelper;

import java.util.Date;

/**
 * Runs after an export (file or PDF report) has succeeded: a moment when the app has just been
 * useful, so it asks there for a review (NativeReviewDialog) once the next review date has passed.
 * <ul>
 * <li>The first successful export only starts the schedule: the first prompt comes with an export
 * at least {@link #FIRST_DELAY_MS} (21 days, as a cancelled prompt waits) later.</li>
 * <li>Showing the prompt counts it (SettingsHelper's review counter) and moves the next date
 * {@link #SHOWN_DELAY_MS} (182 days, as "I don't like it" waits) on; the dialog's answers set
 * their own dates (cancel: 21 days on).</li>
 * </ul>
 * In test mode (AppSettings.isTestMode) the waiting times are minutes, as in the dialog.
 */
public final class ExportSuccessHandler {

    public static final String DIALOG_TAG = "native_review_dialog";

    /** 21 days, the wait after a cancelled prompt. */
    static final long FIRST_DELAY_MS = 21L * 24 * 60 * 60 * 1000;
    /** 182 days, the wait after "I don't like it". */
    static final long SHOWN_DELAY_MS = 182L * 24 * 60 * 60 * 1000;

    private static final Logger logger = new Logger(ExportSuccessHandler.class);

    private ExportSuccessHandler() {
    }

    /** Shows the review prompt when it is due; returns whether it was shown. */
    public static boolean onExportSuccess(ChecklistActivity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        boolean testMode = AppSettings.getInstance().isTestMode();
        long now = System.currentTimeMillis();
        Date next = SettingsHelper.getNextReviewDate(activity);
        if (next == null) {
            SettingsHelper.setNextReviewDate(activity, new Date(now + (testMode ? 60 * 1000 : FIRST_DELAY_MS)));
            return false;
        }
        if (now < next.getTime()) {
            return false;
        }
        FragmentManager fragments = activity.getSupportFragmentManager();
        if (fragments.isStateSaved() || fragments.findFragmentByTag(DIALOG_TAG) != null) {
            // The screen is going away (or already asks): ask with a later export.
            return false;
        }
        int counter = SettingsHelper.incrementReviewCounter(activity);
        SettingsHelper.setNextReviewDate(activity, new Date(now + (testMode ? 3 * 60 * 1000 : SHOWN_DELAY_MS)));
        logger.info("onExportSuccess", "review prompt #" + counter);
        NativeReviewDialog.newInstance().show(fragments, DIALOG_TAG);
        return true;
    }
}
