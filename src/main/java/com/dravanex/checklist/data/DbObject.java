/*
 * Base for database entities, holding the UUID primary key and the db version column. Get and Set
 * look fields up by column name, and subclasses call them first before handling their own columns.
 * Null or unrecognized column names are ignored.
 */
package com.dravanex.checklist.data;

import com.j256.ormlite.field.DatabaseField;
import com.dravanex.checklist.helper.IdentifierMatcher;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.UuidUtils;

import java.util.UUID;

public abstract class DbObject {
    public static final String COL_DB_VERSION = "db_version";
    public static final String COL_ID = "id";

    /**
     * allowGeneratedIdInsert lets ORMLite keep an id set beforehand, such as the random id from
     * Duplicate, instead of generating one.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, columnName = COL_ID)
    protected UUID _id;

    @DatabaseField(canBeNull = true, columnName = COL_DB_VERSION, defaultValue = "23")
    protected Integer _dbVersion;

    /**
     * Null and unknown columns give null, which tells an overriding Get to check its own columns.
     */
    public Object Get(String column) {
        if (column == null) {
            return null;
        }

        switch (column) {
            case COL_ID:
                return GetId();
            case COL_DB_VERSION:
                return GetDbVersion();

            default:
                return null;
        }
    }

    public Integer GetDbVersion() {
        return _dbVersion;
    }

    public UUID GetId() {
        return _id;
    }

    public void Set(String column, Object value) {
        if (column == null) {
            return;
        }

        switch (column) {
            case COL_ID:
                // Accepts a UUID or a non-empty string parsed by UuidUtils. Other types and empty
                // strings leave the id unchanged.
                if (value instanceof UUID) {
                    SetId((UUID) value);
                } else if (value instanceof String) {
                    String v = (String) value;

                    if (!StringUtils.isEmpty(v)) {
                        SetId(UuidUtils.parse(v));
                    }
                }
                break;
            case COL_DB_VERSION:
                // A null value clears the version, and a non-empty string is parsed by
                // IdentifierMatcher. Any other object must be an Integer, or the cast throws.
                if (value != null) {
                    if (value instanceof String) {
                        String v = (String) value;

                        if (!StringUtils.isEmpty(v)) {
                            SetDbVersion(IdentifierMatcher.parseId(v));
                        }
                    } else {
                        SetDbVersion((Integer) value);
                    }
                } else {
                    SetDbVersion(null);
                }
                break;
        }
    }

    public void SetDbVersion(Integer value) {
        _dbVersion = value;
    }

    public void SetId(UUID value) {
        _id = value;
    }
}
