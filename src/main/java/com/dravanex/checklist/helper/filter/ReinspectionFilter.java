/*
 * Filters inspection points by whether re-inspection is needed; each State names the drawer
 * entry's string, and the chosen state both labels the filter and decides which points pass.
 */
package com.dravanex.checklist.helper.filter;

import android.content.Context;

import app.resources.StringIds;

/**
 * Keeps the inspection points whose re-inspection is necessary, or those whose re-inspection is
 * not (InspectionItem.IsFilterOk).
 */
public class ReinspectionFilter extends FilterCriteria {

    public enum State {
        REINSPECTION_NECESSARY(StringIds.nachpruefung_erforderlich),
        REINSPECTION_NOT_NECESSARY(StringIds.nachpruefung_nicht_erforderlich);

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

    public ReinspectionFilter(State state) {
        // The text value stays null because the state, not a text, decides the match.
        super(FilterType.INSPECTIONITEM_REINSPECTION, null);
        this.state = state;
    }

    public State getState() {
        return state;
    }

    @Override
    protected String getLabel(Context context) {
        // Unlike the base class, the header shows only the state's text, without the type title or
        // ": null".
        return context.getString(state.getLabel());
    }

    @Override
    public String toString() {
        return super.toString() + " " + state;
    }
}
