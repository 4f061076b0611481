/*
 * Callback contract for assigning or removing a contact, or assigning an inspection item, to an
 * assignee; each call also receives the full assignee list.
 */
package app.callbacks;

import app.items.Assignee;

import com.dravanex.checklist.data.Contact;
import com.dravanex.checklist.data.InspectionItem;

import java.util.List;

public interface AssignmentHandler {
    void assignContact(Contact item, Assignee assignee, List<Assignee> assignees);
    void removeContact(Contact item, Assignee assignee, List<Assignee> assignees);
    void assignItem(InspectionItem item, Assignee assignee, List<Assignee> assignees);
}
