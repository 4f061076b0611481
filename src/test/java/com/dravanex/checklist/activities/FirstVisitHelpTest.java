/*
 * Opens each of three screens four times and records the help layer's visibility after each
 * opening. The layer must be visible the first time and hidden the second. Once OVERSCREEN_HELP is
 * stored as true, it must be visible on both later openings. The sample saved before each test
 * supplies the ids that the inspection and object screens are opened with. Every opening builds a
 * new activity and destroys it again, so only what the app stores between openings can change the
 * outcome.
 */
package com.dravanex.checklist.activities;

import static com.dravanex.checklist.activities.ChecklistScreens.itemIntent;
import static com.dravanex.checklist.activities.ChecklistScreens.savedSample;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;
import android.view.View;

import com.dravanex.checklist.activities.base.BaseActionbarActivity;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.Setting;
import com.dravanex.checklist.helper.database.DbTestActivity;
import com.dravanex.checklist.helper.database.SampleInspection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * The help layer of the inspection, object and export screens: it shows by itself on the first
 * visit, then only with HelpActivity's "show on-screen help automatically" ticked.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstVisitHelpTest {

    private SampleInspection sample;

    @Before
    public void saveSample() throws Exception {
        sample = savedSample();
    }

    @Test
    public void inspectionScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Inspection_Activity.class);
        // The inspection screen finds its inspection by the id packed as a ParcelUuid under
        // BUNDLE_KEY_ID.
        intent.putExtra(Inspection.BUNDLE_KEY_ID, new ParcelUuid(sample.inspection.GetId()));
        showsHelpOnceThenWithTheSetting(Inspection_Activity.class, intent);
    }

    @Test
    public void objectScreen() {
        showsHelpOnceThenWithTheSetting(InspectionItem_Activity.class, itemIntent(sample.shelf1));
    }

    @Test
    public void exportScreen() {
        showsHelpOnceThenWithTheSetting(ExportActivity.class, new Intent(RuntimeEnvironment.getApplication(), ExportActivity.class));
    }

    private static void showsHelpOnceThenWithTheSetting(Class<? extends BaseActionbarActivity> screen, Intent intent) {
        assertEquals(View.VISIBLE, helpAfterOpening(screen, intent));
        assertEquals(View.GONE, helpAfterOpening(screen, intent));
        // The setting is stored through a separate screen without layout, which is destroyed again
        // before the next opening reads the setting.
        ActivityController<DbTestActivity> settings = Robolectric.buildActivity(DbTestActivity.class).create();
        settings.get().getSettingsDao().saveSetting(new Setting(Setting.SettingType.OVERSCREEN_HELP, true));
        settings.destroy();
        assertEquals(View.VISIBLE, helpAfterOpening(screen, intent));
        // A second opening with the setting on shows that the layer keeps appearing rather than
        // appearing only once more.
        assertEquals(View.VISIBLE, helpAfterOpening(screen, intent));
    }

    private static int helpAfterOpening(Class<? extends BaseActionbarActivity> screen, Intent intent) {
        ActivityController<? extends BaseActionbarActivity> controller = Robolectric.buildActivity(screen, intent).setup();
        // the layer comes 100 ms after the first layout
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        int visibility = controller.get().getHelpLayer().getVisibility();
        // Each opening is torn down before the next one is built, so no two screens are alive at
        // once.
        controller.pause().stop().destroy();
        return visibility;
    }
}
