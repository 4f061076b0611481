package app.checklist.core.adapter;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import app.checklist.core.R;
import app.export.dialog.SelectableItem;

import com.dravanex.checklist.data.dialoglistelements.AssessmentListSeparator;
import com.dravanex.checklist.data.dialoglistelements.InspectionImportInfo;
import com.dravanex.checklist.data.dialoglistelements.InspectionItemSeparator;
import com.dravanex.checklist.data.dialoglistelements.TextSeparator;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;
import java.util.UUID;

/**
 * The rows of a ListDialog. In multi-select mode every row that can be chosen has a checkbox and
 * a tap toggles it; separators are headers, and disabled entries are shown greyed and cannot be
 * chosen. In single-select mode the rows are plain and ListDialog reacts to the tap.
 * The selection is kept by position, because some entries make a new id on every GetId call.
 */
public class ItemAdapter extends BaseAdapter {

    private final List<SelectableItem> items;
    private final boolean multiSelect;
    private final TreeSet<Integer> selected = new TreeSet<>();

    public ItemAdapter(List<SelectableItem> items, boolean multiSelect) {
        this.items = items == null ? new ArrayList<SelectableItem>() : items;
        this.multiSelect = multiSelect;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SelectableItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /** Separators head a group of rows and are never chosen. */
    public static boolean isSeparator(SelectableItem item) {
        return item instanceof AssessmentListSeparator || item instanceof TextSeparator
                || item instanceof InspectionItemSeparator;
    }

    /** Whether the row at this position can be chosen. */
    public boolean isSelectable(int position) {
        SelectableItem item = getItem(position);
        if (item == null || isSeparator(item)) {
            return false;
        }
        return !(item instanceof InspectionImportInfo && ((InspectionImportInfo) item).IsDisabledInSelectionList());
    }

    @Override
    public boolean isEnabled(int position) {
        return isSelectable(position);
    }

    public void setSelected(int position, boolean isSelected) {
        if (isSelected && isSelectable(position)) {
            selected.add(position);
        } else {
            selected.remove(position);
        }
        notifyDataSetChanged();
    }

    public boolean isSelected(int position) {
        return selected.contains(position);
    }

    /** Selects every row that can be chosen, or clears the selection. */
    public void setAllSelected(boolean allSelected) {
        selected.clear();
        if (allSelected) {
            for (int i = 0; i < items.size(); i++) {
                if (isSelectable(i)) {
                    selected.add(i);
                }
            }
        }
        notifyDataSetChanged();
    }

    /** The ids of the chosen entries, in list order. */
    public ArrayList<UUID> getSelectedIds() {
        ArrayList<UUID> ids = new ArrayList<>();
        for (Integer position : selected) {
            UUID id = items.get(position).GetId();
            if (id != null) {
                ids.add(id);
            }
        }
        return ids;
    }

    /** The chosen entries, in list order. */
    public ArrayList<SelectableItem> getSelectedItems() {
        ArrayList<SelectableItem> out = new ArrayList<>();
        for (Integer position : selected) {
            out.add(items.get(position));
        }
        return out;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_selectable, parent, false);
        }
        SelectableItem item = getItem(position);
        TextView title = (TextView) row.findViewById(R.id.item_title);
        TextView subtitle = (TextView) row.findViewById(R.id.item_subtitle);
        CheckBox checkBox = (CheckBox) row.findViewById(R.id.item_checkbox);

        boolean separator = isSeparator(item);
        title.setText(item == null ? "" : item.GetTitle(parent.getContext()));
        title.setTypeface(null, separator ? Typeface.BOLD : Typeface.NORMAL);
        String sub = item == null ? null : item.GetSubtitle(parent.getContext());
        subtitle.setText(sub);
        subtitle.setVisibility(TextUtils.isEmpty(sub) ? View.GONE : View.VISIBLE);

        boolean selectable = isSelectable(position);
        row.setAlpha(selectable || separator ? 1f : 0.4f);
        checkBox.setVisibility(multiSelect && !separator ? View.VISIBLE : View.GONE);
        checkBox.setEnabled(selectable);
        checkBox.setChecked(isSelected(position));

        if (multiSelect) {
            row.setOnClickListener(selectable ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelected(position, !isSelected(position));
                }
            } : null);
            row.setClickable(selectable);
        } else {
            // Single-select: the ListView's item click (ListDialog) takes the tap.
            row.setOnClickListener(null);
            row.setClickable(false);
        }
        return row;
    }
}
