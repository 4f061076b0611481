/*
 * Stores one text template as an ORMLite row and lets the same object serve serialization, list
 * display, search, sorting and filtering. Getters for text, group and language pass the stored
 * fields through StringUtils.normalize, and the display, search, sort and filter code reads those
 * three values through the getters rather than the raw fields. Get and Set map column names for
 * XML after asking DbObject first. The sort, compare and separator methods all switch on the same
 * FieldKey ids, mapping each id to one field, and the template's id goes into a Bundle under a
 * single key.
 */
package com.dravanex.checklist.data;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelUuid;

import app.export.dialog.SelectableItem;
import app.shared.core.adapters.ViewTypes;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dravanex.checklist.data.helper.IBundleEncoder;
import com.dravanex.checklist.data.helper.IGenericListItem;
import com.dravanex.checklist.data.helper.ISerializable;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.helper.DateFormatter;
import com.dravanex.checklist.helper.DateParser;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.filter.FieldKey;
import com.dravanex.checklist.helper.filter.FilterCriteria;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * A reusable text ("Textvorlage") that can be inserted into comments and report texts. Templates
 * are grouped and belong to a language.
 */
@DatabaseTable(tableName = "texttemplates")
public class TextTemplate extends DbObject implements ISettable, ISerializable, SelectableItem, IGenericListItem, IBundleEncoder {

    public static final String COL_TEXT = "text";
    public static final String COL_GROUP = "group";
    public static final String COL_LANGUAGE = "language";
    public static final String COL_CREATION_DATE = "creationdate";

    public static final String BUNDLE_KEY_ID = "texttemplate_id";

    @DatabaseField(columnName = COL_TEXT)
    private String _text;

    @DatabaseField(columnName = COL_GROUP)
    private String _group;

    @DatabaseField(columnName = COL_LANGUAGE)
    private String _language;

    @DatabaseField(columnName = COL_CREATION_DATE)
    private Date _creationDate;

    /**
     * This is not a database field, so highlighting lives only on this in-memory object and starts
     * as false on every newly built instance.
     */
    private boolean _isHighlighted = false;

    public TextTemplate() {
    }

    /**
     * The creation date is stamped with the current time here; the no-argument constructor leaves
     * it null until ORMLite or Set fills it.
     */
    public TextTemplate(String text, String group, String language, Integer dbVersion) {
        _text = text;
        _group = group;
        _language = language;
        _creationDate = new Date();
        SetDbVersion(dbVersion);
    }

    public String GetText() {
        return StringUtils.normalize(_text);
    }

    public void SetText(String text) {
        _text = text;
    }

    public String GetGroup() {
        return StringUtils.normalize(_group);
    }

    public void SetGroup(String group) {
        _group = group;
    }

    public String GetLanguage() {
        return StringUtils.normalize(_language);
    }

    public void SetLanguage(String language) {
        _language = language;
    }

    public void SetCreationDate(Date creationDate) {
        _creationDate = creationDate;
    }

    @Override
    public ArrayList<String> GetXmlProperties() {
        ArrayList<String> props = new ArrayList<String>();
        props.add(COL_ID);
        props.add(COL_DB_VERSION);
        props.add(COL_TEXT);
        props.add(COL_GROUP);
        props.add(COL_LANGUAGE);
        props.add(COL_CREATION_DATE);
        return props;
    }

    @Override
    public Object Get(String column) {
        Object result = super.Get(column);
        if (result != null || column == null) {
            return result;
        }
        switch (column) {
            case COL_TEXT:
                return GetText();
            case COL_GROUP:
                return GetGroup();
            case COL_LANGUAGE:
                return GetLanguage();
            case COL_CREATION_DATE:
                return _creationDate;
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
            case COL_TEXT:
                SetText((String) value);
                break;
            case COL_GROUP:
                SetGroup((String) value);
                break;
            case COL_LANGUAGE:
                SetLanguage((String) value);
                break;
            case COL_CREATION_DATE:
                // A blank string keeps the current date and a non-blank one is parsed by
                // DateParser; any other value, null included, is cast to Date, so null clears it.
                if (value instanceof String) {
                    if (!StringUtils.isBlank((String) value)) {
                        SetCreationDate(DateParser.parse((String) value));
                    }
                } else {
                    SetCreationDate((Date) value);
                }
                break;
        }
    }

    @Override
    public UUID GetParentId() {
        return null;
    }

    @Override
    public String GetIdBundleKey() {
        return BUNDLE_KEY_ID;
    }

    @Override
    public String GetIdBundleKey_Unique() {
        return BUNDLE_KEY_ID;
    }

    @Override
    public void EncodeInto(Bundle bundle) {
        // The id travels as a ParcelUuid under texttemplate_id, the same key that GetIdBundleKey
        // and GetIdBundleKey_Unique both return.
        bundle.putParcelable(GetIdBundleKey(), new ParcelUuid(GetId()));
    }

    @Override
    public String GetTitle(Context context) {
        return GetText();
    }

    @Override
    public String GetSubtitle(Context context) {
        return GetGroup();
    }

    @Override
    public boolean IsHighlighted() {
        return _isHighlighted;
    }

    @Override
    public void SetHighlighted(boolean highlight) {
        _isHighlighted = highlight;
    }

    @Override
    public int GetViewType() {
        return ViewTypes.TEXT_TEMPLATE;
    }

    @Override
    public boolean IsSelectable() {
        // Every template can be selected; no state turns this off.
        return true;
    }

    @Override
    public boolean CanBeSelected() {
        return true;
    }

    @Override
    public Object GetObject() {
        return this;
    }

    @Override
    public String GetSearchString() {
        // Text and group are joined with a space, so a search term can match either one.
        return StringUtils.join(" ", GetText(), GetGroup());
    }

    /**
     * Sort ids: 5 = text, 16 = creation date, 26 = language, 30 = group; anything else sorts by
     * group and text.
     */
    @Override
    public Comparable GetSortObj_BySortType(FieldKey fieldKey, AppDatabaseHelper databaseHelper) {
        switch (fieldKey.getId()) {
            case 5:
                return GetText().toLowerCase();
            case 16:
                // A missing date becomes the latest possible Date, so undated templates sort after
                // all dated ones in ascending order.
                return _creationDate == null ? new Date(Long.MAX_VALUE) : _creationDate;
            case 26:
                // Language and text are joined into one key, so ties on language are broken by
                // text; language "de" with text "Brake" gives "de ZZ brake".
                return StringUtils.join(" ZZ ", GetLanguage().toLowerCase(), GetText().toLowerCase());
            default:
                // Any other id, group 30 included, sorts by group, then text, in the same joined
                // way.
                return StringUtils.join(" ZZ ", GetGroup().toLowerCase(), GetText().toLowerCase());
        }
    }

    @Override
    public Comparable GetCompareObj_BySortType(FieldKey fieldKey, AppDatabaseHelper databaseHelper) {
        switch (fieldKey.getId()) {
            case 5:
                return GetText().toLowerCase();
            case 16:
                // Compare keys are coarser than sort keys: only the field itself, and the date as
                // formatted text, so templates whose dates format the same compare equal; an
                // undated template compares as the empty string.
                return _creationDate == null ? "" : DateFormatter.formatDate(_creationDate);
            case 26:
                return GetLanguage().toLowerCase();
            default:
                return GetGroup().toLowerCase();
        }
    }

    @Override
    public String GetSeparatorText(FieldKey fieldKey, AppDatabaseHelper databaseHelper) {
        switch (fieldKey.getId()) {
            case 5:
                // The section header is the first letter upper-cased, so "brake" gives "B"; empty
                // text gives an empty header.
                return GetText().length() > 0 ? GetText().substring(0, 1).toUpperCase() : "";
            case 16:
                return _creationDate == null ? "" : DateFormatter.formatDate(_creationDate);
            case 26:
                return GetLanguage().toUpperCase();
            default:
                return GetGroup().toUpperCase();
        }
    }

    /**
     * Language and group filters compare like those of list templates; other criteria pass.
     */
    @Override
    public boolean IsFilterOk(FilterCriteria criteria) {
        if (criteria == null) {
            return true;
        }
        switch (criteria.getType()) {
            case INSPECTIONLISTTEMPLATE_LANGUAGE:
                // Both sides are lower-cased before comparing, so a criterion value "DE" matches
                // language "de".
                return StringUtils.areEqual(GetLanguage().toLowerCase(), criteria.getValue().toLowerCase());
            case INSPECTIONLISTTEMPLATE_GROUP:
                return StringUtils.areEqual(GetGroup().toLowerCase(), criteria.getValue().toLowerCase());
            default:
                return true;
        }
    }

    @Override
    public String toString() {
        return "TextTemplate - " + GetId() + " - " + GetGroup() + " - " + GetLanguage() + " - " + GetText();
    }
}
