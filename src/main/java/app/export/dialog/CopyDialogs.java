/*
 * Builds and shows a two-choice copy dialog for a ChecklistActivity, adapts the empty-copy
 * description to the calling screen, and reports the choice to a CopyListener.
 */
package app.export.dialog;

import app.checklist.core.R;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.resources.StringIds;

import com.dravanex.checklist.activities.InspectionItem_Activity;
import com.dravanex.checklist.activities.InspectionList_Activity;
import com.dravanex.checklist.activities.Inspection_Activity;
import com.dravanex.checklist.activities.Inspections_ListActivity;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.helper.view.ViewEffects;

/**
 * Asks whether to copy with content or as an empty copy. full_layout reports true to
 * CopyListener.onConfirm, and empty_layout reports false.
 */
public class CopyDialogs {

    public static void show(final CopyListener listener, final ChecklistActivity activity) {

        // Builds with the action bar's themed context, so the activity must have a support action
        // bar.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity.getSupportActionBar().getThemedContext());
        builder.setTitle(StringIds.kopieren);
        LinearLayout lila = new LinearLayout(activity);
        lila.setPadding(10, 0, 10, 0);


        View content = activity.getLayoutInflater().inflate(R.layout.dialog_copy, null, false);
        TextView emtpyDescription = (TextView) content.findViewById(R.id.empty_description);

        // Picks the empty-copy wording by activity type; the item and list screens share one
        // string, and any other activity keeps the layout's own text.
        if (activity instanceof Inspections_ListActivity) {
            emtpyDescription.setText(StringIds.copy_empty_beschreibung_pruefung);
        } else if (activity instanceof Inspection_Activity) {
            emtpyDescription.setText(StringIds.copy_empty_beschreibung_pruefobjekt);
        } else if (activity instanceof InspectionItem_Activity) {
            emtpyDescription.setText(StringIds.copy_empty_beschreibung_pruefliste);
        } else if (activity instanceof InspectionList_Activity) {
            emtpyDescription.setText(StringIds.copy_empty_beschreibung_pruefliste);
        }

        lila.addView(content);

        builder.setView(lila);
        // Cancel only closes the dialog; the listener is not called.
        builder.setNegativeButton(android.R.string.cancel, null);
        // The dialog is shown before the click handlers are attached, and each handler dismisses
        // it before reporting the choice.
        final AlertDialog dialog = builder.show();


        ViewEffects.applyEffect(content.findViewById(R.id.full_layout));
        content.findViewById(R.id.full_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onConfirm(true);
            }
        });

        ViewEffects.applyEffect(content.findViewById(R.id.empty_layout));
        content.findViewById(R.id.empty_layout).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onConfirm(false);
            }
        });
    }

}
