/*
 * Binds a section header whose title and description are edited in place, with each change saved
 * to its column at once. It also wires the header's more button to a popup helper whose answers
 * come from this row. Edit rights are worked out on each call from the owning checklist:
 * isListEditable decides for the whole list, and title, description, deletion and point ordering
 * add the section's own flags on top. Text changes go through saveColumn, which writes the value
 * and restores the old one when the save fails. Deletion runs in one database transaction and
 * removes the points' files only after the commit.
 */
package app.checklist.main.rows;

import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.checklist.inspection.ui.InspectionMenuHelper;
import app.checklist.main.dialog.OrderDialogs;
import app.items.Assignee;
import app.resources.StringIds;

import com.dravanex.checklist.activities.InspectionList_Activity;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.InspectionSection;
import com.dravanex.checklist.helper.Logger;

import java.util.UUID;

/**
 * The header of a checklist section: its title (the given column) and description, edited in
 * place and saved at each change, and the section popup of its more button: delete the section
 * with its points, order the sections, order the section's points, edit the description, insert
 * a text template or a scanned code into the title. What may be changed follows the checklist:
 * built-in templates and locked instances keep their sections.
 */
public class SectionRow implements Assignee {

    /**
     * The section shown; each rights check fetches its checklist through it, so the rights follow
     * the list's current state.
     */
    private final InspectionSection section;
    private final String column;
    private final Runnable refreshSection;

    /**
     * @param refreshSection reloads the section's point rows (after its points were reordered)
     */
    public SectionRow(InspectionSection section, String column, Runnable refreshSection) {
        this.section = section;
        this.column = column;
        this.refreshSection = refreshSection;
    }

    public InspectionSection getSection() {
        return section;
    }

    @Override
    public UUID getKey() {
        return section.GetId();
    }

    /** Sections may be added, removed and ordered: user templates and unlocked checklists. */
    public static boolean isListEditable(InspectionList list) {
        // For a template only user templates qualify, e.g. a built-in template gives false
        // whatever its lock flag says.
        if (list.IsTemplate()) {
            return list.IsUserTemplate();
        }
        // For an instance the lock flag alone decides.
        return !list.InstancesAreLocked();
    }

    /** Points of the section may be added and ordered (the section's own flag wins when set). */
    public boolean arePointsEditable() {
        InspectionList list = section.GetInspectionList();
        if (list.IsTemplate() && !list.IsUserTemplate()) {
            return false;
        }
        // A locked instance still allows point editing when the section enables it; a null flag
        // counts as disabled.
        if (!list.IsTemplate() && list.InstancesAreLocked()) {
            return Boolean.TRUE.equals(section.IsInspectionPointEditingEnabled());
        }
        // Reached for user templates and for unlocked instances.
        return true;
    }

    public boolean isTitleEditable() {
        // Both the list and the section must allow it; the description field follows the same rule
        // below.
        return isListEditable(section.GetInspectionList()) && section.IsTitleEditable();
    }

    public boolean isDeletable() {
        return isListEditable(section.GetInspectionList()) && section.IsDeletable();
    }

    @Override
    public int getLayoutId() {
        return R.layout.viewable_section;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View itemView) {
        return new RecyclerView.ViewHolder(itemView) {
        };
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, final ExpansionTracker adapter) {
        final ChecklistActivity activity = adapter.getActivity();
        final EditText titleEdit = (EditText) holder.itemView.findViewById(R.id.value);
        final EditText descriptionEdit = (EditText) holder.itemView.findViewById(R.id.description);
        // Both fields are bound before they are enabled, so a recycled view does not keep the
        // previous section's text or watcher.
        bindColumn(titleEdit, column, activity);
        bindColumn(descriptionEdit, "description", activity);
        titleEdit.setEnabled(isTitleEditable());
        descriptionEdit.setEnabled(isTitleEditable());
        Object description = section.Get("description");
        // A read-only section with no description hides the field instead of showing a disabled
        // blank.
        descriptionEdit.setVisibility(isTitleEditable() || (description != null && !description.toString().isEmpty())
                ? View.VISIBLE : View.GONE);

        // The helper is built on each bind and its answers call this row's checks when asked, so a
        // popup opened later reflects changes made since the bind.
        final InspectionMenuHelper menu = new InspectionMenuHelper() {
            @Override
            public ChecklistActivity getActivity() {
                return activity;
            }

            @Override
            public Class getItemType() {
                return InspectionSection.class;
            }

            @Override
            public EditText getEditText() {
                return titleEdit;
            }

            @Override
            public TextView getDescriptionView() {
                return descriptionEdit;
            }

            @Override
            public boolean isSection() {
                // The helper's section flag is tied to whether this section may be deleted.
                return isDeletable();
            }

            @Override
            public boolean canInsertTemplate() {
                return isTitleEditable();
            }

            @Override
            public boolean canEditFieldLabel() {
                return false;
            }

            @Override
            public boolean canEditItems() {
                // Ordering needs at least two points; with one point the option is withheld.
                return arePointsEditable() && section.GetInspectionPoints().size() > 1;
            }

            @Override
            public boolean canEditDescription() {
                return isTitleEditable();
            }

            @Override
            public boolean canEditSections() {
                // Section ordering is offered only on the checklist screen, which owns
                // reorderSections, and only when the list has two or more sections.
                return isListEditable(section.GetInspectionList()) && activity instanceof InspectionList_Activity
                        && section.GetInspectionList().GetInspectionSections().size() > 1;
            }

            @Override
            public void editSections() {
                if (activity instanceof InspectionList_Activity) {
                    ((InspectionList_Activity) activity).reorderSections();
                }
            }

            @Override
            public void editItems() {
                // The section is reloaded first so the order dialog works on its current points;
                // refreshSection then reloads the point rows.
                activity.getDatabaseHelper().refreshInspectionSection(section);
                OrderDialogs.show(section, section.GetOrdables(), activity, refreshSection);
            }

            @Override
            public void deleteField() {
                confirmDelete(activity);
            }

            @Override
            public boolean hasSelectionLists() {
                return false;
            }
        };
        View more = holder.itemView.findViewById(R.id.more);
        more.setTag(menu);
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.showPopup(v);
            }
        });
    }

    /** Shows the stored text and saves each user change to the column. */
    private void bindColumn(final EditText edit, final String col, final ChecklistActivity activity) {
        // Views are recycled, so the watcher from an earlier bind, kept in the view's tag, is
        // removed first; otherwise typing would also save into the section that view showed
        // before.
        Object old = edit.getTag(R.id.tag_item_action);
        if (old instanceof TextWatcher) {
            edit.removeTextChangedListener((TextWatcher) old);
        }
        Object value = section.Get(col);
        // The text is set before the new watcher is added, so filling the field does not trigger a
        // save.
        edit.setText(value == null ? "" : value.toString());
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A failed save is reported only by a toast.
                if (!saveColumn(col, s.toString(), activity)) {
                    Toast.makeText(activity, StringIds.failed_setting_string_column, Toast.LENGTH_SHORT).show();
                }
            }
        };
        edit.addTextChangedListener(watcher);
        edit.setTag(R.id.tag_item_action, watcher);
    }

    /** Saves a text column of the section; the old text comes back when the save fails. */
    public boolean saveColumn(String col, String text, ChecklistActivity activity) {
        Object before = section.Get(col);
        section.Set(col, text);
        try {
            if (activity.getDatabaseHelper().saveColumn(section, col)) {
                return true;
            }
        } catch (Exception e) {
            // The exception is logged and then treated as a failed save.
            new Logger(SectionRow.class).error("SectionRow save " + col, e, section);
        }
        // Putting the old value back keeps the in-memory section equal to the stored row.
        section.Set(col, before);
        return false;
    }

    private void confirmDelete(final ChecklistActivity activity) {
        new AlertDialog.Builder(activity)
                .setTitle(StringIds.sektion_loeschen)
                .setMessage(R.string.sektion_loeschen_frage)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The screen is refreshed only after a successful delete and only on the
                        // checklist screen, which owns refreshAdapter.
                        if (delete(activity) && activity instanceof InspectionList_Activity) {
                            ((InspectionList_Activity) activity).refreshAdapter();
                        }
                    }
                })
                .show();
    }

    /**
     * Deletes the section with its points (and their files), then updates the checklist's
     * cached danger count and earliest deadline, in one transaction.
     */
    public boolean delete(ChecklistActivity activity) {
        InspectionList list = section.GetInspectionList();
        try {
            // Auto-commit is turned off so that the delete and the list updates below commit or
            // roll back together.
            activity.getDatabaseHelper().setAutoCommit(false);
            // The returned files are the points' stored files, kept on disk until the commit has
            // gone through.
            java.util.ArrayList<java.io.File> files = activity.getDatabaseHelper().deleteInspectionSection(section, true, null);
            // The list is reloaded without the deleted section so its cached fields can be worked
            // out again.
            activity.getDatabaseHelper().refreshInspectionList(list, false);
            // The three cached columns are saved only when the refetch reports true.
            if (list.RefetchAllCachingFieldsTogether()) {
                activity.getDatabaseHelper().saveColumn(list, "earliest_deadline");
                activity.getDatabaseHelper().saveColumn(list, "count_dangerous_assessments");
                activity.getDatabaseHelper().saveColumn(list, "most_dangerous_assessment");
            }
            activity.getDatabaseHelper().saveSettable(list, true);
            activity.getDatabaseHelper().commitAll();
            // The points' photos go only once their rows are gone for good.
            for (java.io.File file : files) {
                file.delete();
            }
            return true;
        } catch (Exception e) {
            new Logger(SectionRow.class).error("SectionRow delete", e, section);
            // On any failure all changes are rolled back and no file is removed, since the file
            // loop runs only after the commit.
            activity.getDatabaseHelper().rollbackAll();
            return false;
        }
    }
}
