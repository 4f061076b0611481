package com.dravanex.checklist.data;

import android.webkit.MimeTypeMap;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.dravanex.checklist.data.helper.ISerializable;
import com.dravanex.checklist.data.helper.ISettable;
import com.dravanex.checklist.helper.DateParser;
import com.dravanex.checklist.helper.StringUtils;
import com.dravanex.checklist.helper.UuidUtils;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

/**
 * The record of a file (photo, video, signature, document) attached to an object. Attachment
 * files are named after the record's id ("&lt;id&gt;.&lt;extension&gt;"), so the id links the
 * two.
 */
@DatabaseTable(tableName = "fileattachments")
public class FileAttachment extends DbObject implements ISettable, ISerializable {

    public static final String COL_TITLE = "title";
    public static final String COL_MIME_TYPE = "mime_type";
    public static final String COL_EXTENSION = "extension";
    public static final String COL_CREATION_DATE = "creation_date";

    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    @DatabaseField(columnName = COL_TITLE)
    private String _title;

    @DatabaseField(columnName = COL_MIME_TYPE)
    private String _mimeType;

    @DatabaseField(columnName = COL_EXTENSION)
    private String _extension;

    @DatabaseField(columnName = COL_CREATION_DATE)
    private Date _creationDate;

    // Constructor is only for ORMLite
    FileAttachment() {
    }

    private FileAttachment(UUID id, String title, String mimeType, String extension) {
        SetId(id);
        _title = title;
        _mimeType = mimeType;
        _extension = extension;
        _creationDate = new Date();
    }

    /**
     * Record for a file named "&lt;uuid&gt;.&lt;ext&gt;": the id is taken from the name (a random
     * one when the name is no id); a null mime type is guessed from the extension.
     */
    public static FileAttachment GetFrom(File file, String mimeType) {
        if (file == null) {
            return null;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String baseName = dot >= 0 ? name.substring(0, dot) : name;
        String extension = dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
        UUID id = UuidUtils.parse(baseName);
        if (id == null) {
            id = UUID.randomUUID();
        }
        if (StringUtils.isEmpty(mimeType)) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return new FileAttachment(id, name, StringUtils.isEmpty(mimeType) ? DEFAULT_MIME_TYPE : mimeType, extension);
    }

    /**
     * Record for the file at path, shown under title; the mime type follows the extension. Null
     * for a null path.
     */
    public static FileAttachment GetFrom(String path, String title) {
        if (path == null) {
            return null;
        }
        FileAttachment attachment = GetFrom(new File(path), (String) null);
        if (!StringUtils.isEmpty(title)) {
            attachment._title = title;
        }
        return attachment;
    }

    /**
     * A new record for the file that takes title, mime type and extension from the stored record of
     * that file when there is one. It is a separate object, so the caller may give it a new id.
     */
    public static FileAttachment GetFrom(File file, AppDatabaseHelper db) {
        FileAttachment fromFile = GetFrom(file, (String) null);
        if (fromFile == null || db == null) {
            return fromFile;
        }
        FileAttachment stored = db.getFileAttachment(fromFile.GetId());
        if (stored == null) {
            return fromFile;
        }
        FileAttachment copy = new FileAttachment(stored.GetId(), stored._title, stored._mimeType, stored._extension);
        copy.SetDbVersion(stored.GetDbVersion());
        return copy;
    }

    public String GetTitle() {
        return StringUtils.normalize(_title);
    }

    /**
     * Never null; unknown files are "application/octet-stream".
     */
    public String GetMimeType() {
        return StringUtils.isEmpty(_mimeType) ? DEFAULT_MIME_TYPE : _mimeType;
    }

    public String GetExtension() {
        return StringUtils.normalize(_extension);
    }

    @Override
    public ArrayList<String> GetXmlProperties() {
        ArrayList<String> props = new ArrayList<String>();
        props.add(COL_ID);
        props.add(COL_DB_VERSION);
        props.add(COL_TITLE);
        props.add(COL_MIME_TYPE);
        props.add(COL_EXTENSION);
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
            case COL_TITLE:
                return _title;
            case COL_MIME_TYPE:
                return _mimeType;
            case COL_EXTENSION:
                return _extension;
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
            case COL_TITLE:
                _title = (String) value;
                break;
            case COL_MIME_TYPE:
                _mimeType = (String) value;
                break;
            case COL_EXTENSION:
                _extension = (String) value;
                break;
            case COL_CREATION_DATE:
                if (value instanceof String) {
                    if (!StringUtils.isBlank((String) value)) {
                        _creationDate = DateParser.parse((String) value);
                    }
                } else {
                    _creationDate = (Date) value;
                }
                break;
        }
    }

    /**
     * Attachments are linked from their owners by id only.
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
        return "FileAttachment - " + GetId() + " - " + _title + " - " + _mimeType + " - " + _extension;
    }
}
