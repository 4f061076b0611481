package com.dravanex.checklist.helper.filter;

import android.content.Context;

import app.resources.StringIds;

/**
 * Keeps the inspection points that are marked complete, or those that are still open
 * (InspectionItem.IsFilterOk). With both states set the two filters are alternatives, so every
 * point passes.
 */
public class CompletionFilter extends FilterCriteria {

    public enum State {
        ONLY_COMPLETED(StringIds.nur_abgeschlossen),
        ONLY_OPEN(StringIds.nur_offen);

        private final int label;

        State(int label) {
            this.label = label;
        }

        /** String resource of the drawer entry. */
        public int getLabel() {
            return label;
        }
    }

    private final State state;

    public CompletionFilter(State state) {
        super(FilterType.INSPECTIONITEM_COMPLETE, null);
        this.state = state;
    }

    public State getState() {
        return state;
    }

    @Override
    protected String getLabel(Context context) {
        return context.getString(state.getLabel());
    }

    @Override
    public String toString() {
        return super.toString() + " " + state;
    }
}
