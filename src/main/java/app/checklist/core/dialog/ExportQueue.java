package app.checklist.core.dialog;

import com.dravanex.checklist.data.helper.IGenericListItem;

import java.util.ArrayList;

/**
 * The entries chosen in a list for the next export: the share button of the multi-select bar
 * (BottomShareListener) fills it and its share actions read it. The main screen drops whatever an
 * earlier screen left in it.
 */
public final class ExportQueue {

    /** The queued entries, in list order. */
    public static final ArrayList<IGenericListItem> pending = new ArrayList<>();

    private ExportQueue() {
    }
}
