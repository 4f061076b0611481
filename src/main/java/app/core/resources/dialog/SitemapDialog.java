package app.core.resources.dialog;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import app.resources.StringIds;

import com.dravanex.checklist.activities.ExportActivity;
import com.dravanex.checklist.activities.HelpActivity;
import com.dravanex.checklist.activities.ImprintActivity;
import com.dravanex.checklist.activities.Inspections_ListActivity;
import com.dravanex.checklist.activities.base.ChecklistActivity;

/**
 * The sitemap of the toolbar's sitemap item: the app's main screens (those of the left drawer) in
 * a list; a tap opens the chosen one, above the screens of an inspection (CLEAR_TOP). The screens
 * of one inspection are reached from the inspections list and the tree of the right drawer.
 */
public class SitemapDialog {

    private static final int[] TITLES = {
            StringIds.menu_pruefungen_liste, StringIds.menu_data_export,
            StringIds.menu_einfuehrung_hilfe, StringIds.menu_verwaltung_impressum};

    private static final Class<?>[] SCREENS = {
            Inspections_ListActivity.class, ExportActivity.class, HelpActivity.class, ImprintActivity.class};

    /** Shows the sitemap and returns it, so that the caller can dismiss it. */
    public static AlertDialog show(int titleRes, final ChecklistActivity activity) {
        String[] names = new String[TITLES.length];
        for (int i = 0; i < TITLES.length; i++) {
            names[i] = activity.getResources().getString(TITLES[i]);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleRes);
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (SCREENS[which] != activity.getClass()) {
                    Intent intent = new Intent(activity, SCREENS[which]);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.show();
    }
}
