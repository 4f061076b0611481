package com.dravanex.checklist.data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.UUID;

/**
 * One app setting: a row of the "settings" table keyed by its {@link SettingType}'s name, with
 * the value stored as text and read back with the GetValue_As... converters.
 */
@DatabaseTable(tableName = "settings")
public class Setting {
    public static final String COL_KEY = "key";
    public static final String COL_VALUE = "value";

    /** The stored settings; the enum name is the row key, so names must not change. */
    public enum SettingType {
        LANGUAGE,
        OVERSCREEN_HELP,
        OVERSCREEN_HELP_ONCE_EXPORT,
        OVERSCREEN_HELP_ONCE_PRUEFLISTE,
        OVERSCREEN_HELP_ONCE_PRUEFLISTE_VORLAGE,
        OVERSCREEN_HELP_ONCE_PRUEFOBJEKT,
        OVERSCREEN_HELP_ONCE_PRUEFUNG,
        OVERSCREEN_HELP_ONCE_PRUEFUNGEN,
        ACTIVITY_TRANSITIONS,
        SHOW_ONLY_CURRENT_LANGUAGE_OBJECTS,
        GOOGLE_ANALYTICS,
        FINISHED_IMPORTING_SAMPLE_INSPECTIONS,
        FINISHED_IMPORTING_INSPECTIONLISTTEMPLATES,
        APP_UPDATE_IMPORT_ENGLISH_TEXT_TEMPLATES_DONE,
        APP_UPDATE_IMPORT_ITALIAN_TEXT_TEMPLATES_DONE,
        APP_UPDATE_IMPORT_SPANISH_TEXT_TEMPLATES_DONE,
        LAST_STARTED_VERSION,
        LATEST_INSPECTIONLIST_TEMPLATE_ID,
        WAS_STARTED_BEFORE
    }

    @DatabaseField(id = true, columnName = COL_KEY)
    private String _key;

    @DatabaseField(columnName = COL_VALUE)
    private String _value;

    /** For ORMLite. */
    Setting() {
    }

    /** The value is kept as its text (toString); null stays null. */
    public Setting(SettingType type, Object value) {
        _key = type.name();
        SetValue(value);
    }

    /** Null for a row whose key is no longer a known type. */
    public SettingType GetType() {
        try {
            return SettingType.valueOf(_key);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null;
        }
    }

    public String GetKey() {
        return _key;
    }

    public String GetValue() {
        return _value;
    }

    public void SetValue(Object value) {
        _value = value == null ? null : value.toString();
    }

    /** Null when no value is stored; otherwise true only for "true" (any case). */
    public Boolean GetValue_AsBoolean() {
        return _value == null ? null : Boolean.valueOf(_value.trim());
    }

    /** 0 when no value or no number is stored. */
    public int GetValue_AsInt() {
        if (_value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(_value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Null when no value or no UUID is stored. */
    public UUID GetValue_AsUUID() {
        if (_value == null) {
            return null;
        }
        try {
            return UUID.fromString(_value.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return _key + "=" + _value;
    }
}
