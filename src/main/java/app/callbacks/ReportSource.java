/*
 * Supplies the section and row field keys of a report, builds a name for each inspection, fills an
 * item through the database helper, and reports whether it is finished.
 */
package app.callbacks;

import com.dravanex.checklist.data.Inspection;
import com.dravanex.checklist.data.InspectionItem;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.filter.FieldKey;

import java.util.ArrayList;

public interface ReportSource {
    ArrayList<FieldKey> getSections();
    ArrayList<FieldKey> getRows();
    String buildName(Inspection inspection);
    void fillItem(InspectionItem item, AppDatabaseHelper helper) throws Exception;
    boolean isFinished();
}
