package com.dravanex.checklist.data.helper;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ExpansionTracker;
import app.checklist.core.R;
import app.checklist.inspection.ui.SeparatorViewHolder;
import app.items.Assignee;

import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.filter.FieldKey;
import com.dravanex.checklist.helper.filter.FilterCriteria;

import java.util.UUID;

/**
 * A header row with a text, put before each group of a sorted list (GenericListHandler) and
 * before the user and system templates (TemplateListLoader). It is no entry: it cannot be
 * selected, searched or filtered, and it is not counted.
 */
public class StringListSeparator implements IGenericListItem, Assignee {

    /** The view type of separator rows in GenericListAdapter (listed objects use ViewTypes). */
    public static final int VIEW_TYPE = 0;

    /** Height of the line under the text, in dp. */
    static final int LINE_HEIGHT_DP = 1;

    private final String text;

    public StringListSeparator(String text) {
        this.text = text;
    }

    public String GetText() {
        return text;
    }

    /** Shows the text over a line in the primary colour. */
    public void bind(SeparatorViewHolder holder) {
        holder.bindValues(null, text, LINE_HEIGHT_DP, false, R.color.primary);
    }

    // ---------------------------------------------------------------- IGenericListItem

    @Override
    public boolean IsHighlighted() {
        return false;
    }

    @Override
    public void SetHighlighted(boolean value) {
    }

    @Override
    public int GetViewType() {
        return VIEW_TYPE;
    }

    @Override
    public String GetSeparatorText(FieldKey fieldKey, AppDatabaseHelper databaseHelper) {
        return text;
    }

    @Override
    public boolean IsSelectable() {
        return false;
    }

    @Override
    public boolean CanBeSelected() {
        return false;
    }

    @Override
    public String GetSearchString() {
        return "";
    }

    @Override
    public Comparable GetSortObj_BySortType(FieldKey fieldKey, AppDatabaseHelper databaseHelper) {
        return text;
    }

    @Override
    public Comparable GetCompareObj_BySortType(FieldKey fieldKey, AppDatabaseHelper databaseHelper) {
        return text;
    }

    @Override
    public boolean IsFilterOk(FilterCriteria searchCriteria) {
        return true;
    }

    @Override
    public Object GetObject() {
        return text;
    }

    @Override
    public UUID GetId() {
        return null;
    }

    // ---------------------------------------------------------------- Assignee (tree lists)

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
        bind((SeparatorViewHolder) holder);
        holder.itemView.setOnClickListener(null);
        holder.itemView.setClickable(false);
    }

    @Override
    public String toString() {
        return "Separator " + text;
    }
}
