/*
 * Reads the app's values/strings.xml relative to the working directory and picks out every string
 * name in it. Each name that StringIds also declares as a public field is checked three ways: its
 * number equals the R.string field of that name, the number resolves back to the same entry name,
 * and its text is not empty. Names without a StringIds field are skipped. At least one name must
 * have been checked, so a file with no matching names fails.
 */
package app.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;


import com.dravanex.checklist.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Every string that the app's res defines keeps the number that StringIds gives it. */
@RunWith(RobolectricTestRunner.class)
public class StringIdsTest {

    @Test
    public void definedStringsKeepTheirIdsAndResolve() throws Exception {
        String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/strings.xml")), "UTF-8");
        // \w+ matches letters, digits and underscores, the characters resource names are made of.
        Matcher m = Pattern.compile("<string name=\"(\\w+)\"").matcher(xml);
        Resources res = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;
        while (m.find()) {
            String name = m.group(1);
            Field field;
            try {
                field = StringIds.class.getField(name);
            } catch (NoSuchFieldException notNamed) {
                continue;
            }
            int id = field.getInt(null);
            assertEquals(name, R.string.class.getField(name).getInt(null), id);
            assertEquals(name, res.getResourceEntryName(id));
            assertFalse(name, res.getString(id).isEmpty());
            checked++;
        }
        assertTrue(checked > 0);
    }
}
