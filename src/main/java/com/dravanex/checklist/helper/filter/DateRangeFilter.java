package com.dravanex.checklist.helper.filter;

import android.content.Context;

import app.resources.StringIds;

import com.dravanex.checklist.helper.DateFormatter;

import java.util.Date;

/**
 * Keeps the checklists created within a date range (InspectionList.IsFilterOk). Both bounds are
 * inclusive and a null bound is open; a list without the date never passes. The drawer sets the
 * lower bound to 00:00 and the upper one to 23:59:59.999 of the picked days.
 * <p>
 * The other date filters extend this class with their own type: they hold the same two bounds.
 */
public class DateRangeFilter extends FilterCriteria {

    /** The two ends of the range, each an entry in the drawer's submenu. */
    public enum Bound {
        FROM(StringIds.von),
        UNTIL(StringIds.bis);

        private final int label;

        Bound(int label) {
            this.label = label;
        }

        /** String resource of the drawer entry. */
        public int getLabel() {
            return label;
        }
    }

    private Date from;
    private Date until;

    public DateRangeFilter(Date from, Date until) {
        this(FilterType.INSPECTIONLIST_CREATIONDATE, from, until);
    }

    protected DateRangeFilter(FilterType type, Date from, Date until) {
        super(type, null);
        this.from = from;
        this.until = until;
    }

    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public Date getUntil() {
        return until;
    }

    public void setUntil(Date until) {
        this.until = until;
    }

    /** The filter's title followed by the bounds that are set, e.g. "Datum von 1.2.2020". */
    @Override
    protected String getLabel(Context context) {
        String label = context.getString(getType().getTitleRes());
        if (from != null) {
            label += " " + context.getString(Bound.FROM.getLabel()) + " " + DateFormatter.formatDate(from);
        }
        if (until != null) {
            label += " " + context.getString(Bound.UNTIL.getLabel()) + " " + DateFormatter.formatDate(until);
        }
        return label;
    }

    @Override
    public String toString() {
        return super.toString() + " " + from + " - " + until;
    }
}
