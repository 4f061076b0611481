/*
 * Reopens the list dialog with the title, kind, rows, listener, activity and selection mode kept
 * in the given ConfirmClickListener; it serves as the OK action of the notice shown when nothing
 * was selected.
 */
package app.export.dialog;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {

    final ConfirmClickListener confirmListener;

    RetryClickListener(ConfirmClickListener confirmClickListener) {
        confirmListener = confirmClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ListDialog.showDialog(confirmListener.titleRes, confirmListener.kind, confirmListener.list, confirmListener.listener, confirmListener.activity, confirmListener.multiSelect);
    }
}
