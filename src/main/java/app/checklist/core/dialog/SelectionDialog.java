package app.checklist.core.dialog;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.checklist.core.R;
import app.checklist.core.adapter.ItemAdapter;
import app.export.dialog.SelectableItem;
import app.export.dialog.SelectionListener;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.helper.TemplateListLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A dialog to pick one entry. A tap hands the entry to the listener; the dialog stays open until
 * the listener (or the user) closes it, so a listener can ignore entries it cannot use.
 */
public class SelectionDialog {

    private AlertDialog dialog;

    /**
     * Shows the entries (for example the objects a search found).
     *
     * @param currentFirst when true, the objects of the given inspection come first
     * @param inspectionId the inspection on screen, or null
     */
    public void show(List<? extends SelectableItem> items, boolean currentFirst, UUID inspectionId,
                     final SelectionListener listener, ChecklistActivity activity) {
        final ArrayList<SelectableItem> rows = new ArrayList<>();
        if (currentFirst && inspectionId != null) {
            ArrayList<SelectableItem> others = new ArrayList<>();
            for (SelectableItem item : items) {
                if (item instanceof InspectionItem && inspectionId.equals(((InspectionItem) item).GetParentId())) {
                    rows.add(item);
                } else {
                    others.add(item);
                }
            }
            rows.addAll(others);
        } else {
            rows.addAll(items);
        }

        final ItemAdapter adapter = new ItemAdapter(rows, false);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onSelected(adapter.getItem(position));
            }
        });
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.pruefobjekt_suchen)
                .setView(list)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Shows the checklist templates to pick one, loaded by TemplateListLoader (showUserTemplates
     * is passed on to it and chooses which templates), over the given screen.
     */
    public SelectionDialog show(int titleRes, Boolean showUserTemplates, SelectionListener listener, ChecklistActivity activity) {
        View content = View.inflate(activity, R.layout.dialog_template_selection, null);
        RecyclerView recycler = (RecyclerView) content.findViewById(R.id.selection_recycler);
        TextView loading = (TextView) content.findViewById(R.id.selection_loading);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setView(content)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
        new TemplateListLoader(activity, showUserTemplates, recycler, listener, loading);
        return this;
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
