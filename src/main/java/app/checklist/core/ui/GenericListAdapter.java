/*
 * Keeps its own list of entries and a set of selected ids, and turns each entry into a row through
 * the view holder chosen by the entry's view type. The adapter passes itself to the item and
 * template holders as their SelectionCallback, so each of them reads and changes the same
 * edit-mode flag and selection set. Every change to entries, mode or selection ends in the change
 * callback; mode changes also rebind every row and run the mode callback first. The handler reads
 * the result back through the typed selection getters, which filter the selected entries by class
 * in list order.
 */
package app.checklist.core.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.checklist.core.R;
import app.checklist.core.settings.AppSettings;
import app.checklist.inspection.ui.BaseItemHolder;
import app.checklist.inspection.ui.InspectionItemViewHolder;
import app.checklist.inspection.ui.InspectionListViewHolder;
import app.checklist.inspection.ui.InspectionViewHolder;
import app.checklist.inspection.ui.SeparatorViewHolder;
import app.shared.core.adapters.ViewTypes;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.TextTemplate;
import com.dravanex.checklist.data.helper.IGenericListItem;
import com.dravanex.checklist.data.helper.StringListSeparator;
import com.dravanex.checklist.helper.ActivityUtils;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.filter.FieldKey;
import com.dravanex.checklist.helper.selection.SelectionCallback;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

/**
 * The adapter of GenericListHandler's lists: one row per entry, made by the view holder of the
 * entry's view type (inspections, inspection objects, checklists, text templates, separators),
 * and the multi-select state. In edit mode (multi-select) every selectable row shows a checkbox
 * and a tap toggles it; a long press on a row turns edit mode on and selects that row.
 * <p>
 * The first callback runs whenever the selection or the mode changes (the handler rebuilds its
 * bottom bar), the second whenever the mode changes (the handler shows or hides the add button).
 */
public class GenericListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements SelectionCallback {

    /** The screen of text templates, opened for a tapped template row. */
    static final String TEXT_TEMPLATE_SCREEN = "com.dravanex.checklist.activities.TextTemplate_Activity";

    /**
     * Handed to InspectionViewHolder.bind for every inspection row.
     */
    private final ChecklistActivity activity;
    /**
     * The adapter's own copy: the constructor and setItems copy the given entries in, so the
     * caller's list can change without touching the rows. Positions index this list, separators
     * included.
     */
    private final ArrayList<IGenericListItem> items = new ArrayList<>();
    /**
     * Duplicate ids are ignored, so setSelected can tell from add/remove whether anything changed;
     * the order of the set is not used, since getSelectedEntries follows list order.
     */
    private final LinkedHashSet<UUID> selectedIds = new LinkedHashSet<>();
    private final Runnable changeCallback;
    private final Runnable editModeCallback;
    /**
     * Passed to every BaseItemHolder on bind.
     */
    private FieldKey sortOrder;
    /**
     * Starts off; isSelectionMode reports this same flag to the holders.
     */
    private boolean editMode = false;

    public GenericListAdapter(ChecklistActivity activity, ArrayList<IGenericListItem> items, Runnable changeCallback,
                              FieldKey sortOrder, Runnable editModeCallback) {
        this.activity = activity;
        // A null list gives an empty adapter.
        if (items != null) {
            this.items.addAll(items);
        }
        this.changeCallback = changeCallback;
        this.sortOrder = sortOrder;
        this.editModeCallback = editModeCallback;
    }

    // ---------------------------------------------------------------- content

    /** Shows these entries (sorted, filtered and with separators) in this order. */
    public void setItems(ArrayList<IGenericListItem> newItems, FieldKey sortOrder) {
        this.sortOrder = sortOrder;
        items.clear();
        items.addAll(newItems);
        // a selection of entries that are no longer shown is dropped
        LinkedHashSet<UUID> shown = new LinkedHashSet<>();
        // Entries without an id are never kept in the selection. Example: selection {A, B}, new
        // entries A and C: only A stays selected.
        for (IGenericListItem item : items) {
            if (item.GetId() != null) {
                shown.add(item.GetId());
            }
        }
        selectedIds.retainAll(shown);
        // A full rebind, since the new entries may differ in order and type at every position.
        notifyDataSetChanged();
        // Runs even when the selection kept its size, so the handler's bar always matches the new
        // list.
        notifyChanged();
    }

    /** The entries shown, separators not counted. */
    public int getCount() {
        // Example: three entries under two separators give getItemCount 5 but getCount 3.
        int count = 0;
        for (IGenericListItem item : items) {
            if (!(item instanceof StringListSeparator)) {
                count++;
            }
        }
        return count;
    }

    public IGenericListItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder switches on this value.
        return items.get(position).GetViewType();
    }

    // ---------------------------------------------------------------- rows

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Any view type not listed falls to the separator row.
        switch (viewType) {
            case ViewTypes.INSPECTION:
                return new InspectionViewHolder(inflater.inflate(R.layout.listitem_pruefung, parent, false));
            case ViewTypes.INSPECTION_ITEM:
                // Holders that get this adapter use it as their SelectionCallback to read and
                // change the selection.
                return new InspectionItemViewHolder(inflater.inflate(R.layout.listitem_regal, parent, false), this);
            case ViewTypes.INSPECTION_LIST:
                return new InspectionListViewHolder(inflater.inflate(R.layout.listitem_pruefliste, parent, false), this);
            case ViewTypes.TEXT_TEMPLATE:
                // Text templates reuse the object row layout; the holder hides the parts it does
                // not use.
                return new TextTemplateViewHolder(inflater.inflate(R.layout.listitem_regal, parent, false), this);
            default:
                return new SeparatorViewHolder(inflater.inflate(R.layout.viewable_separator, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        IGenericListItem item = items.get(position);
        // Both the holder and the entry are checked, so a mismatch binds nothing instead of
        // failing on a cast.
        if (holder instanceof InspectionViewHolder && item instanceof Inspection) {
            bindInspection((InspectionViewHolder) holder, (Inspection) item);
        } else if (holder instanceof BaseItemHolder) {
            ((BaseItemHolder) holder).bind(item.GetObject(), sortOrder);
        } else if (holder instanceof SeparatorViewHolder && item instanceof StringListSeparator) {
            ((StringListSeparator) item).bind((SeparatorViewHolder) holder);
        }
    }

    /**
     * The inspection row opens its inspection when tapped (InspectionViewHolder); this adds the
     * multi-select parts the row itself does not have: the long press and, in edit mode, the
     * checkbox that a tap toggles.
     */
    private void bindInspection(final InspectionViewHolder holder, final Inspection inspection) {
        // The holder binds first and sets its own listeners; the code below then overrides the
        // long press and the tap, so this call must stay first.
        holder.bind(inspection, activity);
        final View row = holder.itemView;
        final CheckBox checkBox = (CheckBox) row.findViewById(R.id.pruefung_checkbox);

        // The long press is only offered when both settings allow it; otherwise it is cleared, so
        // a recycled row does not keep the listener of an earlier bind.
        if (AppSettings.getInstance().isLongClickEnabled() && AppSettings.getInstance().allowsListEditing()) {
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // In edit mode a long press does nothing but is still consumed.
                    if (!editMode) {
                        // An inspection that cannot be selected still turns edit mode on, with
                        // nothing selected.
                        if (inspection.CanBeSelected()) {
                            selectedIds.add(inspection.GetId());
                        }
                        // setEditMode rebinds every row, so this row comes back with its checkbox
                        // shown and checked.
                        setEditMode(true);
                    }
                    // consumed, so lifting the finger does not also open the inspection
                    return true;
                }
            });
        } else {
            row.setOnLongClickListener(null);
        }

        if (editMode && inspection.CanBeSelected()) {
            // the bind above left a no-op listener, so restoring the state selects nothing anew
            boolean checked = isSelected(inspection.GetId());
            checkBox.setChecked(checked);
            checkBox.setVisibility(View.VISIBLE);
            paintSelected(row, checked);
            // Writes through setSelected, which runs the change callback only when the set really
            // changed.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setSelected(inspection.GetId(), isChecked);
                    paintSelected(row, isChecked);
                }
            });
            // A tap on the row toggles the checkbox, which runs the listener above, so a tap and a
            // checkbox press take the same path.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
        } else {
            // Outside edit mode, or for an inspection that cannot be selected, the holder itself
            // handles the tap.
            row.setOnClickListener(holder);
        }
    }

    /**
     * Static so the nested template holder paints its rows the same way: the selection color when
     * selected, white otherwise.
     */
    static void paintSelected(View row, boolean selected) {
        row.setBackgroundColor(ContextCompat.getColor(row.getContext(), selected ? R.color.list_selected_bg : R.color.white));
    }

    /**
     * A text template row: the text as title, language and group below. A tap opens the template,
     * or toggles its checkbox in edit mode.
     */
    static class TextTemplateViewHolder extends BaseItemHolder implements View.OnClickListener, View.OnLongClickListener {

        /**
         * The adapter, holding the mode and the selection.
         */
        private final SelectionCallback selection;
        private final TextView label;
        private final TextView subLabel;
        private final CheckBox checkBox;
        /**
         * Null until the first bind with a TextTemplate; the tap and long press do nothing until
         * then.
         */
        private TextTemplate template;

        TextTemplateViewHolder(View view, SelectionCallback selection) {
            super(view);
            this.selection = selection;
            label = (TextView) view.findViewById(R.id.listitem_label);
            subLabel = (TextView) view.findViewById(R.id.listitem_sublabel);
            checkBox = (CheckBox) view.findViewById(R.id.listitem_checkbox);
            // Hidden once when the row is made; bind later shows the new badge again for
            // highlighted templates.
            for (int id : new int[]{R.id.listitem_neu_badge, R.id.listitem_in_ordnung, R.id.regal_abgeschlossen}) {
                view.findViewById(id).setVisibility(View.GONE);
            }
            ((ImageView) view.findViewById(R.id.listitem_img)).setImageDrawable(ContextCompat.getDrawable(view.getContext(), R.drawable.fa_file_text_o));
            // Set once, not on each bind: they read the template field, which bind replaces, so a
            // recycled row acts on its current template.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void bind(Object object, FieldKey fieldKey) {
            // Any other object leaves the row as it was last bound.
            if (!(object instanceof TextTemplate)) {
                return;
            }
            template = (TextTemplate) object;
            label.setText(template.GetText());
            // The language is upper-cased only when present; a null language is passed to join as
            // null.
            String sub = StringUtils.join(" - ", new String[]{template.GetLanguage() == null ? null : template.GetLanguage().toUpperCase(), template.GetGroup()});
            subLabel.setText(sub);
            // The second line disappears when join gives nothing to show.
            subLabel.setVisibility(StringUtils.isEmpty(sub) ? View.GONE : View.VISIBLE);
            itemView.findViewById(R.id.listitem_neu_badge).setVisibility(template.IsHighlighted() ? View.VISIBLE : View.GONE);

            // Cleared before the state is restored, so setChecked on a recycled row cannot change
            // the selection of this template or of the one bound before.
            checkBox.setOnCheckedChangeListener(null);
            if (selection.isSelectionMode()) {
                boolean checked = selection.isSelected(template.GetId());
                checkBox.setChecked(checked);
                checkBox.setVisibility(View.VISIBLE);
                paintSelected(itemView, checked);
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        selection.setSelected(template.GetId(), isChecked);
                        paintSelected(itemView, isChecked);
                    }
                });
            } else {
                // With the listener already cleared, unchecking here selects or deselects nothing.
                checkBox.setChecked(false);
                checkBox.setVisibility(View.GONE);
                paintSelected(itemView, false);
            }
        }

        @Override
        public void onClick(View v) {
            if (template == null) {
                return;
            }
            if (selection.isSelectionMode()) {
                // Toggling runs the checkbox listener, which updates the selection and the color.
                checkBox.setChecked(!checkBox.isChecked());
                return;
            }
            Bundle bundle = new Bundle();
            // The template writes itself into the bundle, which goes to the template screen as the
            // intent's extras; that screen is named by class name.
            template.EncodeInto(bundle);
            getActivity().startActivity(new Intent().setClassName(getActivity(), TEXT_TEMPLATE_SCREEN).putExtras(bundle));
            ActivityUtils.applyTransition(getActivity());
        }

        @Override
        public boolean onLongClick(View v) {
            // The entry is selected before the mode turns on; setEditMode(true) keeps the
            // selection and rebinds every row, so this row shows as checked. In selection mode the
            // long press is consumed and does nothing.
            if (template != null && !selection.isSelectionMode()) {
                selection.setSelected(template.GetId(), true);
                selection.setSelectionMode(true);
            }
            return true;
        }
    }

    // ---------------------------------------------------------------- edit mode and selection

    public boolean isEditMode() {
        return editMode;
    }

    /** Turns multi-select on or off; off drops the selection. */
    public void setEditMode(boolean editMode) {
        // Turning the mode on keeps what is already selected, which the long press handlers rely
        // on.
        this.editMode = editMode;
        if (!editMode) {
            selectedIds.clear();
        }
        // Every row is rebound so each shows or hides its checkbox.
        notifyDataSetChanged();
        // The mode callback runs before the change callback.
        if (editModeCallback != null) {
            editModeCallback.run();
        }
        notifyChanged();
    }

    @Override
    public boolean isSelectionMode() {
        return editMode;
    }

    @Override
    public void setSelectionMode(boolean selectionMode) {
        setEditMode(selectionMode);
    }

    @Override
    public boolean isSelected(UUID id) {
        // A null id is never selected, so entries without an id never appear in
        // getSelectedEntries.
        return id != null && selectedIds.contains(id);
    }

    @Override
    public void setSelected(UUID id, boolean selected) {
        if (id == null) {
            return;
        }
        // add and remove report whether the set changed; selecting an id twice returns false and
        // notifies nothing. No rebind happens here, since the row painted itself.
        boolean changed = selected ? selectedIds.add(id) : selectedIds.remove(id);
        if (changed) {
            notifyChanged();
        }
    }

    /** Selects every entry that can be selected, or none. */
    public void selectAll(boolean select) {
        // The size before and after decides whether to rebind. Example: all four selectable
        // entries already selected, select all again: the size stays four and nothing is notified.
        int before = selectedIds.size();
        if (select) {
            for (IGenericListItem item : items) {
                if (item.IsSelectable() && item.CanBeSelected() && item.GetId() != null) {
                    selectedIds.add(item.GetId());
                }
            }
        } else {
            selectedIds.clear();
        }
        if (before != selectedIds.size()) {
            notifyDataSetChanged();
            notifyChanged();
        }
    }

    public int getSelectedCount() {
        return selectedIds.size();
    }

    /**
     * The entry is gone (deleted): it leaves the selection and the list.
     */
    public void removeSelection(IGenericListItem item, UUID id) {
        // The given id wins; the entry's own id is the fallback.
        UUID key = id != null ? id : (item != null ? item.GetId() : null);
        selectedIds.remove(key);
        // Only the first row with that id is removed, with notifyItemRemoved for that one position
        // instead of a full rebind.
        for (int i = 0; i < items.size(); i++) {
            UUID shown = items.get(i).GetId();
            if (shown != null && shown.equals(key)) {
                items.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
        notifyChanged();
    }

    /** The selected entries in list order. */
    public List<IGenericListItem> getSelectedEntries() {
        ArrayList<IGenericListItem> result = new ArrayList<>();
        for (IGenericListItem item : items) {
            // Follows list order, not the order in which entries were selected.
            if (isSelected(item.GetId())) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Filters by runtime class, so an entry whose class extends the given type counts too.
     */
    private <T> List<T> selected(Class<T> type) {
        ArrayList<T> result = new ArrayList<>();
        for (IGenericListItem item : getSelectedEntries()) {
            if (type.isInstance(item)) {
                result.add(type.cast(item));
            }
        }
        return result;
    }

    public List<Inspection> getSelectedInspections() {
        return selected(Inspection.class);
    }

    /** Whether inspections (the entries of the inspections list) are selected. */
    public boolean hasSelectedInspectionLists() {
        return !getSelectedInspections().isEmpty();
    }

    public List<InspectionItem> getSelectedItems() {
        return selected(InspectionItem.class);
    }

    public boolean hasSelectedItems() {
        return !getSelectedItems().isEmpty();
    }

    public List<InspectionList> getSelectedLists() {
        return selected(InspectionList.class);
    }

    public boolean hasSelectedLists() {
        return !getSelectedLists().isEmpty();
    }

    public List<TextTemplate> getSelectedTemplates() {
        return selected(TextTemplate.class);
    }

    public boolean hasSelectedTemplates() {
        return !getSelectedTemplates().isEmpty();
    }

    /**
     * A null change callback is allowed and just skipped.
     */
    private void notifyChanged() {
        if (changeCallback != null) {
            changeCallback.run();
        }
    }
}
