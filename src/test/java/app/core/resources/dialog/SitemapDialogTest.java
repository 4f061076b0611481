package app.core.resources.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.checklist.core.R;

import com.dravanex.checklist.activities.HelpActivity;
import com.dravanex.checklist.activities.Inspections_ListActivity;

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
        controller = Robolectric.buildActivity(HelpActivity.class).setup();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    @Test
    public void sitemapOpensTheInspectionsList() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sitemap));
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog sitemap = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = sitemap.getListView();
        assertEquals(activity.getString(R.string.menu_pruefungen_liste), String.valueOf(list.getAdapter().getItem(0)));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Inspections_ListActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(sitemap.isShowing());
    }

    @Test
    public void theKeptStepRunsWhenTheTransitionHasEnded() {
        final boolean[] ran = {false};
        activity.addSections(new Runnable() {
            @Override
            public void run() {
                ran[0] = true;
            }
        });
        ScreenTransition.play(ScreenTransition.Screen.INSPECTIONLIST, ScreenTransition.Screen.INSPECTIONITEM, activity);
        assertFalse(ran[0]);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScreenTransition.DURATION_MS + 100));
        assertTrue(ran[0]);
        // The screen is back in place for the case that the step did not leave it.
        assertEquals(0f, activity.findViewById(android.R.id.content).getTranslationX(), 0f);
    }
}
