package com.dravanex.checklist.data;

import android.content.Context;
import android.os.Bundle;
import android.os.ParcelUuid;

import app.common.core.dao.InspectionListDao;
import app.export.dialog.IOrdable;
import app.export.dialog.IOrdableItem;
import app.export.dialog.SelectableItem;
import app.shared.core.adapters.ViewTypes;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.helper.IBundleEncoder;
import com.dravanex.checklist.data.helper.IFileAttachmentable;
import com.dravanex.checklist.data.helper.IGenericListItem;
import com.dravanex.checklist.data.helper.ILabelValueHolder;
import com.dravanex.checklist.data.helper.ISerializable;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.data.helper.ObjectListSet;
import com.dravanex.checklist.helper.CancelCheck;
import com.dravanex.checklist.helper.DateFormatter;
import com.dravanex.checklist.helper.DateParser;
import com.dravanex.checklist.helper.IdentifierMatcher;
import com.dravanex.checklist.helper.Logger;
import com.dravanex.checklist.helper.ObjectComparer;
import com.dravanex.checklist.helper.ProgressListener;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.UuidUtils;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.AttachmentFiles;
import com.dravanex.checklist.helper.filter.DateAttributeFilter;
import com.dravanex.checklist.helper.filter.DateRangeFilter;
import com.dravanex.checklist.helper.filter.FieldKey;
import com.dravanex.checklist.helper.filter.FilterCriteria;
import com.dravanex.checklist.helper.filter.NextDateAttributeFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

@DatabaseTable(tableName = "inspectionlists", daoClass = InspectionListDao.class)
public class InspectionList extends DbObject implements ISettable, SelectableItem, IGenericListItem, IBundleEncoder,
        IFileAttachmentable, ISerializable, ILabelValueHolder, IOrdable {


    @DatabaseField(canBeNull = true, columnName = COL_INSPECTIONITEM_ID, foreign = true)
    private InspectionItem _inspectionItem;

    /**
     * Eager loading one level deep means the sections come with the list, while their own children
     * follow the section mapping.
     */
    @ForeignCollectionField(eager=true, orderColumnName = "order_id", columnName = COL_INSPECTIONSECTIONS, maxEagerLevel=1)
    private Collection<InspectionSection> _inspectionSections;

    @DatabaseField(canBeNull = true, columnName = COL_TEMPLATE_ID)
    private UUID _templateId;

    @DatabaseField(columnName = COL_TITLE)
    private String _title;

    @DatabaseField(columnName = COL_DESCRIPTION)
    private String _description;

    @DatabaseField(columnName = COL_CODE)
    private String _code;

    /**
     * LinkedHashSet keeps insertion order and drops duplicates; that order decides the field order
     * in texts and sort keys.
     */
    @DatabaseField(columnName = "extrafields", dataType = DataType.SERIALIZABLE)
    private LinkedHashSet<UUID> _extraFieldIds;

    @DatabaseField(columnName = "staticfields", dataType = DataType.SERIALIZABLE)
    private LinkedHashSet<UUID> _staticFieldIds;

    @DatabaseField(columnName = "fileattachments", dataType = DataType.SERIALIZABLE)
    private ArrayList<UUID> _fileAttachmentIds;

    @DatabaseField(columnName = "icon_res_name")
    private String _iconResName;

    @DatabaseField(columnName = COL_IS_TEMPLATE)
    private boolean _isTemplate = false;

    @DatabaseField(columnName = COL_TITLE_LABELVALUES)
    private String _titleLabelValues;

    @DatabaseField(columnName = COL_CREATIONDATE)
    private Date _creationDate;

    @DatabaseField(columnName = COL_IS_USER_TEMPLATE)
    private boolean _isUserTemplate = true;

    @DatabaseField(columnName = COL_GROUP)
    private String _group;

    @DatabaseField(columnName = COL_LANGUAGE)
    private String _language;

    @DatabaseField(columnName = COL_EARLIEST_DEADLINE)
    private Date _earliestDeadline;

    @DatabaseField(columnName = COL_COUNT_DANGEROUS_ASSESSMENTS, canBeNull = true)
    private Integer _countDangerousAssessments;

    @DatabaseField(columnName = COL_MOST_DANGEROUS_ASSESSMENT, canBeNull = true)
    private UUID _mostDangerousAssessment;

    @DatabaseField(columnName = COL_INSTANCES_NOT_EDITABLE)
    private boolean _instancesNotEditable = false;

    @DatabaseField(columnName = "package", dataType = DataType.STRING)
    private String _package;

    @DatabaseField(columnName = COL_HIDE_CODE_TITLE)
    private boolean _hideCodeTitle;


    private boolean _isHighlighted = false;

    private ArrayList<FileAttachment> _tempFromXmlCreatedFileAttachments;
    private ArrayList<LabelValue> _tempFromXmlCreatedLabelValues;

    public static final String COL_INSPECTIONITEM_ID = "inspectionitem";

    public static final String COL_CODE = "code";
    public static final String COL_CREATIONDATE = "creationdate";
    public static final String COL_EARLIEST_DEADLINE = "earliest_deadline";
    public static final String COL_MOST_DANGEROUS_ASSESSMENT = "most_dangerous_assessment";
    public static final String COL_COUNT_DANGEROUS_ASSESSMENTS = "count_dangerous_assessments";

    public static final String COL_TEMPLATE_ID = "id_template";
     public static final String COL_IS_TEMPLATE = "is_template";
    public static final String COL_DESCRIPTION = "description";
    public static final String COL_IS_USER_TEMPLATE = "is_user_template";
    public static final String COL_LANGUAGE = "language";
    public static final String COL_GROUP = "group";
    public static final String COL_INSTANCES_NOT_EDITABLE = "instances_not_editable";

    public static final String COL_TITLE = "title";

    public static final String COL_INSPECTIONSECTIONS = "inspectionsections";

    public static final String COL_TITLE_LABELVALUES = "title_labelvalues";

    public static final String COL_PACKAGE = "package";
    public static final String COL_HIDE_CODE_TITLE = "hide_code_title";

    public static final String BUNDLE_KEY_ID = "inspectionlist_id";


    /**
     * The order here is the order Equals_WithReason compares properties in. An importer that calls
     * Set in this order applies is_template before id_template. "id" and "db_version" are not
     * handled in Get below, so they rely on super.Get. The field-id sets and attachment ids are
     * not listed at all.
     */
    public static ArrayList<String> GetStaticXmlProperties() {
        ArrayList<String> props = new ArrayList<String>();
        props.add("id");
        props.add(COL_TITLE);
        props.add("db_version");
        props.add(COL_DESCRIPTION);
        props.add(COL_LANGUAGE);
        props.add(COL_GROUP);
        props.add(COL_TITLE_LABELVALUES);

        props.add(COL_CREATIONDATE);
        props.add(COL_EARLIEST_DEADLINE);
        props.add(COL_MOST_DANGEROUS_ASSESSMENT);
        props.add(COL_COUNT_DANGEROUS_ASSESSMENTS);
        props.add(COL_IS_TEMPLATE);
        props.add("icon_res_name");
        props.add(COL_TEMPLATE_ID);
        props.add(COL_IS_USER_TEMPLATE);
        props.add(COL_INSTANCES_NOT_EDITABLE);
        props.add(COL_CODE);
        props.add(COL_PACKAGE);
        props.add(COL_HIDE_CODE_TITLE);


        return props;
    }


    private static Logger _logger;

    protected static Logger Log() {
        if (_logger == null) {
            _logger = new Logger(InspectionList.class);
        }
        return _logger;
    }


    /**
     * SetTemplateId runs first and clears the template flag for a non-null id. A null parent is
     * ignored by SetParent, so the list then has no parent.
     */
    public InspectionList(InspectionItem inspectionItem, UUID templateId) {
        SetTemplateId(templateId);
        _isUserTemplate = false;
        SetParent(inspectionItem);
        _creationDate = new Date();
    }


    public InspectionList() {
        _creationDate = new Date();
    }


    @Override
    public Comparable GetCompareObj_BySortType(final FieldKey sortType, final AppDatabaseHelper appDatabaseHelper) {
        switch(sortType.getId()){


            case 30:
                // With the current-language setting on, only the group is compared. Otherwise the
                // language is put in front without a separator, so language "de" and group "Fire"
                // give "defire".
                return ChecklistActivity.getAppContext().getSettingsDao().getSetting(Setting.SettingType.SHOW_ONLY_CURRENT_LANGUAGE_OBJECTS).GetValue_AsBoolean()
                        ? GetGroup().toLowerCase()
                        : (StringUtils.isBlank(GetLanguage())? GetGroup().toLowerCase():GetLanguage() + GetGroup().toLowerCase());

            case 26:
                return GetLanguage().toLowerCase();

            case 5:
                return StringUtils.normalize(GetTitle()).toLowerCase();



            case 29:
                return StringUtils.join(" - ", GetLanguage().toLowerCase(), GetGroup()).toLowerCase();

            case 57:
                // Codes are upper-cased here, and the lower-case sentinel sorts after any
                // upper-case code, so lists without a code come last.
                return StringUtils.isBlank(GetCode()) ? "zzzzzzzzz" : GetCode().toUpperCase();




            case 58:
                return StringUtils.isBlank(GetCode()) ? "zzzzzzzzz" : GetCode().toUpperCase();
            case 15:{
                InspectionList template = appDatabaseHelper.getInspectionList(GetTemplateId());
                if (template != null) {
                    return template.GetTitle();
                }
                return GetTemplateId() != null ? GetTemplateId().toString() : "";
            }
            case 16:
                // A missing creation date is formatted as the fixed date 99999999999 seconds after
                // the epoch (in the year 5138). Ascending sorts then put undated lists after dated
                // ones.
                return GetCreationDate() == null ? DateFormatter.format(new Date(99999999999000l)) : DateFormatter.format(GetCreationDate());
            case 17:
                return IsUserTemplate();
            default:

                // sort by the first static or extra field whose identifier matches the sort type
                for (UUID id : GetStaticAndExtraFields()) {
                    LabelValue val = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(id);
                    if (IdentifierMatcher.matches(val.GetFieldIdentifier(), sortType.getId())) {
                        if(StringUtils.isBlank(val.GetValue()))
                        {
                            return "zzzzzzzzz";
                        }
                        else if(val.IsDate() && val.GetValue_AsDate() != null)
                        {
                            // A date field compares by its millisecond value and other fields by
                            // lower-cased text. A blank value gets the sentinel that sorts after
                            // normal text.
                            return val.GetValue_AsDate().getTime();
                        }
                        else {
                            return val.GetValue().toLowerCase();
                        }
                    }
                }
                // For id 11 an unmatched sort falls back to the joined field labels, or the
                // sentinel when there are none. Any other unmatched id yields null.
                return (sortType.getId() == 11? (GetStaticAndExtraFieldLabels().equals("")? "zzzzzzzzz":GetStaticAndExtraFieldLabels()):null);
        }
    }

    @Override
    public Comparable GetSortObj_BySortType(final FieldKey sortType, final AppDatabaseHelper db) {

        switch(sortType.getId()){

            case 26:
                return StringUtils.join(" - ", "", GetLanguage().toLowerCase());
            case 30:
                // Lists without a language get "zzzzz" in its place, so they sort after those with
                // one.
                return (!StringUtils.isBlank(GetLanguage()))?
                        StringUtils.join(" - ", "", GetLanguage(), GetGroup().toLowerCase()) :
                        StringUtils.join(" - ", "", "zzzzz", GetGroup().toLowerCase());
            case 29:
                return StringUtils.join(" - ", "", GetLanguage().toLowerCase(), GetGroup()).toLowerCase();


            case 58:
                return StringUtils.isBlank(GetCode())
                        ? StringUtils.join(" ZZ ", "zzzzzzzzz", GetTitle().toLowerCase())
                        : StringUtils.join(" ZZ ", GetCode().toLowerCase(), GetTitle().toLowerCase());

            case 15:{
                InspectionList template = db.getInspectionList(GetTemplateId());
                if (template != null) {
                    return StringUtils.join(" - ", "", template.GetTitle());
                }

                return GetTemplateId() != null ? GetTemplateId().toString() : "";
            }
            case 16:
                return GetCreationDate() == null ? new Date(99999999999000l) : GetCreationDate();
            case 17:
                return IsUserTemplate();
            case 5:
                return StringUtils.normalize(GetTitle()).toLowerCase();
            case 57:
                String sSortAttribute = "zzzzzzzzz";
                // Builds "code, value1, value2, ..." with the code and each value truncated to 8
                // characters. A missing code is replaced by the sentinel, and a null value by
                // "ZZZZZZZ".
                sSortAttribute  = StringUtils.isBlank(GetCode()) ? sSortAttribute: StringUtils.truncate(GetCode().toLowerCase(), 8);
                for (UUID sortId : GetStaticAndExtraFields()) {
                    LabelValue val = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(sortId);
                    if (val.GetValue() != null) {
                        sSortAttribute = StringUtils.join(", ", sSortAttribute, StringUtils.truncate(val.GetValue(), 8));
                    } else {
                        sSortAttribute = StringUtils.join(", ", sSortAttribute, "ZZZZZZZ");
                    }
                }
                return StringUtils.join(" ZZ ", "", sSortAttribute );
            default:

                // the last matching field decides, all field values are appended as tie breaker
                LabelValue sortVal = null;
                String sortAttribute = "";
                for (UUID sortId : GetStaticAndExtraFields()) {
                    LabelValue val = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(sortId);
                    if (IdentifierMatcher.matches(val.GetFieldIdentifier(), sortType.getId())) {
                        sortVal = val;
                    }
                    if(StringUtils.isBlank(val.GetValue())){
                        sortAttribute =  sortAttribute +  "ZZZZZZZ, ";
                    }
                    else if(val.IsDate() && val.GetValue_AsDate() != null) {
                        sortAttribute = sortAttribute + val.GetValue_AsDate().getTime() + ", ";
                    }
                    else{
                        sortAttribute =  sortAttribute + StringUtils.truncate(val.GetValue(), 8) + ", ";
                    }

                }

                if(sortVal != null)
                {
                    if(StringUtils.isBlank(sortVal.GetValue())){
                        // A blank value in the matching field falls back to sentinel, code and
                        // title, so such lists sort after filled ones.
                        return StringUtils.join(" ZZ ", "zzzzzzzzz", StringUtils.truncate(GetCode().toLowerCase(), 8), GetTitle());

                    } else if(sortVal.IsDate() && sortVal.GetValue_AsDate() != null) {
                        return StringUtils.join(" ZZ ", sortVal.GetValue_AsDate().getTime() + sortAttribute, StringUtils.truncate(GetCode().toLowerCase(), 8));
                    }
                    else {
                        return StringUtils.join(" ZZ ", StringUtils.truncate(sortVal.GetValue().toLowerCase(), 8) + sortAttribute, StringUtils.truncate(GetCode().toLowerCase(), 8));
                    }
                } else if(sortType.getId() != 11){
                    return StringUtils.join(" - ", GetStaticAndExtraFieldLabels(), StringUtils.truncate(sortAttribute, 8));
                } else if (GetStaticAndExtraFieldValues().equals("")) {
                    return StringUtils.join(" ZZ ", "zzzzzzzzz", StringUtils.truncate(GetCode().toLowerCase(), 8), GetTitle());

                }
                return StringUtils.join(" - ", GetStaticAndExtraFieldLabels(), StringUtils.truncate(sortAttribute, 8));
        }

    }
    @Override
    public String GetSeparatorText(final FieldKey grouping, final AppDatabaseHelper db) {
        switch (grouping.getId()) {

            case 15:{
               InspectionList template = db.getInspectionList(GetTemplateId());
                if (template != null) {
                    return template.GetTitle();
                }
                return GetTemplateId() != null ? GetTemplateId().toString() : "";
            }
            case 26:
                if(StringUtils.isBlank(GetLanguage()))
                {
                    return "";
                }
                else try {
                    // The entry's language is named in the app's configured language and
                    // upper-cased. Any failure is logged and gives an empty separator.
                    Locale locale = new Locale(ChecklistActivity.getAppContext().getSettingsDao().getSetting(Setting.SettingType.LANGUAGE).GetValue());
                    Locale entryLocale = new Locale(GetLanguage());
                    return entryLocale.getDisplayLanguage(locale).toUpperCase();

                } catch (Exception e) {
                    Log().warn("GetSeparatorText for locale: ", GetLanguage());
                    return "";
                }
            case 30:

                return GetGroup().toUpperCase();

            case 29:



                return StringUtils.join(" - ", GetLanguage().toUpperCase(), GetGroup()).toUpperCase();
            case 58:
            case 57:
                return GetCode().toUpperCase();
            case 5:
                return StringUtils.normalize(GetTitle()).toUpperCase();
            case 16:
                return  GetCreationDate() == null ? "" :  DateFormatter.format(GetCreationDate());

            case 17:
                // Returns fixed resource keys rather than display text, one for user templates and
                // one for system templates.
                return IsUserTemplate() ? "androidres_benutzer_vorlagen" :  "androidres_system_vorlagen";
            default:

                for (UUID labelvalueField : GetStaticAndExtraFields()) {
                    LabelValue val = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(labelvalueField);
                    if (IdentifierMatcher.matches(val.GetFieldIdentifier(), grouping.getId())) {

                        if (val != null) {
                            return val.IsDate()&& val.GetValue_AsDate() != null ? val.GetDateValue_AsString()
                                    : val.GetValue();
                        }

                    }
                } return (grouping.getId() == 11? GetStaticAndExtraFieldLabels():null);
        }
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
    public boolean IsSelectable() {
        return true;
    }

    @Override
    public int GetViewType() {
        return ViewTypes.INSPECTION_LIST;
    }

    /**
     * Replaces the collection in memory only; stored section rows are not touched here.
     */
    public void ClearInspectionSections() {
        _inspectionSections = new ArrayList<InspectionSection>();
    }


    public String GetTitle() {
        return (_title == null) ? "" : _title;
    }


    public void SetTitle(String title) {
        _title = title;
    }


    /**
     * Returns a copy; changes must go through AddExtraField and DeleteExtraField.
     */
    @Override
    public Set<UUID> GetExtraFields() {
        LinkedHashSet<UUID> set = new LinkedHashSet<UUID>();

        {
            if (_extraFieldIds == null) {
                _extraFieldIds = new LinkedHashSet<UUID>();
            }
            set.addAll(_extraFieldIds);
        }
        return set;
    }

    @Override
    public Set<UUID> GetStaticFields() {
        LinkedHashSet<UUID> set = new LinkedHashSet<UUID>();

        {
            if (_staticFieldIds == null) {
                _staticFieldIds = new LinkedHashSet<UUID>();
            }

            set.addAll(_staticFieldIds);
        }
        return set;
    }

    public String GetStaticAndExtraFieldValues() {
        return GetStaticAndExtraFieldValues(" / ");
    }

    /**
     * Blank values show as "-", and dates use their date text. With values "A", blank and "B" and
     * the default separator the result is "A / - / B". No fields give "".
     */
    public String GetStaticAndExtraFieldValues(String separator) {
        String ret = "";
        for (UUID id : GetStaticAndExtraFields()) {
            LabelValue val = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(id);
            if (!StringUtils.isBlank(val.GetValue()) ) {
                ret = val.IsDate() && val.GetValue_AsDate() != null ?  ret + val.GetDateValue_AsString() + separator : ret + val.GetValue() + separator;
            } else {
                ret = ret + "-" + separator;
            }
        }
        if (ret.endsWith(separator)) {
            ret = ret.substring(0, ret.length() - separator.length());
        }
        return ret;
    }

    public String GetStaticAndExtraFieldLabels() {
        String ret = "";
        for (UUID id : GetStaticAndExtraFields()) {
            LabelValue val = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(id);
            ret = ret + StringUtils.formatValue(val, ChecklistActivity.getAppContext()) + " / ";
        }
        if (ret.endsWith(" / ")) {
            // Drops the trailing " / " left by the loop (3 characters).
            ret = ret.substring(0, ret.length() - 3);
        }
        return ret;
    }

    /**
     * Static fields come first, then extra fields. An id in both sets appears once, at its static
     * position. The sort, filter and text methods all walk this order.
     */
    public Set<UUID> GetStaticAndExtraFields() {
        LinkedHashSet<UUID> set = new LinkedHashSet<UUID>();
        set.addAll(GetStaticFields());
        set.addAll(GetExtraFields());
        return set;
    }

    @Override
    public void AddExtraField(UUID extraField) {

        if (_extraFieldIds == null) {
            _extraFieldIds = new LinkedHashSet<UUID>();
        }
        _extraFieldIds.add(extraField);
    }
    @Override
    public void AddStaticField(UUID staticField) {

        if (_staticFieldIds == null) {
            _staticFieldIds = new LinkedHashSet<UUID>();
        }
        _staticFieldIds.add(staticField);
    }
    //Returns true if such a field was found and removed
    @Override
    public boolean DeleteExtraField(UUID extraField) {

        if (_extraFieldIds != null) {
            return _extraFieldIds.remove(extraField);
        }
        return false;
    }

    @Override
    public boolean DeleteStaticField(UUID staticField) {

        if (_staticFieldIds != null) {
            return _staticFieldIds.remove(staticField);
        }
        return false;
    }

    /**
     * Getters like this one store "" in the field when it is null, so the next save writes ""
     * instead of null.
     */
    public String GetDescription() {
        if (_description == null) {
            _description = "";
        }
        return _description;
    }

    public void SetDescription(String description) {
        _description = description;
    }

    public String GetCode() {
        if (_code == null) {
            _code = "";
        }
        return _code;
    }

    public void SetCode(String code) {
        _code = code;
    }

    public boolean IsTemplate() {
        return _isTemplate;
    }

    public void SetIsTemplate(boolean isTemplate) {

        // A template never points to another template, so the template id is dropped whenever the
        // flag is set.
        _isTemplate = isTemplate;
        if (_isTemplate) {
            _templateId = null;
        }
    }

    public String GetIcon() {
        if (_iconResName == null) {
            _iconResName = "";
        }
        return _iconResName;
    }

    public void SetIcon(String iconResName) {
        _iconResName = iconResName;
    }


    public InspectionItem GetParent() {

        return _inspectionItem;
    }

    public Date GetCreationDate() {
        return _creationDate;
    }

    public void SetCreationDate(Date creationDate) {
        _creationDate = creationDate;
    }

    /**
     * Null never overwrites an existing parent; a parent cannot be cleared through this method.
     */
    public void SetParent(final InspectionItem inspectionItem) {
        if (inspectionItem != null) {

            _inspectionItem = inspectionItem;
        }
    }

    public void AddInspectionSection(InspectionSection s) {
        if (_inspectionSections == null) {
            _inspectionSections = new ArrayList<InspectionSection>();
        }
        _inspectionSections.add(s);
    }

    @Override
    public void AddFromXmlCreatedFileAttachment(FileAttachment fa) {
        if (_tempFromXmlCreatedFileAttachments == null) {
            _tempFromXmlCreatedFileAttachments = new ArrayList<FileAttachment>();
        }
        _tempFromXmlCreatedFileAttachments.add(fa);
    }

    public void AddFromXmlCreatedLabelValue(final LabelValue lv) {
        if (_tempFromXmlCreatedLabelValues == null) {
            _tempFromXmlCreatedLabelValues = new ArrayList<LabelValue>();
        }
        _tempFromXmlCreatedLabelValues.add(lv);
    }

    @Override
    public ArrayList<FileAttachment> GetFromXmlCreatedFileAttachments() {
        if (_tempFromXmlCreatedFileAttachments == null) {
            _tempFromXmlCreatedFileAttachments = new ArrayList<FileAttachment>();
        }
        return _tempFromXmlCreatedFileAttachments;
    }

    public ArrayList<LabelValue> GetFromXmlCreatedLabelValues() {
        if (_tempFromXmlCreatedLabelValues == null) {
            _tempFromXmlCreatedLabelValues = new ArrayList<LabelValue>();
        }
        return _tempFromXmlCreatedLabelValues;
    }

    /**
     * If _inspectionSections is the collection ORMLite loaded, its remove also deletes the row.
     * After ClearInspectionSections or AddInspectionSection created a plain list, only memory
     * changes.
     */
    public void RemoveInspectionSection(final InspectionSection s) {
        if (_inspectionSections != null && _inspectionSections.size() > 0) {
            _inspectionSections.remove(s);
        }
    }

    public UUID GetTemplateId() {
        return _templateId;
    }

    /**
     * Linking to a template makes this list an instance; a null id leaves the template flag as it
     * is.
     */
    public void SetTemplateId(final UUID templateId) {
        _templateId = templateId;
        if (_templateId != null) {
            SetIsTemplate(false);
        }
    }

    public String GetTitleLabelValues() {
        if (_titleLabelValues == null) {
            _titleLabelValues = "";
        }
        return _titleLabelValues;
    }

    public void SetTitleLabelValues(final String numbers) {
        _titleLabelValues = numbers;
    }

    @Override
    public boolean IsFilterOk(final FilterCriteria b) {
        // Returns false for filter types not handled here.
        boolean result = false;
        switch (b.getType()) {
            case INSPECTIONLISTTEMPLATE_LANGUAGE:
               return StringUtils.areEqual(GetLanguage().toLowerCase(), b.getValue().toLowerCase());
            case INSPECTIONLISTTEMPLATE_GROUP:
               return StringUtils.areEqual(GetGroup().toLowerCase(), b.getValue().toLowerCase());
            case INSPECTIONLIST_CREATIONDATE:
                DateRangeFilter dateRange = (DateRangeFilter)b;
                if (GetCreationDate() == null) {
                    result = false;
                }
                else if (dateRange.getFrom() != null && GetCreationDate().getTime() < dateRange.getFrom().getTime()) {
                    result = false;
                }
                else if (dateRange.getUntil() != null && GetCreationDate().getTime() > dateRange.getUntil().getTime()) {
                    result = false;
                }
                else {
                    result = true;
                }
                return result;
            case  INSPECTIONLIST_ATTRIBUTE_LAST_INSPECTION_DATE:{

                LabelValue labelValue = null;


                DateAttributeFilter df = (DateAttributeFilter)b;
                // Unlike the sort methods, the first matching field that is a date is used. A list
                // without one, or with an empty date, fails the filter.
                for (UUID id : GetStaticAndExtraFields()) {
                    LabelValue val = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(id);
                    if (IdentifierMatcher.matches(val.GetFieldIdentifier(), df.getFieldId()) && val.IsDate()) {
                        labelValue = val;

                        break;
                    }
                }

                if(labelValue == null)
                {
                    return false;
                }

                Date dateAttribute = labelValue.GetValue_AsDate();
                if (dateAttribute == null) {
                    result = false;
                }
                else if (df.getFrom() != null && dateAttribute.getTime() < df.getFrom().getTime()) {
                    result = false;
                }
                else if (df.getUntil() != null && dateAttribute.getTime() > df.getUntil().getTime()) {
                    result = false;
                }
                else {
                    result = true;
                }
                return result;
            }
            case  INSPECTIONLIST_ATTRIBUTE_NEXT_INSPECTION_DATE:{

                LabelValue labelValue = null;
                NextDateAttributeFilter df = (NextDateAttributeFilter)b;
                for (UUID id : GetStaticAndExtraFields()) {
                    LabelValue val = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(id);
                    if (IdentifierMatcher.matches(val.GetFieldIdentifier(), df.getFieldId()) && val.IsDate()) {
                        labelValue = val;

                        break;
                    }
                }

                if(labelValue == null)
                {
                    return false;
                }

                Date dateAttribute = labelValue.GetValue_AsDate();
                if (dateAttribute == null) {
                    result = false;
                }
                else if (df.getFrom()!= null && dateAttribute.getTime() < df.getFrom().getTime()) {
                    result = false;
                }
                else if (df.getUntil()!= null && dateAttribute.getTime() > df.getUntil().getTime()) {
                    result = false;
                }
                else  {
                    result = true;
                }
                return result;
            }


            default:
                return result;
        }
    }

    public String GetLanguage() {
        if (_language == null) {
            _language = "";
        }
        return _language;
    }

    public void SetLanguage(final String language) {
        _language = language;
    }


    public String GetGroup() {
        if (_group == null) {
            _group = "";
        }
        return _group;
    }

    public void SetGroup(final String group) {
        _group = group;
    }


    public Date GetEarliestDeadline() {
        return _earliestDeadline;
    }

    //Return True if changed
    public boolean RefetchMostDangerousAssessment() {
        // Recomputes the count of assessments with a grade above 0, and the most dangerous
        // assessment over all points. Returns true only when either value differs from what was
        // cached before. Each assessment is fetched at most once per call through
        // assessmentsByIds. Several points sharing one assessment therefore cost a single lookup.
        int previousCountDangerousAssessments = (_countDangerousAssessments != null) ? _countDangerousAssessments : 0;
        UUID previousMostDangerousAssessmentId = _mostDangerousAssessment;

        _mostDangerousAssessment = null;
        _countDangerousAssessments = 0;
        Map<UUID, Assessment> assessmentsByIds = new HashMap<UUID, Assessment>();
        for(InspectionSection inspectionSection : GetInspectionSections())
        { for(InspectionPoint inspectionPoint : inspectionSection.GetInspectionPoints())
            {
                if(inspectionPoint.GetAssessmentId() != null){
                    if(!assessmentsByIds.containsKey(  inspectionPoint.GetAssessmentId()))
                    {
                       Assessment assessment = ChecklistActivity.getAppContext().getDatabaseHelper().getAssessment(inspectionPoint.GetAssessmentId());
                        assessmentsByIds.put(inspectionPoint.GetAssessmentId(), assessment);
                    }

                    Assessment checkedAssessment = assessmentsByIds.get(inspectionPoint.GetAssessmentId());

                    if(checkedAssessment.GetDangermentGrade() > 0)
                        _countDangerousAssessments++;

                    if(_mostDangerousAssessment == null)
                        _mostDangerousAssessment = inspectionPoint.GetAssessmentId();

                    else{

                        if(!assessmentsByIds.containsKey(  _mostDangerousAssessment))
                        {
                            Assessment assessment = ChecklistActivity.getAppContext().getDatabaseHelper().getAssessment(_mostDangerousAssessment);
                            assessmentsByIds.put(_mostDangerousAssessment, assessment);
                        }

                        Assessment currentMostDangerousAssessment = assessmentsByIds.get(_mostDangerousAssessment);

                        if (checkedAssessment.GetDangermentGrade() > currentMostDangerousAssessment.GetDangermentGrade()) {

                            _mostDangerousAssessment = checkedAssessment.GetId() ;

                        } else if(checkedAssessment.GetDangermentGrade() == currentMostDangerousAssessment.GetDangermentGrade()){

                            // On equal grades, an assessment whose color is AEAEAE (with or
                            // without a leading '#') gives way to one with any other color.
                            // Between two non-AEAEAE assessments of the same grade, the one met
                            // first stays.
                            if((currentMostDangerousAssessment.GetColor().equals("AEAEAE") || currentMostDangerousAssessment.GetColor().equals("#AEAEAE"))
                                    && !(checkedAssessment.GetColor().equals("AEAEAE") || checkedAssessment.GetColor().equals("#AEAEAE")))
                                _mostDangerousAssessment = checkedAssessment.GetId() ;
                        }
                    }
                }
            }
        }

        if(!UuidUtils.areEqual(previousMostDangerousAssessmentId, _mostDangerousAssessment))
            return true;
        if(_countDangerousAssessments == null &&  previousCountDangerousAssessments > 0)
            return true;
        if(_countDangerousAssessments != null &&  _countDangerousAssessments != previousCountDangerousAssessments)
            return true;

        return false;
    }


    //Return True if changed
    public boolean RefetchAllCachingFieldsTogether() {
        return RefetchAllCachingFieldsTogether(null);
    }
    /**
     * Same result as RefetchMostDangerousAssessment, plus the earliest deadline, in one pass over
     * all points. Unlike that method it fetches assessments from the helper on every comparison,
     * with no per-call cache.
     */
    public boolean RefetchAllCachingFieldsTogether(ProgressListener listener) {
        // A missing deadline is recorded as 0 so the two checks at the end can detect null-to-date
        // and date-to-null changes.
        long previousMostDeadline = (_earliestDeadline != null) ? _earliestDeadline.getTime() : 0;
        int previousCountDangerousAssessments = (_countDangerousAssessments != null) ? _countDangerousAssessments : 0;
        UUID previousMostDangerousAssessmentId = _mostDangerousAssessment;


        _earliestDeadline= null;
        _countDangerousAssessments = 0;
        _mostDangerousAssessment = null;

        for(InspectionSection inspectionSection : GetInspectionSections())
        {        for(InspectionPoint inspectionPoint : inspectionSection.GetInspectionPoints())
            {

                // A cancel returns false after the cached fields were already reset and partly
                // rebuilt. So false does not mean "unchanged" when the listener was cancelled.
                if(CancelCheck.isCancelled(listener))
                {
                    return false;
                }
               // points of type 403 do not count for the earliest deadline
               boolean isDeadlineRelevant = ( inspectionPoint.GetType() == null || !IdentifierMatcher.matches(inspectionPoint.GetType(), 403));

               if (inspectionPoint.GetDeadline() != null && isDeadlineRelevant)
                {

                    if( _earliestDeadline == null ||  inspectionPoint.GetDeadline().getTime() < _earliestDeadline.getTime())
                        _earliestDeadline = inspectionPoint.GetDeadline();
                }


                if(inspectionPoint.GetAssessmentId() != null){
                    if(CancelCheck.isCancelled(listener))
                    {
                        return false;
                    }

                    Assessment checkedAssessment = ChecklistActivity.getAppContext().getDatabaseHelper().getAssessment(inspectionPoint.GetAssessmentId());
                    if(checkedAssessment.GetDangermentGrade() > 0)
                        _countDangerousAssessments++;

                    if(_mostDangerousAssessment == null)
                        _mostDangerousAssessment = inspectionPoint.GetAssessmentId();
                    else{

                        Assessment currentMostDangerousAssessment = ChecklistActivity.getAppContext().getDatabaseHelper().getAssessment(_mostDangerousAssessment);
                        if (checkedAssessment.GetDangermentGrade() > currentMostDangerousAssessment.GetDangermentGrade()) {

                            _mostDangerousAssessment = checkedAssessment.GetId() ;

                        } else if(checkedAssessment.GetDangermentGrade() == currentMostDangerousAssessment.GetDangermentGrade()){

                            if((currentMostDangerousAssessment.GetColor().equals("AEAEAE") || currentMostDangerousAssessment.GetColor().equals("#AEAEAE"))
                                    && !(checkedAssessment.GetColor().equals("AEAEAE") || checkedAssessment.GetColor().equals("#AEAEAE")))
                                _mostDangerousAssessment = checkedAssessment.GetId() ;
                        }
                    }
                }
            }
        }

        if(!UuidUtils.areEqual(previousMostDangerousAssessmentId, _mostDangerousAssessment))
            return true;
        if(_countDangerousAssessments == null &&  previousCountDangerousAssessments > 0)
            return true;
        if(_countDangerousAssessments != null &&  _countDangerousAssessments != previousCountDangerousAssessments)
            return true;
        if(_earliestDeadline != null &&  _earliestDeadline.getTime() != previousMostDeadline)
            return true;
        if(_earliestDeadline == null &&  previousMostDeadline != 0)
            return true;

        return false;
    }


    /**
     * Incremental update of the most dangerous assessment only; the dangerous count is not touched
     * here. A non-null assessment can only raise the cached one, or replace an AEAEAE one of equal
     * grade. Returns false when nothing changed.
     */
    public boolean HandleNewAssessment(Assessment newAssessment) {


        if(_mostDangerousAssessment == null){
            if(newAssessment != null) {
                _mostDangerousAssessment = newAssessment.GetId();
                return true;
            }
        }
        else{
            // Null means the cached value can no longer be trusted, so every point is rescanned
            // with the same grade and color rule. This branch always reports a change, even if the
            // same id is found again.
            if(newAssessment == null)
             {
                 _mostDangerousAssessment = null;
                 for(InspectionSection inspectionSection : GetInspectionSections())
                 {        for(InspectionPoint inspectionPoint : inspectionSection.GetInspectionPoints())
                     {

                         if(inspectionPoint.GetAssessmentId() != null){
                            if(_mostDangerousAssessment == null)
                                 _mostDangerousAssessment = inspectionPoint.GetAssessmentId();
                             else{

                                 Assessment checkedAssessment = ChecklistActivity.getAppContext().getDatabaseHelper().getAssessment(inspectionPoint.GetAssessmentId());
                                 Assessment currentMostDangerousAssessment = ChecklistActivity.getAppContext().getDatabaseHelper().getAssessment(_mostDangerousAssessment);
                                 if (checkedAssessment.GetDangermentGrade() > currentMostDangerousAssessment.GetDangermentGrade()) {

                                     _mostDangerousAssessment = checkedAssessment.GetId() ;

                                     } else if(checkedAssessment.GetDangermentGrade() == currentMostDangerousAssessment.GetDangermentGrade()){

                                     if((currentMostDangerousAssessment.GetColor().equals("AEAEAE") || currentMostDangerousAssessment.GetColor().equals("#AEAEAE"))
                                             && !(checkedAssessment.GetColor().equals("AEAEAE") || checkedAssessment.GetColor().equals("#AEAEAE")))
                                         _mostDangerousAssessment = checkedAssessment.GetId() ;
                                 }
                             }
                         }
                     }
                 }
                 return true;

            } else{
                Assessment currentMostDangerousAssessment = ChecklistActivity.getAppContext().getDatabaseHelper().getAssessment(_mostDangerousAssessment);
                if(newAssessment.GetDangermentGrade() > currentMostDangerousAssessment.GetDangermentGrade())
                {
                    // A higher grade always wins, whatever the color.
                    _mostDangerousAssessment = newAssessment.GetId();
                    return true;
                }else if(newAssessment.GetDangermentGrade() == currentMostDangerousAssessment.GetDangermentGrade()){

                    if((currentMostDangerousAssessment.GetColor().equals("AEAEAE") || currentMostDangerousAssessment.GetColor().equals("#AEAEAE"))
                            && !(newAssessment.GetColor().equals("AEAEAE") || newAssessment.GetColor().equals("#AEAEAE"))){
                        _mostDangerousAssessment = newAssessment.GetId() ;
                        return true;
                    }
                }

            }
        }

        return false;
    }

    public boolean InstancesAreLocked()
    {
        // Templates always answer false and log a warning, whatever the stored flag says.
        if(IsTemplate())
        {
            Log().warn("Asked Template if an Instance value can be edited!", this);
            return false;
        }
        return _instancesNotEditable;
    }

    /**
     * Incremental update of the earliest deadline. A non-null date replaces the cached one only if
     * it is strictly earlier. The type-403 exclusion is applied only in the rescan branch, not to
     * newDeadline.
     */
    public boolean HandleNewDeadline(Date newDeadline) {

        if(_earliestDeadline == null){
            if(newDeadline != null) {

                _earliestDeadline = newDeadline;

                return true;
            }
        }
        else{
            // Null forces a full rescan of all points. This branch always returns true, even if
            // the rescan finds the same date.
            if(newDeadline == null)
            {
                _earliestDeadline = null;
                for(InspectionSection inspectionSection : GetInspectionSections())
                { for(InspectionPoint inspectionPoint : inspectionSection.GetInspectionPoints())
                    {

                        // points of type 403 do not count for the earliest deadline
                        boolean isDeadlineRelevant = ( inspectionPoint.GetType() == null || !IdentifierMatcher.matches(inspectionPoint.GetType(), 403));

                        if(inspectionPoint.GetDeadline() != null && isDeadlineRelevant) {
                            if(_earliestDeadline == null || inspectionPoint.GetDeadline().getTime() < _earliestDeadline.getTime())
                            {
                                _earliestDeadline = inspectionPoint.GetDeadline();
                            }
                        }

                    }
                }
                return true;

            } else if(newDeadline.getTime() < _earliestDeadline.getTime()) {
                _earliestDeadline = newDeadline;
                return true;
            }
        }

        return false;
    }

    /**
     * Order ids that are null are skipped; with no sections the result is 0.
     */
    public int GetLargestOrderId() {
        int order = 0;
        for (IOrdableItem ord : GetOrdables()) {
            if (ord.GetOrderId() == null) {
                continue;
            }
            if (ord.GetOrderId() > order) {
                order = ord.GetOrderId();
            }
        }
        return order;
    }

    @Override
    public List<IOrdableItem> GetOrdables() {
        ArrayList<IOrdableItem> ordables = new ArrayList<IOrdableItem>();
        ordables.addAll(GetInspectionSections());
        return ordables;
    }

    @Override
    public void AddFileAttachment(ArrayList<UUID> attachments) {
        GetFileAttachmentIds().addAll(attachments);
    }

    @Override
    public void AddFileAttachment(UUID fileAttachment) {
        GetFileAttachmentIds().add(fileAttachment);
    }

    @Override
    public void AddFileAttachment(int pos, UUID fileAttachment) {
        // ArrayList.add throws IndexOutOfBoundsException when pos is greater than the current
        // number of attachments.
        GetFileAttachmentIds().add(pos, fileAttachment);
    }

    @Override
    public void ClearFileAttachments() {
        GetFileAttachmentIds().clear();
    }

    @Override
    public void RemoveFileAttachment(UUID fileAttachment) {
        GetFileAttachmentIds().remove(fileAttachment);
    }

    @Override
    public ArrayList<UUID> GetFileAttachmentIds() {
        if (_fileAttachmentIds == null) {
            _fileAttachmentIds = new ArrayList<UUID>();
        }
        return _fileAttachmentIds;
    }

    @Override
    public String GetIdBundleKey() {
        return BUNDLE_KEY_ID;
    }

    @Override
    public void EncodeInto(final Bundle b) {
        b.putParcelable(GetIdBundleKey(), new ParcelUuid(GetId()));
    }

    public static InspectionList DecodeFrom(final Bundle b, AppDatabaseHelper db) {
        // Returns null when the bundle has no id for this key. Otherwise the list is loaded fresh
        // from the database rather than rebuilt from the bundle.
        if (b.containsKey(BUNDLE_KEY_ID)) {
            UUID id = ((ParcelUuid)b.getParcelable(BUNDLE_KEY_ID)).getUuid();
            return db.getInspectionList(id);
        }
        return null;
    }

    /**
     * Returns a copy in collection order, which for a loaded list follows order_id. Adding to or
     * removing from the copy does not change this list.
     */
    public List<InspectionSection> GetInspectionSections() {
        ArrayList<InspectionSection> list = new ArrayList<InspectionSection>();
        if (this._inspectionSections == null) {
            _inspectionSections = new ArrayList<InspectionSection>();
        }
        list.addAll(_inspectionSections);
        return list;
    }


    /**
     * Copies this list with its static fields, sections, extra fields and attachments, storing
     * each part as it goes. The clone keeps the cached count, deadline and most dangerous
     * assessment of the source. A template source becomes the clone's template; otherwise the
     * source's own template is reused. A non-null dontDuplicateParent replaces the source's
     * parent.
     */
    public InspectionList Duplicate(String withTitle,
                                    InspectionItem dontDuplicateParent,
                                    final boolean hasParentBeenChanged,
                                    ProgressListener listener, int offset, int progressToInject

    ) throws Exception {
        Log().debug("==== START Duplicate " + this);

        // When the helper reports all-auto-commit, errors below are logged and null is returned.
        // Otherwise they are rethrown to the caller.
        final boolean alreadyInTransaction = ChecklistActivity.getAppContext().getDatabaseHelper().isAllAutoCommit();

        try{
        UUID templateId = (IsTemplate()) ? GetId() : GetTemplateId();
        InspectionItem parent = GetParent();

        if (dontDuplicateParent != null) {
            parent = dontDuplicateParent;
        }



        InspectionList clone = new InspectionList(parent, templateId);


        if (withTitle != null) {
            clone.SetTitle(withTitle);
        } else {
            clone.SetTitle(GetTitle());
        }

        clone.SetDescription(GetDescription());

        clone.SetDbVersion(GetDbVersion());

        clone.SetCode(GetCode());
        clone.SetPackage(GetPackage());
        clone.SetHideCodeTitle(ShouldHideCodeTitle());

        clone.SetInstancesNotEditable(_instancesNotEditable);
        clone.SetLanguage(GetLanguage());

        clone.SetGroup(GetGroup());
        clone.SetTitleLabelValues(GetTitleLabelValues());
        clone.SetCountDangerousAssessments(GetCountDangerousAssessments());
        // The cached deadline and assessment values are copied, not recomputed, so they describe
        // the source's points until one of the refetch methods runs on the clone.
        clone.SetEarliestDeadline(GetEarliestDeadline());

        clone.SetMostDangerousAssessment(GetMostDangerousAssessment());
        clone.SetIcon(GetIcon());

        // Progress is only reported when both offset and progressToInject are above 0. With
        // progressToInject 60 and offset 20 the steps are 35, 40, 50 and finally 80.
        if(listener != null && offset > 0 && progressToInject > 0)
        {
            // Integer division: progressToInject 10 gives 2 here, 3 at the next step and 5 at the
            // half step.
            listener.setProgress((progressToInject /4) + offset);
        }
        // Cancelling here or later returns null, but rows saved before that point stay stored.
        if(CancelCheck.isCancelled(listener))
            return null;

        for (UUID staticId : GetStaticFields()) {

            LabelValue newLv = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(staticId).Duplicate();

            ChecklistActivity.getAppContext().getDatabaseHelper().saveLabelValue(newLv);

            clone.AddStaticField(newLv.GetId());
        }


        if(listener != null && offset > 0 && progressToInject > 0)
        {
            listener.setProgress((progressToInject /3) + offset);
        }
        if(CancelCheck.isCancelled(listener))
            return null;


        // The clone is stored before the sections are duplicated against it. Extra fields are
        // added afterwards and then written with saveLabelValueHolder.
        ChecklistActivity.getAppContext().getDatabaseHelper().saveInspectionList(clone,false);

        for (InspectionSection section : GetInspectionSections()) {
            section.Duplicate(clone, true, false, listener);
            if(CancelCheck.isCancelled(listener))
                return null;
        }

        if(listener != null && offset > 0 && progressToInject > 0)
        {
            listener.setProgress((progressToInject /2) + offset);
        }

        for (UUID extraId : GetExtraFields()) {

            LabelValue newLv = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(extraId).Duplicate();

            ChecklistActivity.getAppContext().getDatabaseHelper().saveLabelValue(newLv);

            clone.AddExtraField(newLv.GetId());
        }


        ChecklistActivity.getAppContext().getDatabaseHelper().saveLabelValueHolder(clone);

        if (GetFileAttachmentIds().size() > 0) {
            // duplicate fills the clone's temporary attachment list. Those entries are saved
            // one by one, then the clone itself is saved again.
            AttachmentFiles.duplicate(this, clone, listener, false, true);
            for (FileAttachment delayedSaving : clone.GetFromXmlCreatedFileAttachments()) {
                ChecklistActivity.getAppContext().getDatabaseHelper().saveFileAttachment(delayedSaving);
            }
            ChecklistActivity.getAppContext().getDatabaseHelper().saveSettable(clone, true);
        }
        if(listener != null && offset > 0 && progressToInject > 0)
        {
            listener.setProgress(progressToInject + offset);
        }

        return clone;
        }

        catch(Exception e)

        {
            if (!alreadyInTransaction) {
                throw e;
            }
            Log().error("Duplicate InspectionList", e, this);
            return null;

        }
    }
    /**
     * Builds and stores a new user template from this list. Static fields of the source become
     * extra fields of the template. Every copied field gets its value cleared and is made
     * deletable. No template id, code, creation data or cached assessment values are copied.
     */
    public InspectionList DuplicateAsVorlage(final String title,
                                             final ProgressListener listener, int offset, int progressToInject
                                                                                          ) throws Exception {

        boolean alreadyInTransaction = ChecklistActivity.getAppContext().getDatabaseHelper().isAllAutoCommit();
        try{
            InspectionList clone = new InspectionList();
            clone.SetIsTemplate(true);
            clone.SetPackage(GetPackage());
            clone.SetHideCodeTitle(ShouldHideCodeTitle());
            clone.SetDescription(GetDescription());
            clone.SetTitle(title);
            clone.SetIsUserTemplate(true);
            clone.SetLanguage(GetLanguage());
            clone.SetGroup(GetGroup());
            clone.SetIcon(GetIcon());
            clone.SetInstancesNotEditable(_instancesNotEditable);
            clone.SetDbVersion(GetDbVersion());
            clone.SetTitleLabelValues(GetTitleLabelValues());

            for (UUID staticId : GetStaticFields()) {
                LabelValue newLabelValue = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(staticId).Duplicate();
                // Static fields of the source are added as extra fields of the template, so the
                // new template has no static fields.
                newLabelValue.SetIsDeletable(true);
                newLabelValue.SetValue(null);
                ChecklistActivity.getAppContext().getDatabaseHelper().saveLabelValue(newLabelValue);
                clone.AddExtraField(newLabelValue.GetId());
            }

            if(listener != null)
            {
                // Progress runs at 10, 20, 25, 30 and 100 percent of progressToInject, plus
                // offset, with integer division. For progressToInject 50 and offset 10 that gives
                // 15, 20, 22, 25 and 60.
                listener.setProgress((10* progressToInject)/100 + offset);
                if(CancelCheck.isCancelled(listener))
                    return null;
            }

            for (UUID extraId : GetExtraFields()) {
                LabelValue newLabelValue = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(extraId).Duplicate();
                newLabelValue.SetIsDeletable(true);
                newLabelValue.SetValue(null);
                ChecklistActivity.getAppContext().getDatabaseHelper().saveLabelValue(newLabelValue);
                clone.AddExtraField(newLabelValue.GetId());
            }

            if(listener != null)
            {
                listener.setProgress((20 * progressToInject)/100 + offset);
                if(CancelCheck.isCancelled(listener))
                    return null;
            }

            ChecklistActivity.getAppContext().getDatabaseHelper().saveInspectionList(clone, true);

            if(listener != null)
            {
                listener.setProgress((25* progressToInject)/100 + offset);
                if(CancelCheck.isCancelled(listener))
                    return null;
            }

            ChecklistActivity.getAppContext().getDatabaseHelper().saveInspectionList(clone, false);

            if(listener != null)
            {
                listener.setProgress((30 * progressToInject)/100  + offset);
                if(CancelCheck.isCancelled(listener))
                    return null;
            }

            for (InspectionSection inspectionSection : GetInspectionSections()) {

                if(CancelCheck.isCancelled(listener))
                    return null;

                // Sections are duplicated without the listener, so they report no progress of
                // their own. Each copy is refreshed from the database after it is written.
                InspectionSection section = inspectionSection.Duplicate(clone, false, false, null);
                ChecklistActivity.getAppContext().getDatabaseHelper().refreshInspectionSection(section);
            }


            if(listener != null)
            {
                listener.setProgress(progressToInject + offset);
                if(CancelCheck.isCancelled(listener))
                    return null;
            }
            return clone;
        }
        catch( Exception ex)
        {
            if (!alreadyInTransaction) {
                throw ex;
            }
            Log().error("DuplicateAsVorlage InspectionList", ex, this);
            return null;
        }


    }






    /**
     * Same template conversion as DuplicateAsVorlage, but nothing is saved here. Every new object
     * gets a random id up front so the parts can refer to each other. Everything is returned in
     * the ObjectListSet, with the list itself added last.
     */
    public ObjectListSet DuplicateAsVorlageRaw(final String title,
            final ProgressListener listener, int offset, int progressToInject
    ) throws Exception
    {

            ObjectListSet cloneList = new ObjectListSet();
            InspectionList clone = new InspectionList();
            // A random id is set before any field is copied, so the clone can be referenced before
            // it is ever saved.
            clone.SetId(UUID.randomUUID());
            clone.SetIsTemplate(true);
            clone.SetTitle(title);
            clone.SetPackage(GetPackage());
            clone.SetHideCodeTitle(ShouldHideCodeTitle());
            clone.SetDescription(GetDescription());
            clone.SetIsUserTemplate(true);
            clone.SetLanguage(GetLanguage());
            clone.SetGroup(GetGroup());
            clone.SetIcon(GetIcon());
            clone.SetInstancesNotEditable(_instancesNotEditable);
            clone.SetDbVersion(GetDbVersion());
            clone.SetTitleLabelValues(GetTitleLabelValues());

            for (UUID id : GetStaticFields()) {
                LabelValue cloneLabelValue = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(id).Duplicate();
                cloneLabelValue.SetValue(null);
                cloneLabelValue.SetId(UUID.randomUUID());
                cloneLabelValue.SetIsDeletable(true);
                clone.AddExtraField(cloneLabelValue.GetId());
                // Each field copy is held both in the clone's temporary label-value list and in
                // cloneList.LabelValues.
                clone.AddFromXmlCreatedLabelValue(cloneLabelValue);
                cloneList.LabelValues.add(cloneLabelValue);
            }

            if(listener != null)
            {
                listener.setProgress((10* progressToInject)/100 + offset);
                if(CancelCheck.isCancelled(listener))
                    return null;
            }

            for (UUID extrafield : GetExtraFields()) {
                LabelValue cloneLabelValue = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(extrafield).Duplicate();
                cloneLabelValue.SetValue(null);
                cloneLabelValue.SetId(UUID.randomUUID());
                cloneLabelValue.SetIsDeletable(true);
                clone.AddExtraField(cloneLabelValue.GetId());
                clone.AddFromXmlCreatedLabelValue(cloneLabelValue);
                cloneList.LabelValues.add(cloneLabelValue);
            }

            // Progress jumps from 20 to 30 percent with only a cancel check between; no work
            // happens in between.
            if(listener != null)
            {
                listener.setProgress((20 * progressToInject)/100 + offset);
                if(CancelCheck.isCancelled(listener))
                    return null;
            }

            if(listener != null)
            {
                listener.setProgress((30 * progressToInject)/100  + offset);
                if(CancelCheck.isCancelled(listener))
                    return null;
            }

            for (InspectionSection inspectionSection : GetInspectionSections()) {

                ObjectListSet lists  = inspectionSection.DuplicateRaw(clone, false, false, listener);
                if(CancelCheck.isCancelled(listener))
                    return null;
                cloneList.AddAll(lists);
            }


            if(listener != null)
            {
                listener.setProgress(progressToInject + offset);
                if(CancelCheck.isCancelled(listener))
                    return null;
            }

            cloneList.InspectionLists.add(clone);
            return cloneList;


    }

    /**
     * Unsaved copy of this list, returned with all its parts in an ObjectListSet. withTitle and
     * withCode are used as given; null reads back as "" through GetTitle and GetCode. keepIds is
     * only passed on to the sections; the list and its fields always get new random ids.
     */
    public ObjectListSet DuplicateRaw(final String withTitle,
                                      String withCode,
                                      boolean keepIds,
                                      InspectionItem dontDuplicateParent,
                                      final boolean hasParentBeenChanged,
                                      ProgressListener listener, int offset, int progressToInject

    ) throws Exception {

        ObjectListSet cloneList = new ObjectListSet();

        UUID templateId = (IsTemplate()) ? GetId() : GetTemplateId();



        InspectionList clone = new InspectionList(dontDuplicateParent, templateId);


        clone.SetTitle(withTitle);
        clone.SetDescription(GetDescription());
        clone.SetCode(withCode);
        clone.SetPackage(GetPackage());
        clone.SetHideCodeTitle(ShouldHideCodeTitle());
        clone.SetLanguage(GetLanguage());
        // The id is set after the constructor has already linked the template and the parent.
        clone.SetId(UUID.randomUUID());
        clone.SetGroup(GetGroup());
        clone.SetInstancesNotEditable(_instancesNotEditable);
        clone.SetDbVersion(GetDbVersion());
        clone.SetTitleLabelValues(GetTitleLabelValues());
        clone.SetCountDangerousAssessments(GetCountDangerousAssessments());
        clone.SetEarliestDeadline(GetEarliestDeadline());
        clone.SetMostDangerousAssessment(GetMostDangerousAssessment());
        clone.SetIcon(GetIcon());

        if(CancelCheck.isCancelled(listener))
            return null;
        for (UUID staticId : GetStaticFields()) {
            LabelValue cloneLabelValue = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(staticId).Duplicate();

            cloneLabelValue.SetId(UUID.randomUUID());
            // From a template, static fields turn into deletable extra fields. From an instance
            // they stay static fields.
            if(IsTemplate()){
                cloneLabelValue.SetIsDeletable(true);
                clone.AddExtraField(cloneLabelValue.GetId());
            }else {
                clone.AddStaticField(cloneLabelValue.GetId());
            }

            clone.AddFromXmlCreatedLabelValue(cloneLabelValue);
            cloneList.LabelValues.add(cloneLabelValue);
        }


        if(CancelCheck.isCancelled(listener))
            return null;




        for (InspectionSection section : GetInspectionSections()) {
            ObjectListSet cloneSections = section.DuplicateRaw(clone, keepIds, false, listener);
            if(CancelCheck.isCancelled(listener))
                return null;
            cloneList.AddAll(cloneSections);
        }


        // Extra-field copies go only into cloneList.LabelValues, not into the clone's temporary
        // label-value list as the static ones above do.
        for (UUID extraId : GetExtraFields()) {
            LabelValue cloneLabelValue = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(extraId).Duplicate();
            cloneLabelValue.SetId(UUID.randomUUID());
            if(IsTemplate()){
                cloneLabelValue.SetIsDeletable(true);
            }
            clone.AddExtraField(cloneLabelValue.GetId());

            cloneList.LabelValues.add(cloneLabelValue);
        }

        if (GetFileAttachmentIds().size() > 0) {
            // Attachments are copied into the new parent's inspection, or into the templates'
            // folder when the copy has no parent.
            ObjectListSet fileAttachemntList =  AttachmentFiles.duplicateRaw(this, clone, listener, dontDuplicateParent != null ? dontDuplicateParent.GetInspection() : null);

            cloneList.AddAll(fileAttachemntList);
        }

        if(listener != null && offset > 0 && progressToInject > 0)
        {
            listener.setProgress(progressToInject + offset);
        }

        // The clone is also added to the new parent in memory. Without a parent, the constructor
        // leaves the clone's parent unset.
        if(dontDuplicateParent != null){
            dontDuplicateParent.AddInspectionList(clone);
        }
        cloneList.InspectionLists.add(clone);
        return cloneList;
    }


    /**
     * A null count, as allowed by the column, reads as 0.
     */
    public int GetCountDangerousAssessments() {
        return _countDangerousAssessments == null ? 0 : _countDangerousAssessments;
    }

    private void SetCountDangerousAssessments(final Integer countDangerousAssessments) {
        _countDangerousAssessments = countDangerousAssessments;
    }

    public UUID GetMostDangerousAssessment() {
        return _mostDangerousAssessment;
    }

    public void SetMostDangerousAssessment(final UUID mostDangerousAssessment) {
        _mostDangerousAssessment = mostDangerousAssessment;
    }

    private void SetEarliestDeadline(final Date earliestDeadline) {
        _earliestDeadline = earliestDeadline;
    }

    public int GetCountExtraFields() {
        return GetExtraFields().size();
    }

    public int GetCountStaticFields() {
        return GetStaticFields().size();
    }

    @Override
    public String GetIdBundleKey_Unique() {
        return BUNDLE_KEY_ID;
    }

    @Override
    public ArrayList<String> GetXmlProperties() {
        return GetStaticXmlProperties();
    }


    /**
     * Equality is Equals_WithReason with ids and versions both checked, so it also compares the
     * parent id, extra fields and all sections.
     */
    @Override
    public boolean equals(final Object obj) {
        return (Equals_WithReason(obj, false, false) == null);
    }

    @Override
    public Object Get(final String property) {
        // Properties that DbObject.Get answers with a non-null value take precedence over the
        // cases below.
        Object obj = super.Get(property);
        if (obj != null) {
            return obj;
        }
        if (property == null) {
            return null;
        }

        if (property.equals(COL_IS_TEMPLATE)) {
            return IsTemplate();
        }

        if (property.equals(COL_TITLE)) {
            return GetTitle();
        }

        if (property.equals(COL_INSPECTIONITEM_ID)) {
            return GetParent();
        }
        if (property.equals(COL_CODE)) {
            return GetCode();
        } else if (property.equals(COL_EARLIEST_DEADLINE)) {
            return GetEarliestDeadline();
        } else if (property.equals("icon_res_name")) {
            return GetIcon();
        }else if (property.equals(COL_TEMPLATE_ID)) {
            return GetTemplateId();
        }else if (property.equals(COL_CREATIONDATE)) {
            return GetCreationDate();
        }
        else if (property.equals(COL_DESCRIPTION)) {
            return GetDescription();
        }else if (property.equals(COL_COUNT_DANGEROUS_ASSESSMENTS)) {
            return GetCountDangerousAssessments();
        }else if (property.equals(COL_IS_USER_TEMPLATE)) {
            return IsUserTemplate();
        }else if (property.equals(COL_INSTANCES_NOT_EDITABLE)) {
            return _instancesNotEditable;
        }else if (property.equals(COL_LANGUAGE)) {
            return GetLanguage();
        }else if (property.equals(COL_GROUP)) {
            return GetGroup();
        }else if (property.equals(COL_TITLE_LABELVALUES)) {
            return GetTitleLabelValues();
        }else if (property.equals(COL_MOST_DANGEROUS_ASSESSMENT)) {
            return GetMostDangerousAssessment();
        }else if (property.equals("fileattachments")) {
            return GetFileAttachmentIds();
        }else if (property.equals("extrafields")) {
            // Returns the stored set itself, possibly null, not the copy GetExtraFields returns.
            // Changes to it affect this list.
            return _extraFieldIds;
        }else if (property.equals("staticfields")) {
            return _staticFieldIds;
        }else if (property.equals(COL_PACKAGE)) {
            return GetPackage();
        }else if (property.equals(COL_HIDE_CODE_TITLE)) {
            return ShouldHideCodeTitle();
        }



        return null;
    }

    @Override
    public void Set(final String property, final Object value) {
        // Every property goes to DbObject.Set first, then is handled here as well.
        super.Set(property, value);
        if (property == null) {
            return;
        }
        // Is_template and id_template depend on each other. Setting is_template to true clears the
        // template id, and a non-null id_template sets is_template back to false. So the property
        // set last wins. A blank string leaves the flag unchanged.
        if (property.equals(COL_IS_TEMPLATE)) {
            if (value instanceof String) {
                String valTxt = (String) value;
                if (!StringUtils.isBlank(valTxt)) {
                    SetIsTemplate(Boolean.parseBoolean(valTxt));
                }
            } else {
                SetIsTemplate((Boolean) value);
            }
        }else if (property.equals(COL_IS_USER_TEMPLATE)) {
            if (value instanceof String) {
                String valTxt = (String) value;
                if (!StringUtils.isBlank(valTxt)) {
                    SetIsUserTemplate(Boolean.parseBoolean(valTxt));
                }
            } else {
                SetIsUserTemplate((Boolean) value);
            }
        }else if (property.equals(COL_INSTANCES_NOT_EDITABLE)) {
            if (value instanceof String) {
                String valTxt = (String) value;
                if (!StringUtils.isBlank(valTxt)) {
                    SetInstancesNotEditable(Boolean.parseBoolean(valTxt));
                }
            } else {
                SetInstancesNotEditable((Boolean) value);
            }
        }
         else if (property.equals(COL_TITLE)) {
            SetTitle((String) value);
        }
        else if (property.equals(COL_CODE)) {
            SetCode((String) value);
        } else if (property.equals("icon_res_name")) {
            SetIcon((String) value);
        }
        else if (property.equals(COL_DESCRIPTION)) {
            SetDescription((String) value);
        }else if (property.equals(COL_LANGUAGE)) {
            // Null is passed on and reads back as "" through GetLanguage.
            if(value == null) {
                SetLanguage(null);
            }
            else {
                SetLanguage((String) value);
            }
        }else if (property.equals(COL_GROUP)) {
            SetGroup((String) value);
        }else if (property.equals(COL_TITLE_LABELVALUES)) {
            SetTitleLabelValues((String) value);
        }
        else if (property.equals(COL_TEMPLATE_ID)) {
            if (value instanceof String) {
                String valTxt = (String) value;
                if (!StringUtils.isBlank(valTxt)) {
                    SetTemplateId(UuidUtils.parse(valTxt));
                }
            } else {
                SetTemplateId((UUID)value);
            }
        } else if (property.equals(COL_MOST_DANGEROUS_ASSESSMENT)) {
            if (value instanceof String) {
                String valTxt = (String) value;
                if (!StringUtils.isBlank(valTxt)) {
                    SetMostDangerousAssessment(UuidUtils.parse(valTxt));
                }
            } else {
                SetMostDangerousAssessment((UUID)value);
            }
        }else if (property.equals(COL_CREATIONDATE)) {
            if (value != null) {
                if (value instanceof String) {
                    String valTxt = (String) value;
                    if (!StringUtils.isBlank(valTxt)) {
                        SetCreationDate(DateParser.parse(valTxt));
                    }
                } else {
                    SetCreationDate((Date) value);
                }
            } else {
                SetCreationDate(null);
            }
        } else if (property.equals(COL_EARLIEST_DEADLINE)) {
            if (value != null) {
                if (value instanceof String) {
                    String valTxt = (String) value;
                    if (!StringUtils.isBlank(valTxt)) {
                        SetEarliestDeadline(DateParser.parse(valTxt));
                    }
                } else {
                    SetEarliestDeadline((Date) value);
                }
            } else {
                SetEarliestDeadline(null);
            }
        }else if (property.equals(COL_COUNT_DANGEROUS_ASSESSMENTS)) {
            // Unlike the flags and ids above, a blank string clears the count to null instead of
            // leaving it unchanged.
            if (value == null) {
                SetCountDangerousAssessments(null);
            } else if (value instanceof String) {
                String valTxt = (String) value;
                if (!StringUtils.isBlank(valTxt)) {
                    SetCountDangerousAssessments(IdentifierMatcher.parseInteger(valTxt));
                } else {
                    SetCountDangerousAssessments(null);
                }
            } else {
                SetCountDangerousAssessments((Integer) value);
            }
        } else if (property.equals(COL_INSPECTIONITEM_ID)) {
            // A string that fails to parse is only printed and the parent stays as it was. A
            // lookup that finds nothing also leaves the parent unchanged, because SetParent
            // ignores null.
            if (value instanceof String) {
                try {
                    UUID id = UuidUtils.parse((String) value);
                    InspectionItem ii = ChecklistActivity.getAppContext().getDatabaseHelper().getInspectionItem(id);
                    SetParent(ii);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (value instanceof InspectionItem) {
                SetParent((InspectionItem) value);
            }
        }
        else if (property.equals(COL_PACKAGE)) {
            if(value == null) {
                SetPackage(null);
            }
            else {
                SetPackage((String) value);
            }
        }else if (property.equals(COL_HIDE_CODE_TITLE) && value != null) {
            if (value instanceof String) {
                String valTxt = (String) value;
                if (!StringUtils.isBlank(valTxt)) {
                    SetHideCodeTitle(Boolean.parseBoolean(valTxt));
                }
            } else {
                SetHideCodeTitle((Boolean) value);
            }
        }
    }

    @Override
    public String toString() {
        // Also prints the section and field counts, which builds copies of both field sets and the
        // section list.
        return "InspectionList - " + GetId() + " - " + GetCode() + " - " + GetTitle()+ " - " + "Group: "+ GetGroup() + " - " + "DbVersion: "+ GetDbVersion() + " - " +  " - IsTemplate? " + IsTemplate() + " - " + GetTitle() + " - "
                + "StaticFields " +  GetStaticFields().size() + " - " + "ExtraFields: "+ GetExtraFields().size() + " - " + "InspectionItemId: "+ GetParentId() + " - " + "CountDangerousAssessments: "+ GetCountDangerousAssessments()  + " - " + "MostDangerousAssessment: "+ GetMostDangerousAssessment()  + " - " + "EarliestDeadline: "+ GetEarliestDeadline()  + " - " + "InspectionSections: "+ GetInspectionSections().size();
    }


    @Override
    public String GetSearchString() {

        // Field ids, not their values, are appended to the title, so searching by field content
        // does not match here.
        String labels = "";
        for (UUID extrafield : GetStaticAndExtraFields()) {
            labels = labels +  extrafield + " ";
        }
        return GetTitle() + " " + labels;
    }


    @Override
    public UUID GetParentId() {
        if(GetParent() != null)
            return GetParent().GetId();

        return null;
    }

    @Override
    public String GetTitle(Context c)
    {
        // Shown as "code - title"; an empty code is passed to the join as "".
        return StringUtils.join(" - ",GetCode(), GetTitle());
    }

    @Override
    public String GetSubtitle(Context c) {
        return GetStaticAndExtraFieldValues();
    }



    @Override
    public Inspection TryGetCorrespondingInspection() {

        if (IsTemplate()) {
            return null;
        }


        // A copy without a parent in memory is reloaded from the database by its id, and that
        // copy's parent is used.
        if(GetParent() == null){
            InspectionList inspList = ChecklistActivity.getAppContext().getDatabaseHelper().getInspectionList(GetId());
            InspectionItem item = inspList.GetParent();
            if(item != null){
                return item.TryGetCorrespondingInspection();
            }
            return null;
        }

        return GetParent().TryGetCorrespondingInspection();

    }


    /**
     * Returns null when both lists match, otherwise a text naming the first difference. Only
     * extra-field ids are checked, and only when skipId is false; static-field ids are not
     * compared here. Sections are matched in any order, each needing some equal section in the
     * other list.
     */
    public String Equals_WithReason(final Object obj, final boolean skipId, final boolean skipVariableVersions) {

        if (obj == null) {
            return "OtherObj is NULL";
        }
        if (!(obj instanceof InspectionList)) {
            return "OtherObj is not a InspectionList";
        }
        final InspectionList other = (InspectionList) obj;
        if (!UuidUtils.areEqual(GetParentId(), other.GetParentId())) {
            return "ParentId differs";
        }

        for (String prop : GetXmlProperties()) {

            final Object oldVal = this.Get(prop);
            final Object newVal = other.Get(prop);

            // With skipVariableVersions, the properties listed here are ignored. Title, title
            // label values, package, hide-code-title and the cached assessment and deadline values
            // are still compared.
            if (skipId && prop.equals("id")) {
                continue;
            }
            else if (skipVariableVersions && (prop.equals("db_version")
                    || prop.equals(COL_CODE)
                   || prop.equals(COL_IS_TEMPLATE)
                   || prop.equals(COL_DESCRIPTION)
                    || prop.equals(COL_CREATIONDATE)
                    || prop.equals(COL_IS_USER_TEMPLATE)
                    || prop.equals(COL_INSTANCES_NOT_EDITABLE)
                    || prop.equals(COL_TEMPLATE_ID)
                    || prop.equals("icon_res_name")
                      || prop.equals(COL_LANGUAGE)
                     || prop.equals(COL_GROUP)
                   )) {
                continue;
            }
            if (ObjectComparer.areEqual(oldVal, newVal)) {
                continue;
            }

            return "Equals false for " + prop + " - " + oldVal + " - " + newVal;
        }
        if (GetExtraFields().size() != other.GetExtraFields().size()) {
            return "LabelValueFields.size() doesnt equal!";
        }
        // With skipId only the number of extra fields has to match, not their ids.
        if(!skipId) {
            for (UUID extraField : GetExtraFields()) {
                boolean successful = false;
                for (UUID otherField : other.GetExtraFields()) {
                    if (UuidUtils.areEqual(extraField, otherField)) {
                        successful = true;
                        break;
                    }
                }
                if (!successful) {
                    return "Didnt found LabelValue in other obj " + extraField;
                }
            }
        }

        // Section counts must match before any section is compared.
        if (this.GetInspectionSections().size() != other.GetInspectionSections().size()) {
            return "GetInspectionSections.size() doesnt equal!";
        }
                    List<InspectionSection> unmatched = other.GetInspectionSections();
                    for (InspectionSection section : GetInspectionSections()) {
                        boolean successful = false;
                        for (int i = 0; i < unmatched.size(); i++) {
                            if (section.Equals_WithReason(unmatched.get(i), skipId) == null) {
                                successful = true;
                                unmatched.remove(i);
                                break;
                            }
                        }
                        if (!successful) {
                            return "Didnt found InspectionSection in other obj " + section;
                        }
                    }


        return null;
    }


    public String GetPackage() {
        return (_package == null)? "" : _package;
    }

    public void SetPackage(final String aPackage) {
        _package = aPackage;
    }

    public boolean ShouldHideCodeTitle() {
        return _hideCodeTitle;
    }

    public void SetHideCodeTitle(final boolean hideCodeTitle) {
        _hideCodeTitle = hideCodeTitle;
    }

    public void SetInstancesNotEditable(final boolean instancesNotEditable) {
        _instancesNotEditable = instancesNotEditable;
    }

    public boolean IsUserTemplate() {
        return _isUserTemplate;
    }

    public void SetIsUserTemplate(final boolean isUsertemplate) {

        _isUserTemplate = isUsertemplate;

    }

    @Override
    public boolean IsHighlighted() {
        return _isHighlighted;
    }

    @Override
    public void SetHighlighted(final boolean highlight) {
        _isHighlighted = highlight;
    }
}
