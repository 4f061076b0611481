/*
 * Adds a popup menu and field deletion to an editable label/value row. bindViewHolder builds an
 * InspectionMenuHelper for the bound views and hangs it on the more button. The popup's delete
 * entry goes to confirmDelete, which checks isDeletable, asks for confirmation and then calls
 * delete. Only after delete has committed does the row leave the adapter and the onDelete callback
 * run.
 */
package app.checklist.main.rows;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.checklist.inspection.ui.InspectionMenuHelper;
import app.items.LabelValueItem;
import app.resources.StringIds;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.LabelValue;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.helper.Logger;

/**
 * A field of a checklist: its label and value edited in place (saved at each change), and the
 * more button of the field popup: delete the field (only extra fields and fields marked
 * deletable), edit its label, insert a text template or a scanned code into the value.
 */
public class LabelValueRow extends LabelValueItem {

    /**
     * Optional; when null, a deletion removes the row and does nothing more.
     */
    private Runnable onDelete;

    /**
     * Builds a row with no delete callback.
     */
    public LabelValueRow(ISettable owner, LabelValue labelValue, Runnable onChange) {
        this(owner, labelValue, onChange, null);
    }

    /**
     * @param onDelete runs after the field was deleted and its row removed, may be null
     */
    public LabelValueRow(ISettable owner, LabelValue labelValue, Runnable onChange, Runnable onDelete) {
        super(owner, labelValue, onChange);
        this.onDelete = onDelete;
    }

    /**
     * Returns this so the call can be chained after the constructor.
     */
    public LabelValueRow setOnChange(Runnable onChange) {
        setAction(onChange);
        return this;
    }

    @Override
    public int getLayoutId() {
        return R.layout.viewable_labelvalue_more;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, final ExpansionTracker adapter) {
        // The superclass binds the label and the value. The lookups below rely on the layout from
        // getLayoutId, the variant that has a more button.
        super.bindViewHolder(holder, adapter);
        final ChecklistActivity activity = adapter.getActivity();
        final EditText labelEdit = (EditText) holder.itemView.findViewById(R.id.label);
        final EditText valueEdit = (EditText) holder.itemView.findViewById(R.id.value);
        // Built fresh on each bind because it captures this holder's EditTexts, so a recycled
        // holder never inserts into another field's views.
        final InspectionMenuHelper menu = new InspectionMenuHelper() {
            @Override
            public ChecklistActivity getActivity() {
                return activity;
            }

            @Override
            public Class getItemType() {
                return LabelValue.class;
            }

            // The value EditText receives inserted text, and the label EditText is handed over as
            // the description view.
            @Override
            public EditText getEditText() {
                return valueEdit;
            }

            @Override
            public TextView getDescriptionView() {
                return labelEdit;
            }

            @Override
            public boolean isSection() {
                return false;
            }

            @Override
            public boolean canInsertTemplate() {
                return true;
            }

            @Override
            public boolean canEditFieldLabel() {
                return true;
            }

            // Only template insertion and label editing are enabled for a field. Item, description
            // and section editing are switched off, which is why editSections and editItems do
            // nothing.
            @Override
            public boolean canEditItems() {
                return false;
            }

            @Override
            public boolean canEditDescription() {
                return false;
            }

            @Override
            public boolean canEditSections() {
                return false;
            }

            @Override
            public void editSections() {
            }

            @Override
            public void editItems() {
            }

            // Deletion always goes through the confirmation in confirmDelete, never straight to
            // delete.
            @Override
            public void deleteField() {
                confirmDelete(adapter);
            }

            @Override
            public boolean hasSelectionLists() {
                return false;
            }
        };
        View more = holder.itemView.findViewById(R.id.more);
        // The tag makes the helper reachable from the button, the same way FieldRow's click
        // handler reads it.
        more.setTag(menu);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.showPopup(v);
            }
        });
    }

    /** Whether the field may be deleted: extra fields always, static fields when marked so. */
    public boolean isDeletable() {
        LabelValue lv = getLabelValue();
        ISettable owner = getOwner();
        // A row without a field has nothing to delete.
        if (lv == null) {
            return false;
        }
        // Membership in the owner's extra fields is checked first, so an extra field is deletable
        // even when its own IsDeletable flag is false.
        if (owner instanceof InspectionList && ((InspectionList) owner).GetExtraFields().contains(lv.GetId())) {
            return true;
        }
        if (owner instanceof InspectionItem && ((InspectionItem) owner).GetExtraFields().contains(lv.GetId())) {
            return true;
        }
        return lv.IsDeletable();
    }

    private void confirmDelete(final ExpansionTracker adapter) {
        final ChecklistActivity activity = adapter.getActivity();
        // A field that may not be deleted only gets an explanatory dialog with OK, and nothing is
        // changed.
        if (!isDeletable()) {
            new AlertDialog.Builder(activity)
                    .setTitle(StringIds.feld_loeschen)
                    .setMessage(R.string.feld_nicht_loeschbar)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(StringIds.feld_loeschen)
                .setMessage(R.string.feld_loeschen_frage)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // The row is removed and onDelete runs only after a successful commit.
                        // After a failure the row stays as it was.
                        if (delete(activity)) {
                            adapter.removeRow(LabelValueRow.this);
                            if (onDelete != null) {
                                onDelete.run();
                            }
                        }
                    }
                })
                .show();
    }

    /**
     * Deletes the field: unlinks it from its owner and removes the stored value, in one
     * transaction.
     */
    public boolean delete(ChecklistActivity activity) {
        LabelValue lv = getLabelValue();
        ISettable owner = getOwner();
        try {
            // setAutoCommit(false) must come before the first write, so that a failure anywhere
            // below can be undone as a whole by rollbackAll.
            activity.getDatabaseHelper().setAutoCommit(false);
            if (owner instanceof InspectionList) {
                InspectionList list = (InspectionList) owner;
                // Each Delete call reports whether the owner's list changed, so only a changed
                // column is saved. A field found in both lists has both columns written.
                if (list.DeleteExtraField(lv.GetId())) {
                    activity.getDatabaseHelper().saveColumn(list, "extrafields");
                }
                if (list.DeleteStaticField(lv.GetId())) {
                    activity.getDatabaseHelper().saveColumn(list, "staticfields");
                }
            } else if (owner instanceof InspectionItem) {
                InspectionItem item = (InspectionItem) owner;
                if (item.DeleteExtraField(lv.GetId())) {
                    activity.getDatabaseHelper().saveColumn(item, "extrafields");
                }
                if (item.DeleteStaticField(lv.GetId())) {
                    activity.getDatabaseHelper().saveColumn(item, "staticfields");
                }
            }
            // The stored field is deleted for any owner, even one that is neither an
            // InspectionList nor an InspectionItem.
            activity.getDatabaseHelper().deleteLabelValue(lv);
            if (owner != null) {
                // When there is an owner, it is saved as a whole after its field columns.
                activity.getDatabaseHelper().saveSettable(owner, true);
            }
            activity.getDatabaseHelper().commitAll();
            return true;
        } catch (Exception e) {
            // The failing field is logged together with the error before the rollback.
            new Logger(LabelValueRow.class).error("LabelValueRow delete", e, lv);
            activity.getDatabaseHelper().rollbackAll();
            return false;
        }
    }
}
