/*
 * Drives the review prompt inside a HelpActivity under Robolectric. One test ticks the dislike
 * answer and checks two things: the next prompt date moves about half a year ahead, and the
 * feedback dialog that answer opens closes only once a reason is ticked. The other test feeds a
 * fake Play review manager's request straight into the dialog's loaded-info callback and looks for
 * the completion message in the log. Each test gets a freshly set-up activity and tears it down
 * afterwards, so fragments and dialogs do not carry over between tests.
 */
package app.export.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import app.checklist.core.R;

import com.dravanex.checklist.activities.HelpActivity;
import com.dravanex.checklist.helper.SettingsHelper;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The answers of the review prompt. */
@RunWith(RobolectricTestRunner.class)
public class NativeReviewDialogTest {

    /**
     * Kept so tearDown can walk the same activity through pause, stop and destroy.
     */
    private ActivityController<HelpActivity> controller;
    private HelpActivity activity;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the fragment manager can show dialogs right
        // away.
        controller = Robolectric.buildActivity(HelpActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void dislikeAsksAgainInHalfAYearAndOpensTheFeedback() {
        // Showing a DialogFragment is committed asynchronously; the idle that follows runs the
        // pending transaction so findFragmentByTag finds it.
        NativeReviewDialog.newInstance().show(activity.getSupportFragmentManager(), "review");
        shadowOf(Looper.getMainLooper()).idle();
        NativeReviewDialog review = (NativeReviewDialog) activity.getSupportFragmentManager().findFragmentByTag("review");

        ((RadioButton) review.getView().findViewById(R.id.option2)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Milliseconds until the stored date, divided by 86,400,000 ms per day and rounded, so
        // 182.4 days becomes 182; rounding absorbs the few milliseconds between storing the date
        // and reading the clock here.
        long days = Math.round((SettingsHelper.getNextReviewDate(activity).getTime() - System.currentTimeMillis()) / 86400000.0);
        assertEquals(182, days);

        // The dislike answer opens this feedback dialog under a fixed tag; the idle above has
        // already run its show, so it is found at once.
        FeedbackDialog feedback = (FeedbackDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("native_review_feedback_dialog");
        AlertDialog dialog = (AlertDialog) feedback.getDialog();
        // OK with neither a reason nor a text keeps the dialog open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());

        ((CheckBox) dialog.findViewById(R.id.feedback_option2)).setChecked(true);
        // With one reason ticked, the same positive button now closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aLoadedReviewInfoLaunchesThePlayReviewFlow() {
        FakeReviewManager reviews = new FakeReviewManager(activity);
        NativeReviewDialog.onReviewInfoLoaded(reviews, activity, 1, reviews.requestReviewFlow());
        shadowOf(Looper.getMainLooper()).idle();

        boolean completed = false;
        // The callback reports through Log under this tag, which ShadowLog records; any message
        // starting with "Flow completed" counts, so other log lines under the tag do not matter.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NativeReviewDialog")) {
            completed |= item.msg.startsWith("Flow completed");
        }
        assertTrue(completed);
    }
}
