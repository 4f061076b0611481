/*
 * Tests ExpansionTracker's row list with stub rows that have a random key and a parent link but
 * are never shown. The first test expands a chain of rows and checks what collapsing the top row
 * removes and what stays marked expanded. The second test finds rows by key, instance and type,
 * inserts a row at a position past the end, and removes a row by key.
 */
package app.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.items.Assignee;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ExpansionTrackerTest {

    /** A row with a key and a parent; it is never shown here. */
    private static class Node implements Assignee {
        /**
         * Each node gets its own random key, so a key lookup matches exactly one row.
         */
        final UUID key = UUID.randomUUID();
        final Assignee parent;

        Node(Assignee parent) {
            this.parent = parent;
        }

        @Override
        public int getLayoutId() {
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder createViewHolder(View itemView) {
            // No holder is built, because these tests never bind or display a row.
            return null;
        }

        @Override
        public void bindViewHolder(RecyclerView.ViewHolder holder, ExpansionTracker adapter) {
        }

        @Override
        public UUID getKey() {
            return key;
        }

        @Override
        public Assignee getParent() {
            return parent;
        }
    }

    @Test
    public void collapseRemovesAllDescendantsAndForgetsTheirExpansion() {
        Node top = new Node(null);
        Node child = new Node(top);
        Node grandChild = new Node(child);
        Node other = new Node(null);
        // The four rows start flat in the list, and top and child are marked expanded before the
        // collapse.
        ExpansionTracker adapter = new ExpansionTracker(null, Arrays.asList(top, child, grandChild, other), null);
        adapter.setExpanded(top.key);
        adapter.setExpanded(child.key);

        adapter.collapse(top);

        // Expected: child and grandChild are gone because their parent chains reach top, while
        // other has no parent and stays.
        assertEquals(Arrays.<Assignee>asList(top, other), adapter.getItems());
        assertFalse(adapter.isExpanded(child.key));
        // the node itself stays expanded until its holder clears it
        assertEquals(true, adapter.isExpanded(top.key));
    }

    @Test
    public void rowsAreFoundByKeyAndTypeAndInsertedOutsideTheListAreAppended() {
        Node a = new Node(null);
        Node b = new Node(null);
        // An ArrayList is passed here because this test inserts a row and removes one.
        ExpansionTracker adapter = new ExpansionTracker(null, new ArrayList<>(Arrays.asList(a, b)), null);
        assertEquals(1, adapter.getPositionOfId(b.key));
        // A key that no row has gives -1.
        assertEquals(-1, adapter.getPositionOfId(UUID.randomUUID()));
        assertSame(b, adapter.getNode(b.key));

        Node c = new Node(null);
        // Position 99 lies past the two rows, so c is expected at the end, index 2.
        adapter.insertRow(c, 99, true);
        assertEquals(2, adapter.getPositionOf(c));
        adapter.removeItem(a.key);
        // Once a is removed, b is at index 0, which makes it the first row of type Node.
        assertEquals(0, adapter.getPositionOfType(Node.class));
        assertSame(b, adapter.getItem(0));
    }
}
