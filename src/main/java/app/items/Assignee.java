package app.items;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;

import java.util.UUID;

/**
 * One row of an ExpansionTracker list (a field, a separator, a button row, a tree node, ...).
 * A row names the layout it is shown in, makes the view holder for that layout and binds itself
 * to a holder. Rows of the same view type share holders, so a row class whose holder differs from
 * another row class's on the same layout returns its own view type.
 */
public interface Assignee {

    /** The layout the row is inflated from. */
    int getLayoutId();

    /** Makes the view holder for a view inflated from getLayoutId(). */
    RecyclerView.ViewHolder createViewHolder(View itemView);

    /** Shows this row in the holder (one that createViewHolder of this view type made). */
    void bindViewHolder(RecyclerView.ViewHolder holder, ExpansionTracker adapter);

    /** Rows with the same view type share view holders; by default the layout decides. */
    default int getViewType() {
        return getLayoutId();
    }

    /**
     * The id the row stands for (the shown object's id, or a node's key); used to find the row
     * (getPositionOfId, getNode) and to remember it expanded. null for rows that stand for none.
     */
    default UUID getKey() {
        return null;
    }

    /** The row this row was expanded from, or null for a top-level row; collapse removes it. */
    default Assignee getParent() {
        return null;
    }
}
