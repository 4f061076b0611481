/*
 * Checks how AssessmentAdapter orders and labels the same three answers in two forms. In the
 * matrix form the answers are sorted by row, then by column, and labelled "column / row", and the
 * answer whose id is passed is marked as current. In the plain form they keep their insertion
 * order, show their titles, and none is marked when no id is passed.
 */
package app.checklist.core.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dravanex.checklist.data.Assessment;
import com.dravanex.checklist.helper.database.DbTestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class AssessmentAdapterTest {

    /**
     * Builds an answer at column x and row y, titled from both digits, so cell(1, 1) is titled
     * "r11".
     */
    private static Assessment cell(int x, int y, String color) {
        Assessment a = new Assessment();
        a.SetId(UUID.randomUUID());
        a.SetXPos(x);
        a.SetYPos(y);
        a.SetColor(color);
        a.SetTitle("r" + x + y);
        return a;
    }

    @Test
    public void matrixPlacesAnswersRowByRowAndMarksTheSharedOne() {
        // The activity is only created and serves as the adapter's first argument.
        DbTestActivity activity = Robolectric.buildActivity(DbTestActivity.class).create().get();
        List<Assessment> answers = new ArrayList<>();
        answers.add(cell(1, 1, "FF0000"));
        answers.add(cell(0, 1, "#FFFF00"));
        Assessment topLeft = cell(0, 0, "00FF00");
        answers.add(topLeft);

        AssessmentAdapter matrix = new AssessmentAdapter(activity, null, answers, true, topLeft.GetId(), true, false);
        assertEquals(topLeft, matrix.getItem(0));
        // The answers were added as (1,1), (0,1), (0,0) and are expected sorted row by row as
        // (0,0), (0,1), (1,1). So item 1 is column 0 of row 1.
        assertEquals("0 / 1", matrix.getText(matrix.getItem(1)));
        assertEquals("1 / 1", matrix.getText(matrix.getItem(2)));
        assertTrue(matrix.isCurrent(topLeft));

        // A plain list keeps the dialog's order and shows the titles; nothing is marked without a shared answer.
        AssessmentAdapter plain = new AssessmentAdapter(activity, null, answers, false, null, true, true);
        // Insertion order is kept, so the first item is cell(1, 1).
        assertEquals("r11", plain.getText(plain.getItem(0)));
        assertFalse(plain.isCurrent(topLeft));
    }
}
