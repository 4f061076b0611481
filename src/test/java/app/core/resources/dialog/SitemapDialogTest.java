/*
 * Tests two parts of HelpActivity's navigation. Choosing menu_sitemap opens a dialog titled
 * "Übersicht" that lists the seven drawer screens in a fixed order. Tapping an entry closes the
 * dialog and starts that screen, except for the help screen, which is already showing. A step
 * handed to addSections runs only after ScreenTransition.play has had its full duration, and the
 * content view then ends with no horizontal offset. setUp and tearDown give each test a fresh,
 * fully started activity and destroy it afterwards.
 */
package app.core.resources.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.checklist.core.R;

import com.dravanex.checklist.activities.ExportActivity;
import com.dravanex.checklist.activities.HelpActivity;
import com.dravanex.checklist.activities.ImprintActivity;
import com.dravanex.checklist.activities.InspectionListTemplates_ListActivity;
import com.dravanex.checklist.activities.Inspections_ListActivity;
import com.dravanex.checklist.activities.Inspections_PdfListActivity;
import com.dravanex.checklist.activities.TextTemplates_ListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The toolbar's sitemap and the animated step between the screens of an inspection. */
@RunWith(RobolectricTestRunner.class)
public class SitemapDialogTest {

    private ActivityController<HelpActivity> controller;
    private HelpActivity activity;

    @Before
    public void setUp() {
        // setup() creates, starts and resumes the activity, and idling the main looper runs the
        // work it posted.
        controller = Robolectric.buildActivity(HelpActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void sitemapOffersTheDrawersScreensInItsOrderAndOpensEach() {
        // The expected entries, in the order the sitemap lists them.
        Class<?>[] drawer = {Inspections_ListActivity.class, Inspections_PdfListActivity.class,
                InspectionListTemplates_ListActivity.class, TextTemplates_ListActivity.class,
                ExportActivity.class, HelpActivity.class, ImprintActivity.class};
        for (int i = 0; i < drawer.length; i++) {
            // The sitemap is opened again in each round because the tap in the previous round
            // closed it.
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sitemap));
            shadowOf(Looper.getMainLooper()).idle();

            AlertDialog sitemap = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("Übersicht", String.valueOf(((TextView) sitemap.findViewById(R.id.alertTitle)).getText()));
            ListView list = sitemap.getListView();
            assertEquals(drawer.length, list.getAdapter().getCount());
            // Taps the entry at index i, passing its freshly built row view.
            list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            shadowOf(Looper.getMainLooper()).idle();

            // getNextStartedActivity returns the next intent the activity started, or null when
            // none was started.
            Intent next = shadowOf(activity).getNextStartedActivity();
            // the help screen is the one shown: it stays
            assertEquals(drawer[i] == HelpActivity.class ? null : drawer[i].getName(), next == null ? null : next.getComponent().getClassName());
            assertFalse(sitemap.isShowing());
        }
    }

    @Test
    public void theKeptStepRunsWhenTheTransitionHasEnded() {
        final boolean[] ran = {false};
        // The Runnable is kept by the activity rather than run at once.
        activity.addSections(new Runnable() {
            @Override
            public void run() {
                ran[0] = true;
            }
        });
        // Starts the transition from the checklist screen to the object screen. Right after play
        // the step has not run yet.
        ScreenTransition.play(ScreenTransition.Screen.INSPECTIONLIST, ScreenTransition.Screen.INSPECTIONITEM, activity);
        assertFalse(ran[0]);

        // Advances the main looper clock 100 ms past DURATION_MS, so the end of the transition and
        // the kept step run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScreenTransition.DURATION_MS + 100));
        assertTrue(ran[0]);
        // The screen is back in place for the case that the step did not leave it.
        assertEquals(0f, activity.findViewById(android.R.id.content).getTranslationX(), 0f);
    }
}
