/*
 * Shows a SelectionDialog over HelpActivity with two HelpValue entries. It checks that tapping an
 * entry passes that entry to the SelectionListener and leaves the dialog open, and that only
 * dismiss closes it. findList digs the dialog's ListView out of its window's view tree so the tap
 * can be simulated.
 */
package app.checklist.core.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import app.export.dialog.SelectableItem;
import app.export.dialog.SelectionListener;

import com.dravanex.checklist.activities.HelpActivity;
import com.dravanex.checklist.data.dialoglistelements.HelpValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectionDialogTest {

    @Test
    public void aTapHandsTheEntryBackAndTheListenerDecidesWhenToClose() {
        ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class).setup();
        ArrayList<SelectableItem> items = new ArrayList<>();
        items.add(new HelpValue("A", UUID.randomUUID()));
        items.add(new HelpValue("B", UUID.randomUUID()));
        // A one-element array lets the anonymous listener record the tapped entry.
        final SelectableItem[] chosen = {null};

        SelectionDialog selection = new SelectionDialog();
        selection.show(items, true, null, new SelectionListener() {
            @Override
            public void onSelected(SelectableItem item) {
                chosen[0] = item;
            }
        }, controller.get());
        // Runs pending main-thread work so the dialog is showing before ShadowDialog is asked for
        // it.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = findList(dialog.getWindow().getDecorView());
        // getView builds the row for position 1 ("B") to pass as the clicked view, and the
        // position and id given are both 1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertEquals(items.get(1), chosen[0]);
        // The tap alone does not close the dialog, and this listener does not close it either.
        assertTrue(dialog.isShowing());

        selection.dismiss();
        assertTrue(!dialog.isShowing());
        // Takes the activity through pause, stop and destroy after the checks.
        controller.pause().stop().destroy();
    }

    /**
     * Depth-first search over nested ViewGroups that returns the first ListView found, or null
     * when the tree has none.
     */
    private static ListView findList(android.view.View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
