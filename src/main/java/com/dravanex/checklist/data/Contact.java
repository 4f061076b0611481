/*
 * Maps one row of the contacts table through ORMLite and gives each text column two faces: getters
 * that pass the stored value through StringUtils.normalize, and a string-keyed Get/Set pair that
 * reads and writes the raw field for XML import, export and copying. TEXT_COLUMNS drives the
 * property list, the emptiness check and the copy in DuplicateRaw, so a new address column must be
 * added there as well as to the fields and both switches. Extra field and attachment ids live in
 * serialized lists, while unsaved LabelValue and FileAttachment objects built in memory wait in
 * the temporary lists. Set can resolve an inspection from its id text through the app's database
 * helper.
 */
package com.dravanex.checklist.data;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dravanex.checklist.activities.base.ChecklistActivity;
import com.dravanex.checklist.data.helper.IFileAttachmentable;
import com.dravanex.checklist.data.helper.ISerializable;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.UuidUtils;

import java.util.ArrayList;
import java.util.UUID;

/**
 * An address of an inspection: the customer ("Kunde") or the contractor ("Auftragnehmer"). Each
 * inspection holds one of each; the type column tells them apart. Extra fields are LabelValue
 * ids, and attachments (e.g. a logo) are FileAttachment ids.
 */
@DatabaseTable(tableName = "contacts")
public class Contact extends DbObject implements ISettable, ISerializable, IFileAttachmentable {

    /**
     * Get returns the constant's name, and Set accepts either the constant or that name.
     */
    public enum ContactType {
        CUSTOMER, CONTRACTOR
    }

    /**
     * Each constant is the database column name and the key for Get, Set and the XML property
     * list.
     */
    public static final String COL_INSPECTION_ID = "inspection_id";
    public static final String COL_TYPE = "type";
    public static final String COL_COMPANY = "company";
    public static final String COL_BRANCH_OFFICE = "branch_office";
    public static final String COL_DEPARTMENT = "department";
    public static final String COL_STREET = "street";
    public static final String COL_ADDITION = "addition";
    public static final String COL_ZIP_CODE = "zip_code";
    public static final String COL_CITY = "city";
    public static final String COL_COUNTRY = "country";
    public static final String COL_PHONE = "phone";
    public static final String COL_FAX = "fax";
    public static final String COL_TITLE = "title";
    public static final String COL_NAME_CONTACT_PERSON = "name_contact_person";
    public static final String COL_PHONE_CONTACT_PERSON = "phone_contact_person";
    public static final String COL_FAX_CONTACT_PERSON = "fax_contact_person";
    public static final String COL_EMAIL_CONTACT_PERSON = "email_contact_person";
    public static final String COL_EXTRAFIELDS = "extrafields";
    public static final String COL_FILEATTACHMENTS = "fileattachments";

    /**
     * The address columns, in the order they are printed; IsEmpty_WithoutExtraFields checks them.
     */
    private static final String[] TEXT_COLUMNS = {COL_COMPANY, COL_BRANCH_OFFICE, COL_DEPARTMENT, COL_STREET, COL_ADDITION, COL_ZIP_CODE,
            COL_CITY, COL_COUNTRY, COL_PHONE, COL_FAX, COL_TITLE, COL_NAME_CONTACT_PERSON, COL_PHONE_CONTACT_PERSON, COL_FAX_CONTACT_PERSON,
            COL_EMAIL_CONTACT_PERSON};

    /**
     * Foreign column: ORMLite stores only the owning inspection's id here.
     */
    @DatabaseField(columnName = COL_INSPECTION_ID, foreign = true, canBeNull = true)
    private Inspection _inspection;

    /**
     * May be null; then neither IsCustomer nor IsContractor returns true.
     */
    @DatabaseField(columnName = COL_TYPE, canBeNull = true)
    private ContactType _type;

    @DatabaseField(columnName = COL_COMPANY)
    private String _company;

    @DatabaseField(columnName = COL_BRANCH_OFFICE)
    private String _branchOffice;

    @DatabaseField(columnName = COL_DEPARTMENT)
    private String _department;

    @DatabaseField(columnName = COL_STREET)
    private String _street;

    @DatabaseField(columnName = COL_ADDITION)
    private String _addition;

    @DatabaseField(columnName = COL_ZIP_CODE)
    private String _zipCode;

    @DatabaseField(columnName = COL_CITY)
    private String _city;

    @DatabaseField(columnName = COL_COUNTRY)
    private String _country;

    @DatabaseField(columnName = COL_PHONE)
    private String _phone;

    @DatabaseField(columnName = COL_FAX)
    private String _fax;

    @DatabaseField(columnName = COL_TITLE)
    private String _title;

    @DatabaseField(columnName = COL_NAME_CONTACT_PERSON)
    private String _nameContactPerson;

    @DatabaseField(columnName = COL_PHONE_CONTACT_PERSON)
    private String _phoneContactPerson;

    @DatabaseField(columnName = COL_FAX_CONTACT_PERSON)
    private String _faxContactPerson;

    @DatabaseField(columnName = COL_EMAIL_CONTACT_PERSON)
    private String _emailContactPerson;

    /**
     * The whole id list is kept in one column as a serialized Java object, so the ids inside
     * cannot be queried in SQL.
     */
    @DatabaseField(columnName = COL_EXTRAFIELDS, dataType = DataType.SERIALIZABLE)
    private ArrayList<UUID> _extraFieldIds;

    /**
     * Serialized the same way; the list order is the attachment order, which
     * AddFileAttachment(position, id) can set.
     */
    @DatabaseField(columnName = COL_FILEATTACHMENTS, dataType = DataType.SERIALIZABLE)
    private ArrayList<UUID> _fileAttachmentIds;

    // not stored: objects built in memory (XML import, raw copies), saved with the contact
    private ArrayList<LabelValue> _tempFromXmlCreatedLabelValues;
    private ArrayList<FileAttachment> _tempFromXmlCreatedFileAttachments;

    // Constructor is only for ORMLite
    Contact() {
    }

    /**
     * All text fields start null, and the id lists are created on first access.
     */
    public Contact(Inspection inspection, ContactType type) {
        _inspection = inspection;
        _type = type;
    }

    /**
     * Static so the property list can be had without an instance; it runs id, version, type, then
     * the address columns in TEXT_COLUMNS order.
     */
    public static ArrayList<String> GetStaticXmlProperties() {
        ArrayList<String> props = new ArrayList<String>();
        props.add(COL_ID);
        props.add(COL_DB_VERSION);
        props.add(COL_TYPE);
        for (String column : TEXT_COLUMNS) {
            props.add(column);
        }
        // Extra fields, attachments and the inspection link are not among the properties.
        return props;
    }

    @Override
    public ArrayList<String> GetXmlProperties() {
        return GetStaticXmlProperties();
    }

    /**
     * Copy for newInspection with a random id. Its extra fields are new label values (returned
     * through GetFromXmlCreatedLabelValues) with the same content; attachments are not copied.
     */
    Contact DuplicateRaw(Inspection newInspection) {
        Contact copy = new Contact(newInspection, _type);
        // A random id keeps the copy from clashing with the source row.
        copy.SetId(UUID.randomUUID());
        copy.SetDbVersion(GetDbVersion());
        // Raw values are copied through Get and Set, so text is carried over as stored, not as the
        // getters normalize it.
        for (String column : TEXT_COLUMNS) {
            copy.Set(column, Get(column));
        }
        // Each extra field is loaded from the app's database; an id with no row is skipped, so the
        // copy can end up with fewer extra fields than the source.
        for (UUID fieldId : GetExtraFieldIds()) {
            LabelValue field = ChecklistActivity.getAppContext().getDatabaseHelper().getLabelValue(fieldId);
            if (field == null) {
                continue;
            }
            LabelValue fieldCopy = field.Duplicate();
            // A new id is set here so the copied field never shares the source field's id.
            fieldCopy.SetId(UUID.randomUUID());
            copy.GetExtraFieldIds().add(fieldCopy.GetId());
            // Only its id is on the copy; the object itself waits in the temporary list until it
            // is written.
            copy.GetFromXmlCreatedLabelValues().add(fieldCopy);
        }
        return copy;
    }

    public Inspection GetInspection() {
        return _inspection;
    }

    public void SetInspection(Inspection inspection) {
        _inspection = inspection;
    }

    public ContactType GetType() {
        return _type;
    }

    public boolean IsCustomer() {
        // Compares against the enum, so a null type gives false here and in IsContractor.
        return _type == ContactType.CUSTOMER;
    }

    public boolean IsContractor() {
        return _type == ContactType.CONTRACTOR;
    }

    public String GetCompany() {
        // Each text getter returns the stored value through StringUtils.normalize; Get returns the
        // field unnormalized.
        return StringUtils.normalize(_company);
    }

    public String GetBranchOffice() {
        return StringUtils.normalize(_branchOffice);
    }

    public String GetDepartment() {
        return StringUtils.normalize(_department);
    }

    public String GetStreet() {
        return StringUtils.normalize(_street);
    }

    public String GetAddition() {
        return StringUtils.normalize(_addition);
    }

    public String GetZipCode() {
        return StringUtils.normalize(_zipCode);
    }

    public String GetCity() {
        return StringUtils.normalize(_city);
    }

    public String GetCountry() {
        return StringUtils.normalize(_country);
    }

    public String GetPhone() {
        return StringUtils.normalize(_phone);
    }

    public String GetFax() {
        return StringUtils.normalize(_fax);
    }

    public String GetTitle() {
        return StringUtils.normalize(_title);
    }

    public String GetNameContactPerson() {
        return StringUtils.normalize(_nameContactPerson);
    }

    public String GetPhoneContactPerson() {
        return StringUtils.normalize(_phoneContactPerson);
    }

    public String GetFaxContactPerson() {
        return StringUtils.normalize(_faxContactPerson);
    }

    public String GetEmailContactPerson() {
        return StringUtils.normalize(_emailContactPerson);
    }

    /**
     * True when every address column is blank; extra fields are not looked at.
     */
    public boolean IsEmpty_WithoutExtraFields() {
        // Checks the raw values from Get: all null or blank gives true, while a single filled
        // column, e.g. a zip code "12345", returns false at once.
        for (String column : TEXT_COLUMNS) {
            if (!StringUtils.isBlank((String) Get(column))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The live list of extra field ids (LabelValue rows), never null.
     */
    public ArrayList<UUID> GetExtraFieldIds() {
        // Created on first call and kept in the field, so callers can add to or remove from the
        // returned list and thereby change the contact's own list.
        if (_extraFieldIds == null) {
            _extraFieldIds = new ArrayList<UUID>();
        }
        return _extraFieldIds;
    }

    public ArrayList<LabelValue> GetFromXmlCreatedLabelValues() {
        // Lazily created like the id lists; nothing in this class writes the objects it holds.
        if (_tempFromXmlCreatedLabelValues == null) {
            _tempFromXmlCreatedLabelValues = new ArrayList<LabelValue>();
        }
        return _tempFromXmlCreatedLabelValues;
    }

    @Override
    public ArrayList<UUID> GetFileAttachmentIds() {
        if (_fileAttachmentIds == null) {
            _fileAttachmentIds = new ArrayList<UUID>();
        }
        return _fileAttachmentIds;
    }

    @Override
    public void AddFileAttachment(UUID fileAttachmentId) {
        // No duplicate check: the same id can be added twice.
        GetFileAttachmentIds().add(fileAttachmentId);
    }

    @Override
    public void AddFileAttachment(int position, UUID fileAttachmentId) {
        // position must lie between 0 and the list size, or ArrayList throws
        // IndexOutOfBoundsException.
        GetFileAttachmentIds().add(position, fileAttachmentId);
    }

    @Override
    public void AddFileAttachment(ArrayList<UUID> fileAttachmentIds) {
        // Appends all ids in their given order; a null list throws NullPointerException.
        GetFileAttachmentIds().addAll(fileAttachmentIds);
    }

    @Override
    public void RemoveFileAttachment(UUID fileAttachmentId) {
        // The argument is a UUID, so this is remove(Object): only the first matching id goes, and
        // a missing id changes nothing.
        GetFileAttachmentIds().remove(fileAttachmentId);
    }

    @Override
    public void ClearFileAttachments() {
        GetFileAttachmentIds().clear();
    }

    @Override
    public ArrayList<FileAttachment> GetFromXmlCreatedFileAttachments() {
        if (_tempFromXmlCreatedFileAttachments == null) {
            _tempFromXmlCreatedFileAttachments = new ArrayList<FileAttachment>();
        }
        return _tempFromXmlCreatedFileAttachments;
    }

    @Override
    public void AddFromXmlCreatedFileAttachment(FileAttachment fileAttachment) {
        GetFromXmlCreatedFileAttachments().add(fileAttachment);
    }

    @Override
    public Inspection TryGetCorrespondingInspection() {
        // The owning inspection is held directly, so no lookup is needed.
        return _inspection;
    }

    @Override
    public UUID GetParentId() {
        // Null while the contact has no inspection.
        return _inspection != null ? _inspection.GetId() : null;
    }

    @Override
    public String GetIdBundleKey_Unique() {
        // A fixed key, unlike Assessment, which returns null.
        return "contact_id";
    }

    @Override
    public Object Get(String column) {
        // Base columns come from super.Get; the contact's own columns are read only when that
        // gives null.
        Object result = super.Get(column);
        if (result != null || column == null) {
            return result;
        }
        switch (column) {
            case COL_TYPE:
                // The enum's name, e.g. "CONTRACTOR", which Set turns back into the constant.
                return _type != null ? _type.name() : null;
            case COL_COMPANY:
                // Text columns return the raw field, possibly null, unlike the normalizing
                // getters.
                return _company;
            case COL_BRANCH_OFFICE:
                return _branchOffice;
            case COL_DEPARTMENT:
                return _department;
            case COL_STREET:
                return _street;
            case COL_ADDITION:
                return _addition;
            case COL_ZIP_CODE:
                return _zipCode;
            case COL_CITY:
                return _city;
            case COL_COUNTRY:
                return _country;
            case COL_PHONE:
                return _phone;
            case COL_FAX:
                return _fax;
            case COL_TITLE:
                return _title;
            case COL_NAME_CONTACT_PERSON:
                return _nameContactPerson;
            case COL_PHONE_CONTACT_PERSON:
                return _phoneContactPerson;
            case COL_FAX_CONTACT_PERSON:
                return _faxContactPerson;
            case COL_EMAIL_CONTACT_PERSON:
                return _emailContactPerson;
            case COL_EXTRAFIELDS:
                // The raw field, which can be null, whereas the attachment case goes through the
                // lazy getter and never returns null.
                return _extraFieldIds;
            case COL_FILEATTACHMENTS:
                return GetFileAttachmentIds();
            case COL_INSPECTION_ID:
                // The Inspection object, though Set also takes its id as text.
                return _inspection;
            default:
                return null;
        }
    }

    @Override
    public void Set(String column, Object value) {
        // The base class sees every column first; extra field and attachment ids are not set
        // through this switch, and unknown names are ignored.
        super.Set(column, value);
        if (column == null) {
            return;
        }
        switch (column) {
            case COL_TYPE:
                // A ContactType is used as is; text is trimmed and upper-cased, so " customer "
                // becomes CUSTOMER, and a name that matches no constant makes valueOf throw
                // IllegalArgumentException. Blank text, null or other types keep the current type.
                if (value instanceof ContactType) {
                    _type = (ContactType) value;
                } else if (value instanceof String && !StringUtils.isBlank((String) value)) {
                    _type = ContactType.valueOf(((String) value).trim().toUpperCase());
                }
                break;
            case COL_COMPANY:
                // Text columns need a String or null; null clears the field and any other type
                // throws ClassCastException.
                _company = (String) value;
                break;
            case COL_BRANCH_OFFICE:
                _branchOffice = (String) value;
                break;
            case COL_DEPARTMENT:
                _department = (String) value;
                break;
            case COL_STREET:
                _street = (String) value;
                break;
            case COL_ADDITION:
                _addition = (String) value;
                break;
            case COL_ZIP_CODE:
                _zipCode = (String) value;
                break;
            case COL_CITY:
                _city = (String) value;
                break;
            case COL_COUNTRY:
                _country = (String) value;
                break;
            case COL_PHONE:
                _phone = (String) value;
                break;
            case COL_FAX:
                _fax = (String) value;
                break;
            case COL_TITLE:
                _title = (String) value;
                break;
            case COL_NAME_CONTACT_PERSON:
                _nameContactPerson = (String) value;
                break;
            case COL_PHONE_CONTACT_PERSON:
                _phoneContactPerson = (String) value;
                break;
            case COL_FAX_CONTACT_PERSON:
                _faxContactPerson = (String) value;
                break;
            case COL_EMAIL_CONTACT_PERSON:
                _emailContactPerson = (String) value;
                break;
            case COL_INSPECTION_ID:
                if (value instanceof Inspection) {
                    SetInspection((Inspection) value);
                } else if (value instanceof String) {
                    // Text is taken as an inspection id; when it parses, whatever the database
                    // helper returns for it becomes the inspection.
                    UUID id = UuidUtils.parse((String) value);
                    if (id != null) {
                        SetInspection(ChecklistActivity.getAppContext().getDatabaseHelper().getInspection(id));
                    }
                }
                break;
        }
    }

    @Override
    public String toString() {
        // Calling GetExtraFieldIds here also creates the id list when it was null.
        return "Contact - " + GetId() + " - " + _type + " - " + GetCompany() + " - " + GetNameContactPerson() + " - ParentId: " + GetParentId()
                + " - ExtraFields: " + GetExtraFieldIds().size();
    }
}
