package lib.common.ui.base;

import androidx.fragment.app.FragmentActivity;

/**
 * A list screen that finds an inspection object and opens the inspection at it: by picking it
 * from all objects, by reading an NFC tag, or by scanning its QR code. The search options dialog
 * (app.checklist.core.dialog.ListFilter) offers the three.
 */
public interface ListScreen {

    /** Lists all inspection objects to pick one. */
    void showInspectionItemPicker(FragmentActivity activity);

    /** Reads the object's code from an NFC tag. */
    void showCodeEntryDialog(FragmentActivity activity);

    /** Scans the object's QR code with the camera. */
    void showScannerDialog(FragmentActivity activity);
}
