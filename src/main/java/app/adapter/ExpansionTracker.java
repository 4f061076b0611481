package app.adapter;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.items.Assignee;

import com.dravanex.checklist.activities.base.ChecklistActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The adapter of the screens' row lists (fields, buttons, separators, checklist rows, tree
 * nodes). Every row is an Assignee that makes and binds its own view holder. Besides the rows it
 * keeps which rows are expanded (by key) and the current position: the row last touched, selected
 * or focused.
 */
public class ExpansionTracker extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final ChecklistActivity activity;
    private final RecyclerView recyclerView;
    private final List<Assignee> items = new ArrayList<>();
    private final Set<UUID> openedNodes = new LinkedHashSet<>();
    private int currentPosition = RecyclerView.NO_POSITION;

    public ExpansionTracker(ChecklistActivity activity, List<? extends Assignee> items, RecyclerView recyclerView) {
        this.activity = activity;
        this.recyclerView = recyclerView;
        if (items != null) {
            this.items.addAll(items);
        }
        if (recyclerView != null) {
            recyclerView.addOnItemTouchListener(touchListener);
        }
    }

    /**
     * Records the row under every touch before the row's own views handle it, so the screen can
     * later redraw the row the user worked in (getCurrentPosition).
     */
    private final RecyclerView.OnItemTouchListener touchListener = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN && rv.getAdapter() == ExpansionTracker.this) {
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                if (child != null) {
                    int position = rv.getChildAdapterPosition(child);
                    if (position != RecyclerView.NO_POSITION) {
                        currentPosition = position;
                    }
                }
            }
            return false;
        }
    };

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // a list that gets another adapter stops reporting touches to this one
        recyclerView.removeOnItemTouchListener(touchListener);
    }

    public ChecklistActivity getActivity() {
        return activity;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    // region rows

    /** The live row list; change it only through the adapter's methods. */
    public List<Assignee> getItems() {
        return items;
    }

    public Assignee getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Replaces every row (the expanded keys stay) and redraws the list. */
    public void setItems(List<? extends Assignee> newItems) {
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }
        notifyDataSetChanged();
    }

    /** Position of this row instance, or -1. */
    public int getPositionOf(Assignee row) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == row) {
                return i;
            }
        }
        return -1;
    }

    /** Position of the first row whose key is this id, or -1. */
    public int getPositionOfId(UUID id) {
        if (id == null) {
            return -1;
        }
        for (int i = 0; i < items.size(); i++) {
            if (id.equals(items.get(i).getKey())) {
                return i;
            }
        }
        return -1;
    }

    /** Position of the first row of this class (or a subclass), or -1. */
    public int getPositionOfType(Class<?> type) {
        for (int i = 0; i < items.size(); i++) {
            if (type.isInstance(items.get(i))) {
                return i;
            }
        }
        return -1;
    }

    /** The first row whose key is this id, or null. */
    public Assignee getNode(UUID id) {
        int position = getPositionOfId(id);
        return position < 0 ? null : items.get(position);
    }

    /**
     * Inserts a row; a position outside the list appends it. Without animation the whole list is
     * redrawn at once.
     */
    public void insertRow(Assignee row, int position, boolean animate) {
        if (position < 0 || position > items.size()) {
            position = items.size();
        }
        items.add(position, row);
        if (animate) {
            notifyItemInserted(position);
        } else {
            notifyDataSetChanged();
        }
    }

    /** Inserts rows in their order from the position on; a position outside the list appends. */
    public void insertRows(List<? extends Assignee> rows, int position) {
        if (rows == null || rows.isEmpty()) {
            return;
        }
        if (position < 0 || position > items.size()) {
            position = items.size();
        }
        items.addAll(position, rows);
        notifyItemRangeInserted(position, rows.size());
    }

    /** Removes this row instance, if listed. */
    public void removeRow(Assignee row) {
        int position = getPositionOf(row);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /** Removes the rows whose key is this id. */
    public void removeItem(UUID id) {
        int position;
        while ((position = getPositionOfId(id)) >= 0) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Removes the given rows, found at the given positions when they were collected. Rows are
     * removed by identity, so positions that have moved since do not matter.
     */
    public void removeItems(List<Integer> positions, List<? extends Assignee> rows) {
        Set<Assignee> remove = Collections.newSetFromMap(new java.util.IdentityHashMap<Assignee, Boolean>());
        if (rows != null) {
            remove.addAll(rows);
        }
        if (remove.isEmpty() && positions != null) {
            for (Integer position : positions) {
                if (position != null && position >= 0 && position < items.size()) {
                    remove.add(items.get(position));
                }
            }
        }
        boolean changed = false;
        for (int i = items.size() - 1; i >= 0; i--) {
            if (remove.contains(items.get(i))) {
                items.remove(i);
                changed = true;
            }
        }
        if (changed) {
            notifyDataSetChanged();
        }
    }

    // endregion

    // region expansion

    /** The keys of the expanded rows; callers may add to it before the list is shown. */
    public Set<UUID> getOpenedNodes() {
        return openedNodes;
    }

    public boolean isExpanded(UUID key) {
        return key != null && openedNodes.contains(key);
    }

    public void setExpanded(UUID key) {
        if (key != null) {
            openedNodes.add(key);
        }
    }

    public void clearExpansion(UUID key) {
        openedNodes.remove(key);
    }

    /** Removes every row that descends from this row (its children, their children, ...). */
    public void collapse(Assignee node) {
        int position = getPositionOf(node);
        Set<Assignee> removed = new HashSet<>();
        for (int i = items.size() - 1; i >= 0; i--) {
            if (descendsFrom(items.get(i), node)) {
                Assignee row = items.remove(i);
                removed.add(row);
                if (row.getKey() != null) {
                    openedNodes.remove(row.getKey());
                }
            }
        }
        if (!removed.isEmpty()) {
            notifyDataSetChanged();
        } else if (position >= 0) {
            notifyItemChanged(position);
        }
    }

    private static boolean descendsFrom(Assignee row, Assignee node) {
        for (Assignee parent = row.getParent(); parent != null; parent = parent.getParent()) {
            if (parent == node) {
                return true;
            }
        }
        return false;
    }

    // endregion

    // region current position

    /** The row last touched, selected or focused; -1 before any. */
    public int getCurrentPosition() {
        return currentPosition;
    }

    /** Makes the row the current one and scrolls it into view. */
    public void selectPosition(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        currentPosition = position;
        if (recyclerView != null) {
            recyclerView.scrollToPosition(position);
        }
        notifyItemChanged(position);
    }

    /** Makes the row the current one and scrolls it to the top of the list. */
    public void focusPosition(int position) {
        if (position < 0 || position >= items.size()) {
            return;
        }
        currentPosition = position;
        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
            } else {
                recyclerView.scrollToPosition(position);
            }
        }
    }

    // endregion

    // region RecyclerView.Adapter

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        for (Assignee row : items) {
            if (row.getViewType() == viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(row.getLayoutId(), parent, false);
                return row.createViewHolder(view);
            }
        }
        throw new IllegalStateException("No row of view type " + viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        items.get(position).bindViewHolder(holder, this);
    }

    // endregion
}
