/*
 * A grid dialog fragment whose picks all go through select. select finds the target with getItem,
 * writes the drawable name into the column and saves it, puts the old value back if saving fails,
 * then notifies the host and dismisses. newInstance keeps the target in the item field. After the
 * fragment is recreated that field is empty, so getItem reloads the row from the database using
 * the id and kind kept in the arguments. IconAdapter draws the entries of ICONS, so a grid
 * position is also an ICONS index.
 */
package app.export.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import app.checklist.core.R;
import app.checklist.main.dialog.DataListener;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.helper.Logger;
import app.checklist.core.ui.PresenterHost;

import java.util.UUID;

/**
 * Lets the user give an object or a checklist one of the app's icons (or none). The choice is
 * stored at once in the "icon_res_name" column (the drawable's name, which the rows and the tree
 * resolve with getIdentifier), then the screen is told: a checklist screen through DataListener,
 * the object screen through PresenterHost.refreshInfoTab.
 */
public class IconPickerDialog extends DialogFragment {

    /**
     * Both the value written into the object and the column handed to saveColumn, so changing it
     * moves where the icon is stored.
     */
    public static final String COLUMN = "icon_res_name";

    /** The drawables offered, by name. */
    public static final String[] ICONS = {
            "fa_industry", "fa_cog_small", "fa_file_text_o", "ic_cell_mangel", "ic_menu_mangel",
            "ic_menu_pruefungen", "ic_status_completed", "ic_status_deadline", "ic_status_reinspection"
    };

    /**
     * The kind is "item" for an InspectionItem and "list" for anything else; getItem reads it back
     * to choose which lookup to use.
     */
    private static final String ARG_ID = "icon_owner_id";
    private static final String ARG_KIND = "icon_owner_kind";

    /**
     * Set directly by newInstance and not kept across recreation, so getItem falls back to the
     * arguments while it is null.
     */
    private ISettable item;

    private Logger logger;

    /**
     * Created on first use.
     */
    public Logger getLogger() {
        if (logger == null) {
            logger = new Logger(IconPickerDialog.class.getName());
        }
        return logger;
    }

    /**
     * For an InspectionList or an InspectionItem; the object is found again by its id when the
     * dialog is recreated.
     */
    public static IconPickerDialog newInstance(ISettable item) {
        IconPickerDialog dialog = new IconPickerDialog();
        dialog.item = item;
        Bundle args = new Bundle();
        args.putSerializable(ARG_ID, item.GetId());
        // Any ISettable that is not an InspectionItem is recorded as "list", so after recreation
        // it is looked up as an InspectionList.
        args.putString(ARG_KIND, item instanceof InspectionItem ? "item" : "list");
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Returns the cached target or loads it once. A null result (no arguments, or a lookup that
     * yields null) makes select dismiss without saving.
     */
    private ISettable getItem(ChecklistActivity activity) {
        if (item == null && getArguments() != null) {
            UUID id = (UUID) getArguments().getSerializable(ARG_ID);
            if ("item".equals(getArguments().getString(ARG_KIND))) {
                item = activity.getDatabaseHelper().getInspectionItem(id);
            } else {
                item = activity.getDatabaseHelper().getInspectionList(id);
            }
        }
        return item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a ChecklistActivity; it supplies the database helper and the resources
        // the adapter uses.
        final ChecklistActivity activity = (ChecklistActivity) getActivity();
        View view = inflater.inflate(R.layout.dialog_icon_picker, container, false);
        GridView grid = (GridView) view.findViewById(R.id.icon_grid);
        grid.setAdapter(new IconAdapter(activity));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Grid positions index ICONS directly because the adapter's getCount and getItem
                // are built on the same array.
                select(activity, ICONS[position]);
            }
        });
        view.findViewById(R.id.icon_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name is how a removed icon is stored.
                select(activity, "");
            }
        });
        return view;
    }

    /**
     * Stores the icon (an empty name removes it) and tells the screen. A failed save keeps the
     * old icon and leaves the dialog open.
     */
    public boolean select(ChecklistActivity activity, String iconName) {
        ISettable target = getItem(activity);
        if (target == null) {
            dismissAllowingStateLoss();
            return false;
        }
        // The previous value is kept so the in-memory object can be restored if either save fails.
        Object old = target.Get(COLUMN);
        target.Set(COLUMN, iconName);
        try {
            // A false result is turned into an exception so it takes the same rollback path as a
            // thrown error.
            if (!activity.getDatabaseHelper().saveColumn(target, COLUMN)) {
                throw new IllegalStateException("no row for " + target.GetId());
            }
            // Runs only after the column write succeeded; a failure here is handled by the same
            // catch.
            activity.getDatabaseHelper().saveSettable(target, true);
        } catch (Exception e) {
            getLogger().error("IconPickerDialog select " + iconName, e, target);
            target.Set(COLUMN, old);
            // Returning without dismissing leaves the grid up for another try.
            return false;
        }

        // DataListener is checked first, so a host implementing both interfaces gets only
        // refreshOnIconChange.
        if (activity instanceof DataListener) {
            ((DataListener) activity).refreshOnIconChange();
        } else if (activity instanceof PresenterHost) {
            ((PresenterHost) activity).refreshInfoTab();
        }
        // dismissAllowingStateLoss lets the dialog close even after the host has saved its state.
        dismissAllowingStateLoss();
        return true;
    }

    private static class IconAdapter extends BaseAdapter {
        private final ChecklistActivity activity;

        IconAdapter(ChecklistActivity activity) {
            this.activity = activity;
        }

        @Override
        public int getCount() {
            return ICONS.length;
        }

        @Override
        public String getItem(int position) {
            return ICONS[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled ImageView; any other convertView is ignored and a new view is
            // made.
            ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(activity);
            // 64 dp converted to pixels; for example, at density 2.0 the cell is 128 px square.
            int size = Math.round(64 * activity.getResources().getDisplayMetrics().density);
            image.setLayoutParams(new GridView.LayoutParams(size, size));
            image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            // getIdentifier gives 0 for a name with no drawable in this package, and then no image
            // is set.
            int resId = activity.getResources().getIdentifier(ICONS[position], "drawable", activity.getPackageName());
            if (resId != 0) {
                image.setImageResource(resId);
            }
            image.setContentDescription(ICONS[position]);
            return image;
        }
    }
}
