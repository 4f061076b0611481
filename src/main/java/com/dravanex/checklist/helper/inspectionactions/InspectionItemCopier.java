package com.dravanex.checklist.helper.inspectionactions;

import com.dravanex.checklist.data.InspectionItem;

/**
 * Copies an inspection object that a search found into the inspection on screen, with or
 * without its photos and files, and hands the copy to the callback.
 */
public interface InspectionItemCopier {
    void copy(InspectionItem item, boolean alsoCopyImages, InspectionItemCallback callback);
}
