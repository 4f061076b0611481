package app.export.dialog;

import java.util.List;

/**
 * Supplies the entries of a ListDialog of one kind (ChecklistActivity.getSelectableItems).
 */
public interface ItemProvider {
    List<SelectableItem> getItems(ListDialog.DialogKind kind);
}
