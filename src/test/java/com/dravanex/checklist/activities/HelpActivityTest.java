/*
 * Checks three behaviours of the help screen, each on a freshly built activity. The toolbar shows
 * the help title, and the on-screen help checkbox writes its tick to the settings store at once;
 * the tick survives both a recreate and a new start. The left drawer lists the screens, and
 * choosing the imprint starts ImprintActivity. The back key first hides a visible help layer and
 * finishes the screen only on the second press.
 */
package com.dravanex.checklist.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import app.checklist.core.R;

import com.dravanex.checklist.data.Setting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {

    @Test
    public void opensWithTitleAndKeepsTheOverscreenHelpTick() {
        ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class).setup();
        HelpActivity help = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = (Toolbar) help.findViewById(R.id.toolbar);
        assertEquals(help.getString(R.string.menu_einfuehrung_hilfe), String.valueOf(toolbar.getTitle()));

        CheckBox overscreenHelp = (CheckBox) help.findViewById(R.id.overscreen_help);
        // With nothing stored yet, the box starts unchecked.
        assertFalse(overscreenHelp.isChecked());
        overscreenHelp.setChecked(true);
        // Ticking the box alone stores the setting, with no separate save step.
        assertTrue(help.getSettingsDao().getSetting(Setting.SettingType.OVERSCREEN_HELP).GetValue_AsBoolean());

        // A recreate can restore the box from saved view state, so only the new start further down
        // proves the settings store is read.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) controller.get().findViewById(R.id.overscreen_help)).isChecked());
        controller.pause().stop().destroy();

        // A new start (no saved view state) reads the tick from the settings store.
        ActivityController<HelpActivity> again = Robolectric.buildActivity(HelpActivity.class).setup();
        assertTrue(((CheckBox) again.get().findViewById(R.id.overscreen_help)).isChecked());
        again.pause().stop().destroy();
    }

    @Test
    public void leftDrawerListsTheScreensAndOpensTheChosenOne() {
        ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class).setup();
        HelpActivity help = controller.get();
        LinearLayout drawer = (LinearLayout) help.findViewById(R.id.left_content);
        assertNotNull(drawer.findViewById(R.id.drawer_inspections_list));
        assertNotNull(drawer.findViewById(R.id.drawer_data_export));

        drawer.findViewById(R.id.drawer_administration_imprint).performClick();
        // getNextStartedActivity returns the intent the click started, so the check needs no
        // second activity to be launched.
        Intent next = shadowOf(help).getNextStartedActivity();
        assertEquals(ImprintActivity.class.getName(), next.getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    @Test
    public void backClosesAVisibleHelpLayerBeforeLeaving() {
        ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class).setup();
        HelpActivity help = controller.get();
        help.showHelp();
        assertEquals(View.VISIBLE, help.getHelpLayer().getVisibility());

        // The first press only hides the layer, and the screen stays open.
        help.onBackPressed();
        assertEquals(View.GONE, help.getHelpLayer().getVisibility());
        assertFalse(help.isFinishing());

        help.onBackPressed();
        assertTrue(help.isFinishing());
        controller.pause().stop().destroy();
    }
}
