package app.checklist.core.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.resources.StringIds;

import lib.common.ui.base.ListScreen;

/**
 * The search options of a ListScreen (its "find inspection object" menu item): pick the object
 * from all objects, scan its QR code or read its NFC tag. The choice goes to the screen, which
 * then opens the inspection at the object found. (Not the background work of runTask, which is
 * com.dravanex.checklist.helper.ListFilter.)
 */
public class ListFilter extends DialogFragment {

    /** The entries, in the order shown. */
    static final int PICK = 0;
    static final int QR_CODE = 1;
    static final int NFC = 2;

    public static ListFilter newInstance() {
        return new ListFilter();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        CharSequence[] entries = new CharSequence[]{
                getString(StringIds.pruefobjekt_erstellen_suche),
                getString(StringIds.qrcode_scannen),
                getString(StringIds.nfc_scannen)
        };
        return new AlertDialog.Builder(requireActivity())
                .setTitle(StringIds.pruefobjekt_suchen)
                .setItems(entries, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        choose(which);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    void choose(int which) {
        FragmentActivity activity = getActivity();
        if (!(activity instanceof ListScreen)) {
            return;
        }
        ListScreen screen = (ListScreen) activity;
        switch (which) {
            case PICK:
                screen.showInspectionItemPicker(activity);
                break;
            case QR_CODE:
                screen.showScannerDialog(activity);
                break;
            case NFC:
                screen.showCodeEntryDialog(activity);
                break;
            default:
                break;
        }
    }
}
