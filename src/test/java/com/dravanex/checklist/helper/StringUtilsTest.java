package com.dravanex.checklist.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void sanitizeRemovesControlCharactersOfAScannedCodeAndReportsThem() {
        Pair<String, Boolean> result = StringUtils.sanitize("AB\u0000-12\n", false);

        assertEquals("AB-12", result.first);
        assertFalse(result.second);
        assertTrue(StringUtils.sanitize("AB-12", false).second);
    }

    @Test
    public void joinLeavesOutEmptyParts() {
        assertEquals("Code | Name", StringUtils.join(" | ", "", "Code", null, "Name"));
    }

    @Test
    public void sortKeysOrderNumbersByValue() {
        assertTrue(StringUtils.truncate("2", 8).compareTo(StringUtils.truncate("10", 8)) < 0);
        assertEquals(StringUtils.truncate("123456789", 8), StringUtils.truncate("12345678x", 8));
    }
}
