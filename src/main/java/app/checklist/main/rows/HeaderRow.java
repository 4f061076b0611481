package app.checklist.main.rows;

import app.items.SeparatorItem;

/**
 * The heading of a group of a checklist template's rows (infos, properties, content): its text
 * over a coloured line.
 */
public class HeaderRow extends SeparatorItem {

    public HeaderRow(String label, int heightDp, boolean horizontal, int colorRes) {
        super(null, label, null, heightDp, horizontal, colorRes);
    }
}
