/*
 * Tests the help reached from the help menu: on-screen help shown as a tour in the help layer, and
 * the video tutorials. TourScreen is a HelpActivity whose showHelpOverlay passes two TourSteps to
 * TourLauncher.show, and whose empty showOverscreenHelpIfNeeded keeps help from appearing without
 * a request. chooseHelp opens the help dialog through the menu item and clicks the entry with a
 * given HelpValue id. The tests check the help layer's visibility, its single hint view and that
 * view's position, step by step, as well as the ImprintActivity intent and WebView URL for the
 * tutorials.
 */
package com.dravanex.checklist.helper.tour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.checklist.core.R;
import app.export.dialog.SelectableItem;

import com.dravanex.checklist.activities.HelpActivity;
import com.dravanex.checklist.activities.ImprintActivity;
import com.dravanex.checklist.activities.Inspections_ListActivity;
import com.dravanex.checklist.activities.base.BaseActionbarActivity;
import com.dravanex.checklist.data.dialoglistelements.HelpValue;
import com.dravanex.checklist.helper.HelpListener;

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
import java.util.ArrayList;
import java.util.UUID;

/** The help menu's on-screen help (a tour in the help layer) and its video tutorials. */
@RunWith(RobolectricTestRunner.class)
public class TourLauncherTest {

    /** A screen of the base chain with on-screen help: two steps, the first on a check box. */
    public static class TourScreen extends HelpActivity implements HelpListener {
        @Override
        public void showHelpOverlay() {
            // The first step points at the overscreen_help check box with its arrow on top. The
            // second points at the home button as a swipe-from-left hint with a second text.
            ArrayList<TourStep> steps = new ArrayList<>();
            steps.add(new TourStep(TourStep.ArrowPosition.ARROWTOP_ALIGNLEFT, R.id.overscreen_help,
                    getString(R.string.hilfe_overscreen_help), null, 6));
            steps.add(new TourStep(TourStep.ArrowPosition.SWIPE_FROM_LEFT, android.R.id.home,
                    getString(R.string.help_main_menu), getString(R.string.help_swipefromleft_menu), 7));
            TourLauncher.show(steps, this, false, false, false);
        }

        /**
         * Left empty so the layer stays empty until a test asks for the tour.
         */
        @Override
        public void showOverscreenHelpIfNeeded() {
        }
    }

    private ActivityController<TourScreen> controller;
    private TourScreen screen;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(TourScreen.class).setup();
        screen = controller.get();
        // Runs tasks posted during setup before any test starts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /** Opens the help menu and taps the HILFE dialog's entry with this id. */
    private static void chooseHelp(BaseActionbarActivity screen, UUID id) {
        // A RoboMenuItem with the help id stands in for a tap on the help icon.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_view);
        // Compares the SelectableItem id of each entry with the wanted id and clicks the matching
        // row, using the adapter's view as a real tap would.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (id.equals(((SelectableItem) list.getAdapter().getItem(i)).GetId())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shownTitle() {
        return String.valueOf(((TextView) screen.getHelpLayer().findViewById(R.id.help_step_title)).getText());
    }

    @Test
    public void theHelpMenuShowsTheListScreensTourAndBackClosesIt() {
        // The real list screen is used because it shows its tour on the first visit and builds its
        // own steps.
        ActivityController<Inspections_ListActivity> list = Robolectric.buildActivity(Inspections_ListActivity.class).setup();
        Inspections_ListActivity main = list.get();
        // The first visit shows the tour on its own; back closes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        main.onBackPressed();
        assertEquals(View.GONE, main.getHelpLayer().getVisibility());

        // Asking through the menu shows the tour again after back has closed it.
        chooseHelp(main, HelpValue.ID_OnScreen);
        // The screen builds its steps 100 ms after the next layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        RelativeLayout layer = main.getHelpLayer();
        assertEquals(View.VISIBLE, layer.getVisibility());
        // On this screen the first step shown carries the help_main_menu text.
        assertEquals(main.getString(R.string.help_main_menu),
                String.valueOf(((TextView) layer.findViewById(R.id.help_step_title)).getText()));
        main.onBackPressed();
        assertEquals(View.GONE, layer.getVisibility());
        // Back only closes the layer and does not finish the screen.
        assertFalse(main.isFinishing());
        // This screen was built here, and tearDown only handles TourScreen, so it is destroyed
        // here.
        list.pause().stop().destroy();
    }

    @Test
    public void theStepsComeOneByOneNextToTheirViews() {
        screen.showHelpOverlay();
        shadowOf(Looper.getMainLooper()).idle();
        RelativeLayout layer = screen.getHelpLayer();
        // Only the current step's hint sits in the layer, so it has exactly one child.
        assertEquals(1, layer.getChildCount());
        assertEquals(screen.getString(R.string.hilfe_overscreen_help), shownTitle());
        // The hint of an "arrow top" step sits below the view it explains.
        View box = screen.findViewById(R.id.overscreen_help);
        int[] boxAt = new int[2];
        box.getLocationInWindow(boxAt);
        int[] hintAt = new int[2];
        layer.getChildAt(0).getLocationInWindow(hintAt);
        // The hint's top edge is at or below the box's bottom edge, both measured in window
        // coordinates.
        assertTrue(hintAt[1] >= boxAt[1] + box.getHeight());

        // A tap on the layer moves to the next step and replaces the hint rather than adding one.
        layer.performClick();
        assertEquals(1, layer.getChildCount());
        // The second step's title is help_main_menu, whose text in the test's locale is this
        // German sentence.
        assertEquals("Hier öffnen Sie das Hauptmenü mit allen Bereichen der App.", shownTitle());

        // A tap on the last step hides the layer.
        layer.performClick();
        assertEquals(View.GONE, layer.getVisibility());
    }

    @Test
    public void videoTutorialsOpenTheTutorialPageOfTheAssets() throws Exception {
        chooseHelp(screen, HelpValue.ID_VideoTutorials);

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(ImprintActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("file:///android_asset/videotutorials/index.html", next.getDataString());
        // Opening the asset proves that the page exists; a missing file would throw here.
        screen.getAssets().open("videotutorials/index.html").close();

        // The tutorial screen is started with the same intent, and its WebView must load the
        // intent's data URL.
        ActivityController<ImprintActivity> page = Robolectric.buildActivity(ImprintActivity.class, next).setup();
        WebView webView = (WebView) page.get().findViewById(R.id.webview);
        assertEquals(next.getDataString(), shadowOf(webView).getLastLoadedUrl());
        page.pause().stop().destroy();
    }
}
