/*
 * Records one timed span on an inspection as an ORMLite row: the constructor starts it at the
 * current time, and a date written to COL_STOP through Set ends it. Get and Set map column names
 * to the fields after asking DbObject first.
 */
package com.dravanex.checklist.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dravanex.checklist.data.helper.ISettable;

import java.util.Date;

/**
 * A span of working time logged on an inspection. While it runs, stop is null; the helper's
 * getUnfinishedTimeLog finds it by that.
 */
@DatabaseTable(tableName = "timelogs")
public class TimeLog extends DbObject implements ISettable {

    public static final String COL_INSPECTION_ID = "inspection_id";
    public static final String COL_START = "start";
    public static final String COL_STOP = "stop";

    @DatabaseField(columnName = COL_INSPECTION_ID, foreign = true, canBeNull = true)
    private Inspection _inspection;

    @DatabaseField(columnName = COL_START)
    private Date _start;

    @DatabaseField(columnName = COL_STOP, canBeNull = true)
    private Date _stop;

    // Constructor is only for ORMLite
    TimeLog() {
    }

    /**
     * Starts logging now on the given inspection.
     */
    public TimeLog(Inspection inspection) {
        _inspection = inspection;
        _start = new Date();
    }

    @Override
    public Object Get(String column) {
        Object result = super.Get(column);
        if (result != null || column == null) {
            return result;
        }
        switch (column) {
            case COL_INSPECTION_ID:
                // The whole Inspection object comes back for this column, not its id.
                return _inspection;
            case COL_START:
                return _start;
            case COL_STOP:
                return _stop;
            default:
                return null;
        }
    }

    @Override
    public void Set(String column, Object value) {
        super.Set(column, value);
        if (column == null) {
            return;
        }
        switch (column) {
            case COL_INSPECTION_ID:
                // Only an Inspection instance is taken; null or any other type leaves the current
                // inspection unchanged, so Set cannot detach a log.
                if (value instanceof Inspection) {
                    _inspection = (Inspection) value;
                }
                break;
            case COL_START:
                _start = (Date) value;
                break;
            case COL_STOP:
                // Passing null sets stop back to null, which makes the log look unfinished again.
                _stop = (Date) value;
                break;
        }
    }

    @Override
    public String toString() {
        // Only the inspection's id is printed, or null when no inspection is set.
        return "TimeLog - " + GetId() + " - " + _start + " - " + _stop + " - Inspection: " + (_inspection != null ? _inspection.GetId() : null);
    }
}
