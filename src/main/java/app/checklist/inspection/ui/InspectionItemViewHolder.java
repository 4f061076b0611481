/*
 * Binds one inspection item into a list row and turns taps into navigation or selection changes.
 * bind stores the item, builds the label and sub-label from the item and the current activity's
 * database helper, and orders them by the given field key. It then syncs the icons, badge,
 * checkbox and row background with the shared SelectionCallback. Both click handlers read the
 * stored item, so bind must run first. While selection mode is on, a tap only flips the checkbox,
 * and the checkbox listener installed by bind writes that change back to the selection callback.
 */
package app.checklist.inspection.ui;

import app.checklist.core.R;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.resources.StringIds;
import app.checklist.core.settings.AppSettings;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.LabelValue;
import com.dravanex.checklist.helper.DateFormatter;
import com.dravanex.checklist.helper.tasks.DeviceFlags;
import com.dravanex.checklist.helper.InspectionNavigator;
import com.dravanex.checklist.helper.selection.SelectionCallback;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.filter.FieldKey;
import com.dravanex.checklist.helper.view.ViewEffects;
import com.dravanex.checklist.helper.view.ViewEffects.EffectDuration;

import java.util.UUID;

public class InspectionItemViewHolder extends BaseItemHolder implements View.OnClickListener, View.OnLongClickListener {
    private final ImageView image;
    private TextView label;
    private TextView subLabel;
    private ImageView completedIcon;
    private final ImageView newBadge;
    private ImageView reinspectionIcon;
    private CheckBox checkBox;
    /**
     * Holds selection mode and the selected ids; this row only reads and writes it by item id.
     */
    private SelectionCallback selectionManager;
    private View rowView;
    /**
     * Set by bind and read by both click handlers and the checkbox listener; it stays null until
     * the first bind with an InspectionItem and keeps the previous item when bind returns early.
     */
    private InspectionItem item;

    public InspectionItemViewHolder(final View v, SelectionCallback selectionManager) {
        super(v);
        v.setOnClickListener(this);
        // Long press is wired only when the setting enables it; otherwise this row can never start
        // selection mode.
        if (AppSettings.getInstance().isLongClickEnabled())
            v.setOnLongClickListener(this);
        this.selectionManager = selectionManager;
        label = v.findViewById(R.id.listitem_label);
        subLabel = v.findViewById(R.id.listitem_sublabel);
        completedIcon = v.findViewById(R.id.regal_abgeschlossen);
        newBadge = v.findViewById(R.id.listitem_neu_badge);
        reinspectionIcon = v.findViewById(R.id.listitem_in_ordnung);
        image = v.findViewById(R.id.listitem_img);
        checkBox = v.findViewById(R.id.listitem_checkbox);
        rowView = v;
    }

    @Override
    public void onClick(View arg0) {
        try {
            // In selection mode a tap toggles the checkbox instead of opening the item, and the
            // change reaches the selection callback through the listener set in bind.
            if (selectionManager.isSelectionMode()) {
                checkBox.setChecked(!checkBox.isChecked());
            } else {
                if (item != null)
                    InspectionNavigator.openInspectionItem(getActivity(), item, false);
                else {
                    getLogger().warn("onClick", "InspectionItem is NULL");
                    Toast.makeText(arg0.getContext(), arg0.getContext().getResources().getString(StringIds.android_meldet) + " " + arg0.getContext().getResources().getString(StringIds.error), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception localException) {
            getLogger().error("Clicked but Exception: " + localException.toString());
        }
    }


    @Override
    public boolean onLongClick(View arg0) {
        try {
            // A long press acts only while selection mode is off: it pre-selects the item if the
            // item allows selection, then turns the mode on so later taps toggle checkboxes.
            if (!selectionManager.isSelectionMode()) {
                if (item.CanBeSelected())
                    selectionManager.setSelected(item.GetId(), true);
                selectionManager.setSelectionMode(true);
            }
        } catch (Exception localException) {
            getLogger().error("LongClicked but Exception: " + localException.toString());
        }
        // Returning true consumes the long press, so the framework does not deliver onClick
        // when the finger lifts.
        return true;
    }

    @Override
    public void bind(Object data, FieldKey uiField) {
        // While updates are suspended the row keeps whatever it showed before, including the
        // previously stored item.
        if (DeviceFlags.isUpdateSuspended()) return;
        if (data != null && data instanceof InspectionItem) {
            item = (InspectionItem) data;
            label.setText("");
            subLabel.setText("");
            // Key fields are the first label value; the sub-label starts from all remaining label
            // values, with null treated as empty.
            String keyfields = item.GetFirstLabelValueValue(ChecklistActivity.getCurrentActivity().getDatabaseHelper());
            String sublabeltext = item.GetAllExceptFirstLabelValueValues(ChecklistActivity.getCurrentActivity().getDatabaseHelper());
            if (sublabeltext == null) sublabeltext = "";
            // Default label is title, code and key fields. The cases for field ids 58, 5, 57 and
            // 20 overwrite it with another order or fewer parts, and field id 8 keeps it but
            // replaces the sub-label with the report date when one exists.
            label.setText(StringUtils.join(" - ", new String[]{item.GetTitle(), item.GetCode(), keyfields}));
            // the field key decides the order of the label parts
            switch (uiField.getId()) {
                case 58: {
                    label.setText(StringUtils.join(" - ", new String[]{item.GetCode(), item.GetTitle()}));
                    break;
                }
                case 5: {
                    label.setText(StringUtils.join(" - ", new String[]{item.GetTitle(), item.GetCode()}));
                    break;
                }
                case 57: {
                    label.setText(StringUtils.join(" - ", new String[]{item.GetCode(), item.GetTitle(), keyfields}));
                    break;
                }
                case 20: {
                    label.setText(StringUtils.join(" - ", new String[]{keyfields, item.GetCode(), item.GetTitle()}));
                    break;
                }
                case 8: {
                    if (item.GetReportDate() != null) {
                        sublabeltext = DateFormatter.format(item.GetReportDate());
                    }
                    break;
                }
                default: {
                    // Each non-empty field value is appended with a trailing " / ". Starting from
                    // an empty sub-label, values x and y give "x / y / ", which the trim below
                    // turns into "x / y".
                    for (UUID id : item.GetStaticAndExtraFields()) {
                        LabelValue l = ChecklistActivity.getCurrentActivity().getDatabaseHelper().getLabelValue(id);
                        if (!StringUtils.isEmpty(l.GetValue())) sublabeltext += l.GetValue() + " / ";
                    }
                }
            }
            // Reset on every bind because a recycled row may still carry the gray placeholder
            // color.
            label.setTextColor(rowView.getResources().getColor(R.color.black));

            // An empty label falls back to a placeholder string in gray, so the row is never
            // blank.
            if (StringUtils.isEmpty(label.getText().toString())) {
                label.setText(rowView.getResources().getString(StringIds.regal));
                label.setTextColor(rowView.getResources().getColor(R.color.gray2));
            }

            if (sublabeltext.endsWith(" / "))
                sublabeltext = sublabeltext.substring(0, sublabeltext.length() - 3);
            if (sublabeltext.equals("")) {
                subLabel.setVisibility(View.GONE);
            } else {
                subLabel.setText(sublabeltext);
                subLabel.setVisibility(View.VISIBLE);
            }
            if (item.IsCompleted()) {
                completedIcon.setVisibility(View.VISIBLE);
            } else {
                completedIcon.setVisibility(View.GONE);
            }
            // Hidden first so a recycled row never keeps this icon from an earlier item.
            reinspectionIcon.setVisibility(View.GONE);
            if (item.IsReinspectionNecessary())
                reinspectionIcon.setVisibility(View.VISIBLE);

            // The listener is replaced before setChecked because setChecked fires the
            // checked-change listener when the state changes. With the old listener still
            // attached, a recycled row would change the selection of the item it showed before.
            // Here the new listener only writes the restored state back.
            if (selectionManager.isSelectionMode() && item.CanBeSelected()) {
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        selectionManager.setSelected(item.GetId(), isChecked);
                        if (isChecked) {
                            rowView.setBackgroundColor(rowView.getContext().getResources().getColor(R.color.list_selected_bg));
                        } else {
                            rowView.setBackgroundColor(rowView.getContext().getResources().getColor(R.color.white));
                        }
                    }
                });
                checkBox.setVisibility(View.VISIBLE);
                boolean checked = selectionManager.isSelected(item.GetId());
                checkBox.setChecked(checked);
                if (checked) {
                    rowView.setBackgroundColor(rowView.getContext().getResources().getColor(R.color.list_selected_bg));
                } else {
                    rowView.setBackgroundColor(rowView.getContext().getResources().getColor(R.color.white));
                }
            } else {
                // Rows that are not selectable get a no-op listener before being unchecked, so
                // clearing the box cannot deselect any item.
                rowView.setBackgroundColor(rowView.getContext().getResources().getColor(R.color.white));
                checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    }
                });
                checkBox.setVisibility(View.GONE);
                checkBox.setChecked(false);
            }

            if (item.IsHighlighted()) {
                newBadge.setVisibility(View.VISIBLE);
            } else {
                newBadge.setVisibility(View.GONE);
            }

            // The settings background drawable is the default. A named icon replaces it only when
            // getIdentifier finds a drawable (a non-zero id), and an exception during the lookup
            // shows the fixed fallback drawable instead.
            image.setImageDrawable(AppSettings.getInstance().getBackgroundDrawable(rowView.getContext()));
            if (!StringUtils.isEmpty(item.GetIcon())) {
                try {
                    int resID = rowView.getResources().getIdentifier(item.GetIcon(), "drawable", rowView.getContext().getPackageName());
                    if (resID != 0) image.setImageResource(resID);
                } catch (Exception e) {
                    image.setImageDrawable(ContextCompat.getDrawable(rowView.getContext(), R.drawable.ic_cell_mangel));
                }
            }
            ViewEffects.applyEffect(rowView, EffectDuration.FIFTY);
        }
    }

}
