/*
 * Checks the back handling of BaseActionbarUpNavigationActivity through a small subclass,
 * UpScreen, built on the help screen's layout. The test flips UpScreen.upAllowed between two calls
 * to onBackPressed: when it is refused the screen stays open, and when it is allowed the screen
 * finishes.
 */
package com.dravanex.checklist.activities.base;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.checklist.core.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BaseActionbarUpNavigationActivityTest {

    /** A screen of the up-navigation chain on the help screen's layout. */
    public static class UpScreen extends BaseActionbarUpNavigationActivity {
        /**
         * Returned by isUpNavigationAllowed on each call, so the test can change it between back
         * presses.
         */
        boolean upAllowed = true;

        @Override
        public int getLayoutId() {
            return R.layout.activity_hilfe;
        }

        @Override
        public String getPageTitleText() {
            return "Up";
        }

        @Override
        public boolean isArrowLogo() {
            return true;
        }

        @Override
        public int getNavMenuId() {
            return 0;
        }

        @Override
        public boolean isUpNavigationAllowed() {
            return upAllowed;
        }
    }

    @Test
    public void backGoesUpUnlessTheScreenRefuses() {
        ActivityController<UpScreen> controller = Robolectric.buildActivity(UpScreen.class).setup();
        UpScreen screen = controller.get();

        // Changed after setup, since it only matters when back is pressed.
        screen.upAllowed = false;
        screen.onBackPressed();
        // Refused: back is consumed and the screen does not finish.
        assertFalse(screen.isFinishing());

        // Without a parent declared, going up falls back to the default back: the screen ends.
        screen.upAllowed = true;
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        controller.pause().stop().destroy();
    }
}
