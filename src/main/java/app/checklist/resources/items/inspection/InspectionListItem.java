package app.checklist.resources.items.inspection;

import app.export.dialog.SelectionListener;
import app.template.list.TemplateListItem;

import com.dravanex.checklist.data.InspectionList;

/**
 * A template at the top of the template chooser's list (TemplateListLoader): a template row of
 * the template tree with no group node above it. A tap hands the template to the listener.
 */
public class InspectionListItem extends TemplateListItem {

    public InspectionListItem(InspectionList list) {
        super(list, null);
    }

    public void setSelectionListener(SelectionListener listener) {
        setListener(listener);
    }
}
