/*
 * Builds the drawer's content in code from the ENTRIES table. The constructor looks up the drawer
 * container and, when it exists, fill clears it, then adds a bold app-name header and one text row
 * per entry. Each row's click listener passes that entry's screen class to open, which closes the
 * drawer and starts the screen unless it is the one already showing. The helper keeps only its
 * activity, which both fill and open read from.
 */
package com.dravanex.checklist.helper;

import android.content.Intent;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.checklist.core.R;
import app.resources.StringIds;

import com.dravanex.checklist.activities.ExportActivity;
import com.dravanex.checklist.activities.HelpActivity;
import com.dravanex.checklist.activities.ImprintActivity;
import com.dravanex.checklist.activities.InspectionListTemplates_ListActivity;
import com.dravanex.checklist.activities.Inspections_ListActivity;
import com.dravanex.checklist.activities.Inspections_PdfListActivity;
import com.dravanex.checklist.activities.TextTemplates_ListActivity;
import com.dravanex.checklist.activities.base.BaseLeftNavActivity;

/**
 * Fills the left drawer that the toolbar logo opens (R.id.left_content of the screen's layout)
 * with the app's main screens. The entry of the current screen (getNavMenuId) is highlighted; a
 * tap on another entry closes the drawer and opens that screen. BaseLeftNavActivity makes one in
 * onCreate and again on every resume, so the drawer is always current.
 */
public class ActionBarLogoHelper {

    /** The drawer entries: id (as getNavMenuId returns it), title, screen; the sitemap lists them too. */
    public static final Object[][] ENTRIES = {
            {R.id.drawer_inspections_list, StringIds.menu_pruefungen_liste, Inspections_ListActivity.class},
            {R.id.drawer_reports, StringIds.berichte, Inspections_PdfListActivity.class},
            {R.id.drawer_templates, StringIds.pruefliste_vorlagen, InspectionListTemplates_ListActivity.class},
            {R.id.drawer_text_templates, StringIds.menu_verwaltung_textvorlagen, TextTemplates_ListActivity.class},
            {R.id.drawer_data_export, StringIds.menu_data_export, ExportActivity.class},
            {R.id.drawer_help, StringIds.menu_einfuehrung_hilfe, HelpActivity.class},
            {R.id.drawer_administration_imprint, StringIds.menu_verwaltung_impressum, ImprintActivity.class},
    };

    private final BaseLeftNavActivity activity;

    public ActionBarLogoHelper(BaseLeftNavActivity activity) {
        this.activity = activity;
        LinearLayout drawer = (LinearLayout) activity.findViewById(R.id.left_content);
        // When the layout has no R.id.left_content view, the helper is still built but adds no
        // rows.
        if (drawer != null) {
            fill(drawer);
        }
    }

    private void fill(LinearLayout drawer) {
        // Clearing first means a new helper on the same activity replaces the rows instead of
        // adding a second set below them.
        drawer.removeAllViews();
        // 16 dp in pixels for the screen's density; e.g. at density 2.0 this is 32 px, and the
        // header's top padding is twice that, 64 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, activity.getResources().getDisplayMetrics());

        TextView header = new TextView(activity);
        header.setText(activity.getResources().getString(StringIds.app_name));
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        header.setTypeface(null, Typeface.BOLD);
        header.setTextColor(ContextCompat.getColor(activity, R.color.white));
        header.setBackgroundColor(ContextCompat.getColor(activity, R.color.primary));
        header.setPadding(padding, padding * 2, padding, padding);
        drawer.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        final int current = activity.getNavMenuId();
        for (final Object[] entry : ENTRIES) {
            // ENTRIES rows are untyped Object arrays: index 0 must be an Integer view id, 1 an
            // Integer string resource and 2 a Class, or these casts throw ClassCastException.
            final int id = (Integer) entry[0];
            final Class<?> screen = (Class<?>) entry[2];
            TextView item = new TextView(activity);
            item.setId(id);
            item.setText(activity.getResources().getString((Integer) entry[1]));
            item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            item.setTextColor(ContextCompat.getColor(activity, R.color.black));
            item.setGravity(Gravity.CENTER_VERTICAL);
            item.setPadding(padding, padding, padding, padding);
            // A row counts as current by id or by screen class, so a screen whose getNavMenuId
            // matches no entry still has its row marked when its class is listed.
            boolean isCurrent = id == current || screen == activity.getClass();
            if (isCurrent) {
                item.setTypeface(null, Typeface.BOLD);
                item.setBackgroundColor(ContextCompat.getColor(activity, R.color.list_selected_bg));
            }
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(screen);
                }
            });
            drawer.addView(item, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
    }

    private void open(Class<?> screen) {
        // The drawer closes even when the tapped entry is the current screen; getDrawerLayout may
        // return null, so it is checked first.
        if (activity.getDrawerLayout() != null) {
            activity.getDrawerLayout().closeDrawer(Gravity.LEFT);
        }
        // Tapping the current screen's entry only closes the drawer and starts nothing.
        if (screen == activity.getClass()) {
            return;
        }
        Intent intent = new Intent(activity, screen);
        // With FLAG_ACTIVITY_CLEAR_TOP, if the target screen is already in the back stack, the
        // screens above it are finished instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }
}
