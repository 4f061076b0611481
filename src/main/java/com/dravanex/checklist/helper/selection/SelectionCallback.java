package com.dravanex.checklist.helper.selection;

import java.util.UUID;

/**
 * The multi-select state of a list, as its rows see it: whether selection mode is on and which
 * entries (by id) are selected. A long press on a row turns the mode on.
 */
public interface SelectionCallback {

    boolean isSelectionMode();

    void setSelectionMode(boolean selectionMode);

    boolean isSelected(UUID id);

    void setSelected(UUID id, boolean selected);
}
