/*
 * Supplies text for an inspection item, either alone or in the context of a list, and reports
 * whether that text is editable.
 */
package app.callbacks;

import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.data.InspectionList;

public interface ItemTextProvider {
    String getItemText(InspectionItem item);
    String getItemTextFor(InspectionItem item, InspectionList list);
    boolean isEditable();
}
