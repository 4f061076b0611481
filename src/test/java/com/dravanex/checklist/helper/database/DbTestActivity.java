package com.dravanex.checklist.helper.database;

import com.dravanex.checklist.activities.base.ChecklistActivity;

/**
 * A screen without layout, so tests reach the database helper the way the app's screens do.
 */
public class DbTestActivity extends ChecklistActivity {
    @Override
    public int getLayoutId() {
        return 0;
    }
}
