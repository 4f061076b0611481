/*
 * Builds a header row for the list adapter: getLayoutId and createViewHolder supply the separator
 * view, and bindViewHolder fills it and then sets or clears the tap handler on every bind.
 */
package app.items;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.checklist.inspection.ui.SeparatorViewHolder;

/**
 * A header line between groups of rows: a label (resource or text) over a coloured line. A row
 * with an action runs it when tapped.
 */
public class SeparatorItem implements Assignee {

    /**
     * Both label forms are kept and passed on together; which one shows is up to
     * SeparatorViewHolder.bindValues.
     */
    private final Integer labelRes;
    private final String label;
    private final Runnable action;
    private final int heightDp;
    private final boolean horizontal;
    private final int colorRes;

    public SeparatorItem(Integer labelRes, String label, Runnable action, int heightDp, boolean horizontal, int colorRes) {
        this.labelRes = labelRes;
        this.label = label;
        this.action = action;
        this.heightDp = heightDp;
        this.horizontal = horizontal;
        this.colorRes = colorRes;
    }

    @Override
    public int getLayoutId() {
        return R.layout.viewable_separator;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View itemView) {
        return new SeparatorViewHolder(itemView);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, ExpansionTracker adapter) {
        ((SeparatorViewHolder) holder).bindValues(labelRes, label, heightDp, horizontal, colorRes);
        // Row views are reused, so both branches must run: without the else branch a plain
        // separator would keep the click listener, and so the action, of a row it showed before.
        if (action != null) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    action.run();
                }
            });
        } else {
            holder.itemView.setOnClickListener(null);
            // Passing null to setOnClickListener removes the listener but leaves the view
            // clickable, because setting a listener had made it clickable; this turns off the
            // pressed feedback as well.
            holder.itemView.setClickable(false);
        }
    }
}
