package com.dravanex.checklist.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dravanex.checklist.data.Setting.SettingType;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** The launcher on an empty install, and on a later start. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    /** What one start left: the screen it opened, the database counts and the language setting. */
    private static class Start {
        Intent next;
        long[] counts;
        String language;
    }

    private static Start start() throws InterruptedException {
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        StartActivity activity = controller.get();
        for (int i = 0; i < 3000 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the start-up checks did not end", activity.isFinishing());
        Start start = new Start();
        start.next = shadowOf(activity).getNextStartedActivity();
        AppDatabaseHelper db = activity.getDatabaseHelper();
        start.counts = new long[]{db.countAssessmentLists(), db.getAllAssessments().size(), db.countTemplateLists(),
                db.countTextTemplates(), db.countInspections()};
        start.language = activity.getSettingsDao().getSetting(SettingType.LANGUAGE).GetValue();
        controller.pause().stop().destroy();
        return start;
    }

    @Test
    public void firstStartImportsTheBundledDataAndOpensTheTour() throws Exception {
        Start first = start();

        // assets: 3 assessment lists with 7 answers, 4 system templates, 2 text templates in each
        // of the 5 languages, and the 2 sample inspections of muster_en.zip (the host speaks en)
        assertArrayEquals(new long[]{3, 7, 4, 10, 2}, first.counts);
        assertEquals("en", first.language);
        assertEquals(TourActivity.class.getName(), first.next.getComponent().getClassName());
    }

    @Test
    public void laterStartGoesToTheLoginAndImportsNothingTwice() throws Exception {
        Start first = start();
        Start second = start();

        // no licence is active, so the login comes instead of the inspections list
        assertEquals(LoginRegisterActivity.class.getName(), second.next.getComponent().getClassName());
        assertArrayEquals(first.counts, second.counts);
    }

    @Test
    @Config(qualifiers = "pl")
    public void aSystemLanguageWithoutTemplatesFallsBackToEnglish() throws Exception {
        assertEquals("en", start().language);
    }
}
