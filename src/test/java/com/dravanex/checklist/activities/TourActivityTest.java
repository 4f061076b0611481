/*
 * Walks the onboarding tour under Robolectric: the pager holds five pages, the first page's button
 * moves on to the second, and the last page's button starts the login screen. pageButton finds a
 * page's button by matching each shown ImageTourFragment's "title" argument against
 * TourActivity.PAGES.
 */
package com.dravanex.checklist.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.checklist.core.R;
import app.tour.ImageTourFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TourActivityTest {

    @Test
    public void pagesGoOnAndTheLastOneOpensTheLogin() {
        ActivityController<TourActivity> controller = Robolectric.buildActivity(TourActivity.class).setup();
        TourActivity activity = controller.get();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Five pages, so 4 is the index of the last one.
        assertEquals(5, pager.getAdapter().getCount());

        // Clicking page 0's button moves the pager to page 1 once the main looper has run.
        pageButton(activity, pager.getCurrentItem()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());

        // Jumps without animation and idles, so the last page's fragment exists before its button
        // is looked up.
        pager.setCurrentItem(4, false);
        shadowOf(Looper.getMainLooper()).idle();
        pageButton(activity, 4).performClick();

        assertEquals(LoginRegisterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
    }

    /** The button of the page whose title is that of TourActivity.PAGES[index]. */
    private static View pageButton(TourActivity activity, int index) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // PAGES[index][1] holds the title that the page's fragment carries in its "title"
            // argument.
            if (f instanceof ImageTourFragment && f.getArguments().getInt("title") == TourActivity.PAGES[index][1]) {
                return f.getView().findViewById(R.id.button);
            }
        }
        // Only fragments the manager holds are searched, so a page that was never created fails
        // the test here.
        throw new AssertionError("page " + index + " is not shown");
    }
}
