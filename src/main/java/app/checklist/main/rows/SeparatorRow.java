package app.checklist.main.rows;

import app.items.SeparatorItem;

/**
 * A separator with a text between groups of a checklist's rows, such as the dates.
 */
public class SeparatorRow extends SeparatorItem {

    public SeparatorRow(String label, int heightDp, boolean horizontal, int colorRes) {
        super(null, label, null, heightDp, horizontal, colorRes);
    }
}
