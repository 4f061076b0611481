/*
 * Shows an item list's children in a dialog where up and down arrows swap neighbours in a working
 * copy, and writes the resulting order to the database only on OK. show sorts a copy of the items
 * with sorted, the adapter's arrows rearrange that copy through move, and OK hands the same copy
 * to saveOrder. The listener runs only when saving succeeded. The dialog helpers are static, so
 * the only shared state is the lazily created logger.
 */
package app.checklist.main.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.checklist.core.R;
import app.export.dialog.IOrdable;
import app.export.dialog.IOrdableItem;
import app.export.dialog.SelectableItem;
import app.resources.StringIds;

import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.helper.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The order dialog of "edit sections" and "edit inspection points": the children of a checklist
 * (its sections) or of a section (its points) in their order, each movable up and down. OK stores
 * the new order as order ids 1, 2, 3, ... in one transaction and then runs the listener, which
 * rebuilds the rows; cancel changes nothing.
 */
public class OrderDialogs {

    /**
     * Created on first use by getLogger and then shared by every call of the class.
     */
    private static Logger logger;

    public static Logger getLogger() {
        if (logger == null) {
            logger = new Logger(OrderDialogs.class.getName());
        }
        return logger;
    }

    /**
     * Builds and shows the dialog and returns it already visible. The caller's items list is not
     * modified, since all rearranging happens on the sorted copy.
     */
    public static AlertDialog show(final IOrdable parent, List<IOrdableItem> items, final ChecklistActivity activity,
                                   final Runnable onReordered) {
        // The adapter and the OK handler share this one list, so the order the user arranges on
        // screen is exactly the order saveOrder numbers.
        final ArrayList<IOrdableItem> order = sorted(items);
        final OrderAdapter adapter = new OrderAdapter(activity, order);

        ListView list = new ListView(activity);
        list.setAdapter(adapter);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(StringIds.sektionen_bearbeiten);
        builder.setView(list);
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The objects were not changed; only their order on screen.
                activity.getDatabaseHelper().refreshIOrdable(parent, false);
            }
        });
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // When saving fails, saveOrder has already logged and rolled back, and the
                // listener is skipped so the rows are not rebuilt.
                if (saveOrder(order, activity) && onReordered != null) {
                    onReordered.run();
                }
            }
        });
        return builder.show();
    }

    /** The items by their order id; items without one keep their place after the others. */
    public static ArrayList<IOrdableItem> sorted(List<IOrdableItem> items) {
        ArrayList<IOrdableItem> order = new ArrayList<>(items);
        Collections.sort(order, new Comparator<IOrdableItem>() {
            @Override
            public int compare(IOrdableItem a, IOrdableItem b) {
                Integer x = a.GetOrderId();
                Integer y = b.GetOrderId();
                // A missing id counts as larger than any id. For ids null and 3 this returns 1,
                // which puts the null item after the 3. Two nulls return 0, and since
                // Collections.sort is stable they keep their relative order.
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : 1) : -1;
                }
                return x.compareTo(y);
            }
        });
        return order;
    }

    /** Swaps the item with its neighbour (step -1 up, +1 down); false at either end. */
    public static boolean move(List<IOrdableItem> order, int position, int step) {
        int target = position + step;
        // Both indices must lie inside the list. Moving item 0 with step -1 gives target -1, so
        // the call returns false and changes nothing.
        if (position < 0 || position >= order.size() || target < 0 || target >= order.size()) {
            return false;
        }
        Collections.swap(order, position, target);
        return true;
    }

    /** Numbers the items 1, 2, 3, ... in this order and stores the numbers. */
    public static boolean saveOrder(List<IOrdableItem> order, ChecklistActivity activity) {
        try {
            // Autocommit is switched off so every order_id write joins one transaction, which
            // commitAll stores as a whole or rollbackAll discards as a whole.
            activity.getDatabaseHelper().setAutoCommit(false);
            int orderId = 1;
            for (IOrdableItem item : order) {
                item.SetOrderId(orderId++);
                // Each item must also be an ISettable. A failing cast is caught below like any
                // other error and rolls back the transaction.
                activity.getDatabaseHelper().saveColumn((ISettable) item, "order_id");
            }
            activity.getDatabaseHelper().commitAll();
            return true;
        } catch (Exception e) {
            getLogger().error("OrderDialogs saveOrder", e);
            activity.getDatabaseHelper().rollbackAll();
            return false;
        }
    }

    /**
     * Presents the shared order list. The arrows mutate that list and call notifyDataSetChanged,
     * so every row is rebound with its new index.
     */
    private static class OrderAdapter extends BaseAdapter {
        private final ChecklistActivity activity;
        private final List<IOrdableItem> order;

        OrderAdapter(ChecklistActivity activity, List<IOrdableItem> order) {
            this.activity = activity;
            this.order = order;
        }

        @Override
        public int getCount() {
            return order.size();
        }

        @Override
        public IOrdableItem getItem(int position) {
            return order.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, which is why the title, the arrow visibility and both
            // click listeners are set again on each call.
            View row = convertView != null ? convertView : View.inflate(activity, R.layout.listitem_order, null);
            IOrdableItem item = order.get(position);
            // Items that are not a SelectableItem show their id as the title.
            String title = item instanceof SelectableItem ? ((SelectableItem) item).GetTitle(activity) : String.valueOf(item.GetId());
            ((TextView) row.findViewById(R.id.title)).setText(title);
            View up = row.findViewById(R.id.up);
            View down = row.findViewById(R.id.down);
            // The first row hides up and the last row hides down. INVISIBLE, unlike GONE, keeps
            // the space the arrow takes in the row.
            up.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
            down.setVisibility(position < order.size() - 1 ? View.VISIBLE : View.INVISIBLE);
            up.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // position is the index at bind time. It stays correct because every
                    // successful move triggers a rebind of all rows.
                    if (move(order, position, -1)) {
                        notifyDataSetChanged();
                    }
                }
            });
            down.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (move(order, position, 1)) {
                        notifyDataSetChanged();
                    }
                }
            });
            return row;
        }
    }
}
