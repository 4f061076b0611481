/*
 * Keeps two sync flags for an inspection's exported file, keyed by the inspection's id. Get and
 * Set give access by column name: the base DbObject handles its own columns first, and this class
 * handles the two flags only when the base returns nothing.
 */
package com.dravanex.checklist.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dravanex.checklist.data.helper.ISettable;

/**
 * The sync state of an inspection's exported file; it shares the inspection's id. A deleted
 * inspection keeps its mapping flagged is_deleted, so the deletion can be passed on.
 */
@DatabaseTable(tableName = "filemappings")
public class FileMapping extends DbObject implements ISettable {

    public static final String COL_HAS_CHANGED = "has_changed";
    public static final String COL_IS_DELETED = "is_deleted";

    @DatabaseField(columnName = COL_HAS_CHANGED)
    private boolean _hasChanged;

    @DatabaseField(columnName = COL_IS_DELETED)
    private boolean _isDeleted;

    // Constructor is only for ORMLite
    FileMapping() {
    }

    public void SetIsDeleted(boolean isDeleted) {
        _isDeleted = isDeleted;
    }

    @Override
    public Object Get(String column) {
        // The base class is asked first. The flags are primitives, so for their two columns this
        // method returns a boxed Boolean and never null.
        Object result = super.Get(column);
        if (result != null || column == null) {
            return result;
        }
        switch (column) {
            case COL_HAS_CHANGED:
                return _hasChanged;
            case COL_IS_DELETED:
                return _isDeleted;
            default:
                return null;
        }
    }

    @Override
    public void Set(String column, Object value) {
        // The base Set sees every column before the flag cases run.
        super.Set(column, value);
        if (column == null) {
            return;
        }
        switch (column) {
            case COL_HAS_CHANGED:
                // A value that toBoolean cannot read (a null result) leaves the flag unchanged, so
                // it is not reset to false.
                if (InspectionSection.toBoolean(value) != null) {
                    _hasChanged = InspectionSection.toBoolean(value);
                }
                break;
            case COL_IS_DELETED:
                if (InspectionSection.toBoolean(value) != null) {
                    _isDeleted = InspectionSection.toBoolean(value);
                }
                break;
        }
    }

    @Override
    public String toString() {
        return "FileMapping - " + GetId() + " - HasChanged: " + _hasChanged + " - IsDeleted: " + _isDeleted;
    }
}
