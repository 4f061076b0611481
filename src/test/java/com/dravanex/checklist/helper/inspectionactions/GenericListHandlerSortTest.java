/*
 * Checks GenericListHandler.sortItems, which sorts a list of IGenericListItem in place under a
 * FieldKey. The first test uses a stub Row whose sort value depends on the key id. The second uses
 * real InspectionList objects. sorted() copies the rows into a list, sorts them with a null
 * database helper, and returns the list's toString, so each expected order reads as a string of
 * "code/title" pairs.
 */
package com.dravanex.checklist.helper.inspectionactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.dravanex.checklist.data.InspectionList;

import com.dravanex.checklist.data.helper.IGenericListItem;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;
import com.dravanex.checklist.helper.filter.FieldKey;
import com.dravanex.checklist.helper.filter.FilterCriteria;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

/** GenericListHandler.sortItems orders the list by the sort key's field and direction. */
@RunWith(RobolectricTestRunner.class)
public class GenericListHandlerSortTest {

    /**
     * The key id that Row treats as its code field. Any other id makes a Row sort by its title.
     */
    private static final int CODE = 58;

    /** A row whose code is its sort object and whose title breaks ties (FieldKey.FALLBACK). */
    private static class Row implements IGenericListItem {
        final String code;
        final String title;

        Row(String code, String title) {
            this.code = code;
            this.title = title;
        }

        /**
         * Returns the code only when the key id equals CODE, and the title for any other id. A
         * sort that falls back to another key, or breaks ties with one, therefore orders these
         * rows by title.
         */
        @Override public Comparable GetSortObj_BySortType(FieldKey key, AppDatabaseHelper db) {
            return key.getId() == CODE ? code : title;
        }
        /**
         * The compare object is the same as the sort object, so both paths in sortItems see the
         * same values.
         */
        @Override public Comparable GetCompareObj_BySortType(FieldKey key, AppDatabaseHelper db) { return GetSortObj_BySortType(key, db); }
        @Override public String GetSeparatorText(FieldKey key, AppDatabaseHelper db) { return code; }
        @Override public boolean IsHighlighted() { return false; }
        @Override public void SetHighlighted(boolean value) { }
        @Override public int GetViewType() { return 0; }
        @Override public boolean IsSelectable() { return true; }
        @Override public boolean CanBeSelected() { return true; }
        @Override public String GetSearchString() { return code; }
        @Override public boolean IsFilterOk(FilterCriteria criteria) { return true; }
        @Override public Object GetObject() { return this; }
        @Override public UUID GetId() { return null; }

        /**
         * Gives the "code/title" form that the expected strings are written in.
         */
        @Override public String toString() { return code + "/" + title; }
    }

    private static String sorted(FieldKey key, Row... rows) {
        ArrayList<IGenericListItem> items = new ArrayList<>();
        for (Row row : rows) {
            items.add(row);
        }
        // A null helper is enough because Row never uses the db argument.
        GenericListHandler.sortItems(items, key, null);
        return items.toString();
    }

    @Test
    public void sortsByTheKeysFieldInItsDirectionWithTiesByTitle() {
        Row b = new Row("b", "x");
        Row a2 = new Row("a", "z");
        Row a1 = new Row("a", "y");
        Row c = new Row("c", "w");

        FieldKey byCode = new FieldKey(CODE, FieldKey.Kind.ASCENDING, false);
        // The codes b, a, c, a sort ascending to a, a, b, c. The two "a" rows tie on code and are
        // ordered by title, y before z, which gives a/y, a/z, b/x, c/w.
        assertEquals("[a/y, a/z, b/x, c/w]", sorted(byCode, b, a2, c, a1));

        // Switches the key to descending, which reverses the code order to c, b, a.
        byCode.toggleDirection();
        // equal codes keep the title order whichever direction is chosen
        assertEquals("[c/w, b/x, a/y, a/z]", sorted(byCode, b, a2, c, a1));
    }

    @Test
    public void checklistsSortByTheirTitleAndUndatedOnesLast() {
        InspectionList beta = new InspectionList();
        beta.SetTitle("Beta");
        InspectionList alpha = new InspectionList();
        alpha.SetTitle("alpha");
        alpha.SetCreationDate(new Date());
        // Beta, with no creation date, comes first in the input, and alpha, which is dated, comes
        // second.
        ArrayList<IGenericListItem> items = new ArrayList<IGenericListItem>(Arrays.asList(beta, alpha));

        GenericListHandler.sortItems(items, FieldKey.FALLBACK, null);
        // alpha comes first even though 'B' sorts before 'a' in plain String.compareTo order.
        assertSame(alpha, items.get(0));

        // A fresh list in the original order beta, alpha keeps the first sort's result from
        // carrying over.
        items = new ArrayList<IGenericListItem>(Arrays.asList(beta, alpha));
        GenericListHandler.sortItems(items, new FieldKey(16, FieldKey.Kind.ASCENDING, false), null);
        assertSame("a checklist without a creation date sorts after the dated one", alpha, items.get(0));
    }
}
