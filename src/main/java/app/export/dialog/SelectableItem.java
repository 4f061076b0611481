package app.export.dialog;

import android.content.Context;

import java.util.UUID;

/**
 * An entry that a selection dialog can list: its id, and the title and subtitle shown in its row.
 */
public interface SelectableItem {
    UUID GetId();

    String GetTitle(Context context);

    String GetSubtitle(Context context);
}
