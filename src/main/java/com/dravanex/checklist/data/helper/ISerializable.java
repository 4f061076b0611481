package com.dravanex.checklist.data.helper;

import java.util.ArrayList;
import java.util.UUID;

/**
 * An object written to and read from XML: GetXmlProperties names the columns, Get and Set move
 * their values, and the parent id links it to the object it belongs to.
 */
public interface ISerializable {
    UUID GetId();

    ArrayList<String> GetXmlProperties();

    Object Get(String column);

    void Set(String column, Object value);

    UUID GetParentId();

    /**
     * Key that names this type in bundles and exports; null when the type has none.
     */
    String GetIdBundleKey_Unique();
}
