/*
 * Calls ExportSuccessHandler.onExportSuccess on a real HelpActivity and checks the review schedule
 * that SettingsHelper stores: the next review date, the count of prompts shown, and a
 * NativeReviewDialog found under DIALOG_TAG. setUp builds a fresh activity for each test, and
 * tearDown destroys it. The main looper is idled after each call so that the fragment transaction
 * and the cancel callback have run before the assertions.
 */
package com.dravanex.checklist.helper.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.export.dialog.NativeReviewDialog;

import com.dravanex.checklist.activities.HelpActivity;
import com.dravanex.checklist.helper.SettingsHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

/** The review prompt after a successful export. */
@RunWith(RobolectricTestRunner.class)
public class ExportSuccessHandlerTest {

    /**
     * One day in milliseconds, used to turn the stored review date into whole days.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private ActivityController<HelpActivity> controller;
    private HelpActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(HelpActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * The result is rounded rather than truncated because a few milliseconds pass between
     * scheduling and this read. For example, 21 days minus 5 ms gives 20.9999…, which rounds to
     * 21.
     */
    private long daysUntilNextReview() {
        return Math.round((SettingsHelper.getNextReviewDate(activity).getTime() - System.currentTimeMillis()) / (double) DAY);
    }

    @Test
    public void aDueReviewIsAskedForAndACancelAsksAgainIn21Days() {
        // A date one second in the past makes the review due.
        SettingsHelper.setNextReviewDate(activity, new Date(System.currentTimeMillis() - 1000));

        // A true result goes with the dialog being shown and the prompt counter rising to 1.
        assertTrue(ExportSuccessHandler.onExportSuccess(activity));
        shadowOf(Looper.getMainLooper()).idle();
        NativeReviewDialog dialog = (NativeReviewDialog) activity.getSupportFragmentManager()
                .findFragmentByTag(ExportSuccessHandler.DIALOG_TAG);
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(1, SettingsHelper.getReviewCounter(activity));

        dialog.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the dialog moves the next review 21 days ahead.
        assertEquals(21, daysUntilNextReview());
    }

    @Test
    public void theFirstExportOnlyStartsTheScheduleAndAnEarlyOneAsksNothing() {
        // With no review date stored yet, the first call shows nothing and only sets the date 21
        // days out.
        assertFalse(ExportSuccessHandler.onExportSuccess(activity));
        assertEquals(21, daysUntilNextReview());

        // Called again straight away, the review is not due yet, so no dialog is added and the
        // counter stays at zero.
        assertFalse(ExportSuccessHandler.onExportSuccess(activity));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ExportSuccessHandler.DIALOG_TAG));
        assertEquals(0, SettingsHelper.getReviewCounter(activity));
    }
}
