package com.dravanex.checklist.data.helper;

import java.util.UUID;

/**
 * A stored row whose values are read and written by column name. AppDatabaseHelper.saveColumn
 * writes Get(column) into the row with GetId().
 */
public interface ISettable {
    UUID GetId();

    Object Get(String column);

    void Set(String column, Object value);
}
