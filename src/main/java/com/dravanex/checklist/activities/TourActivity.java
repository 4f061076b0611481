/*
 * Shows the intro tour as swipeable pages in a ViewPager, one fragment built lazily per row of
 * PAGES by an adapter created in onCreate; each page gets its image, title and text, the pager
 * itself, and a flag that is true only for the final row.
 */
package com.dravanex.checklist.activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.checklist.core.R;
import app.resources.StringIds;
import app.tour.ImageTourFragment;

import com.dravanex.checklist.activities.base.ChecklistActivity;

/**
 * The intro tour shown on the first start: one ImageTourFragment per page; the button of the last
 * page opens LoginRegisterActivity.
 */
public class TourActivity extends ChecklistActivity {

    /** Image, title and text of each page, in order. */
    static final int[][] PAGES = {
            {R.drawable.fa_industry, StringIds.tour1_title, StringIds.tour1_text},
            {R.drawable.ic_menu_pruefungen, StringIds.tour2_title, StringIds.tour2_text},
            {R.drawable.ic_status_completed, StringIds.tour3_title, StringIds.tour3_text},
            {R.drawable.fa_file_text_o, StringIds.tour4_title, StringIds.tour4_text},
            {R.drawable.ic_cloud_upload, StringIds.tour6_title, StringIds.tour6_text},
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_tour;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate sets getLayoutId's layout as content view, so the pager lookup below
        // must come after it.
        super.onCreate(savedInstanceState);
        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Rows hold drawable, title string and text string in that order; getCount keeps
                // position below PAGES.length.
                int[] page = PAGES[position];
                // With five rows, only position 4 gets true as the last-page flag.
                return ImageTourFragment.newInstance(page[0], page[1], page[2], position == PAGES.length - 1, pager);
            }

            @Override
            public int getCount() {
                return PAGES.length;
            }
        });
    }
}
