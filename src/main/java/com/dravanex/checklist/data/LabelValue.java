/*
 * Holds one label/value field as an ORMLite row and exposes its columns by name for XML
 * serialization: GetStaticXmlProperties lists the column names, Get reads one column by name and
 * Set writes one, converting the strings that come from XML. Both Get and Set ask DbObject first,
 * so the id and db version columns, which have no case here, are left to the base class. Dates
 * stay as text and are parsed only on request through GetValue_AsDate, which GetDateValue_AsString
 * builds on for display.
 */
package com.dravanex.checklist.data;

import app.data.dao.LabelDaoImpl;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dravanex.checklist.data.helper.ISerializable;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.helper.DateFormatter;
import com.dravanex.checklist.helper.DateParser;
import com.dravanex.checklist.helper.IdentifierMatcher;
import com.dravanex.checklist.helper.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * One labelled field (static or extra field) of an inspection, item, list or contact. The owner
 * only stores the id. The value is kept as text; a field of value type "date" holds a date that
 * DateParser reads.
 */
@DatabaseTable(tableName = "labelvalues", daoClass = LabelDaoImpl.class)
public class LabelValue extends DbObject implements ISettable, ISerializable {

    public static final String COL_LABEL = "label";
    public static final String COL_LABEL_RES = "label_res";
    public static final String COL_VALUE = "value";
    public static final String COL_VALUE_TYPE = "value_type";
    public static final String COL_FIELD_IDENTIFIER = "field_identifier";
    public static final String COL_IS_DELETABLE = "is_deletable";

    /**
     * IsDate checks for the exact text "date", so a null type, "text" or any other text counts as
     * not a date.
     */
    public static final String VALUE_TYPE_TEXT = "text";
    public static final String VALUE_TYPE_DATE = "date";

    @DatabaseField(columnName = COL_LABEL)
    private String _label;

    /**
     * Resource key of the label ("androidres_..."); when set it wins over the label text.
     */
    @DatabaseField(columnName = COL_LABEL_RES)
    private String _labelRes;

    @DatabaseField(columnName = COL_VALUE)
    private String _value;

    @DatabaseField(columnName = COL_VALUE_TYPE)
    private String _valueType;

    @DatabaseField(columnName = COL_FIELD_IDENTIFIER, canBeNull = true)
    private Integer _fieldIdentifier;

    /**
     * Rows built in code start out deletable; Set changes this only when given a non-blank string
     * or a Boolean.
     */
    @DatabaseField(columnName = COL_IS_DELETABLE)
    private boolean _isDeletable = true;

    public LabelValue() {
    }

    /**
     * The value type is left null and the deletable flag stays true; set them afterwards where
     * needed.
     */
    public LabelValue(String label, String labelRes, String value, Integer fieldIdentifier) {
        _label = label;
        _labelRes = labelRes;
        _value = value;
        _fieldIdentifier = fieldIdentifier;
    }

    /**
     * Copy without an id (the database assigns one on save) that keeps label, value, type,
     * identifier, the deletable flag and the db version.
     */
    public LabelValue Duplicate() {
        LabelValue copy = new LabelValue(_label, _labelRes, _value, _fieldIdentifier);
        // Value type and deletable flag are not constructor parameters, so they are copied through
        // setters.
        copy.SetValueType(_valueType);
        copy.SetIsDeletable(_isDeletable);
        copy.SetDbVersion(GetDbVersion());
        return copy;
    }

    public String GetLabel() {
        return _label;
    }

    public void SetLabel(String label) {
        _label = label;
    }

    public String GetLabelRes() {
        return _labelRes;
    }

    public void SetLabelRes(String labelRes) {
        _labelRes = labelRes;
    }

    public String GetValue() {
        return _value;
    }

    public void SetValue(String value) {
        _value = value;
    }

    public String GetValueType() {
        return _valueType;
    }

    public void SetValueType(String valueType) {
        _valueType = valueType;
    }

    public Integer GetFieldIdentifier() {
        return _fieldIdentifier;
    }

    public void SetFieldIdentifier(Integer fieldIdentifier) {
        _fieldIdentifier = fieldIdentifier;
    }

    public boolean IsDeletable() {
        return _isDeletable;
    }

    public void SetIsDeletable(boolean isDeletable) {
        _isDeletable = isDeletable;
    }

    public boolean IsDate() {
        return VALUE_TYPE_DATE.equals(_valueType);
    }

    /**
     * Null when the value is empty or not a date.
     */
    public Date GetValue_AsDate() {
        // A blank value returns null here, so an empty field never reaches DateParser.
        if (StringUtils.isBlank(_value)) {
            return null;
        }
        return DateParser.parse(_value);
    }

    /**
     * The date part of a date value; the raw value when it cannot be read as a date.
     */
    public String GetDateValue_AsString() {
        Date date = GetValue_AsDate();
        // A blank value, null included, also comes back as it is, because GetValue_AsDate gives
        // null for it.
        return date != null ? DateFormatter.formatDate(date) : _value;
    }

    public static ArrayList<String> GetStaticXmlProperties() {
        // A new list is built on each call, so callers may change it freely; id and db version
        // come ahead of this class's own columns.
        ArrayList<String> props = new ArrayList<String>();
        props.add(COL_ID);
        props.add(COL_DB_VERSION);
        props.add(COL_LABEL);
        props.add(COL_LABEL_RES);
        props.add(COL_VALUE);
        props.add(COL_VALUE_TYPE);
        props.add(COL_FIELD_IDENTIFIER);
        props.add(COL_IS_DELETABLE);
        return props;
    }

    @Override
    public ArrayList<String> GetXmlProperties() {
        return GetStaticXmlProperties();
    }

    @Override
    public Object Get(String column) {
        // The base class wins whenever it returns non-null; a null from it, including for a column
        // it does not know, falls through to the switch below.
        Object result = super.Get(column);
        if (result != null || column == null) {
            return result;
        }
        switch (column) {
            case COL_LABEL:
                return GetLabel();
            case COL_LABEL_RES:
                return GetLabelRes();
            case COL_VALUE:
                return GetValue();
            case COL_VALUE_TYPE:
                return GetValueType();
            case COL_FIELD_IDENTIFIER:
                return GetFieldIdentifier();
            case COL_IS_DELETABLE:
                // The flag comes back boxed as a Boolean.
                return IsDeletable();
            default:
                return null;
        }
    }

    /**
     * Strings from XML are converted; an empty string leaves the identifier and flag unchanged.
     */
    @Override
    public void Set(String column, Object value) {
        // The base class sees every column before this switch does.
        super.Set(column, value);
        if (column == null) {
            return;
        }
        switch (column) {
            case COL_LABEL:
                // Text columns cast the value to String, so callers must pass a String or null;
                // any other type throws ClassCastException.
                SetLabel((String) value);
                break;
            case COL_LABEL_RES:
                SetLabelRes((String) value);
                break;
            case COL_VALUE:
                SetValue((String) value);
                break;
            case COL_VALUE_TYPE:
                SetValueType((String) value);
                break;
            case COL_FIELD_IDENTIFIER:
                // Null clears the identifier, a blank string keeps the old one, any other string
                // goes through IdentifierMatcher.parseId, and a non-string is cast to Integer.
                // Example: Set(COL_FIELD_IDENTIFIER, "") after an identifier of 7 leaves 7.
                if (value == null) {
                    SetFieldIdentifier(null);
                } else if (value instanceof String) {
                    if (!StringUtils.isBlank((String) value)) {
                        SetFieldIdentifier(IdentifierMatcher.parseId((String) value));
                    }
                } else {
                    SetFieldIdentifier((Integer) value);
                }
                break;
            case COL_IS_DELETABLE:
                // Boolean.parseBoolean gives true only for "true" in any case, so "TRUE" sets true
                // and "yes" sets false; a null value, unlike for the identifier, leaves the flag
                // as it was.
                if (value instanceof String) {
                    if (!StringUtils.isBlank((String) value)) {
                        SetIsDeletable(Boolean.parseBoolean((String) value));
                    }
                } else if (value != null) {
                    SetIsDeletable((Boolean) value);
                }
                break;
        }
    }

    /**
     * Label values hang off several owner types and keep no link back, so there is no parent id.
     */
    @Override
    public UUID GetParentId() {
        return null;
    }

    @Override
    public String GetIdBundleKey_Unique() {
        return null;
    }

    @Override
    public String toString() {
        return "LabelValue - " + GetId() + " - " + _label + " (" + _labelRes + ") = " + _value + " - Type: " + _valueType
                + " - FieldIdentifier: " + _fieldIdentifier + " - DbVersion: " + GetDbVersion();
    }
}
