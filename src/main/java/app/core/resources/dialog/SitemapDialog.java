package app.core.resources.dialog;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.helper.ActionBarLogoHelper;

/**
 * The sitemap of the toolbar's sitemap item: the app's main screens (those of the left drawer) in
 * a list; a tap opens the chosen one, above the screens of an inspection (CLEAR_TOP). The screens
 * of one inspection are reached from the inspections list and the tree of the right drawer.
 */
public class SitemapDialog {

    /** Shows the sitemap and returns it, so that the caller can dismiss it. */
    public static AlertDialog show(int titleRes, final ChecklistActivity activity) {
        final Object[][] entries = ActionBarLogoHelper.ENTRIES;
        String[] names = new String[entries.length];
        for (int i = 0; i < entries.length; i++) {
            names[i] = activity.getResources().getString((Integer) entries[i][1]);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(titleRes);
        builder.setItems(names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                Class<?> screen = (Class<?>) entries[which][2];
                if (screen != activity.getClass()) {
                    Intent intent = new Intent(activity, screen);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    activity.startActivity(intent);
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.show();
    }
}
