/*
 * Walks a fresh install through its first screens under Robolectric, with native graphics on a
 * fixed 360x640dp xhdpi screen. The launcher runs its start-up checks and finishes. The tour is
 * then built from the intent the launcher started and jumped to its last page, whose start button
 * opens the login. A login attempt then waits until the message view appears. Each step gets the
 * next activity's intent through shadowOf(...).getNextStartedActivity(), so the steps must run in
 * this order. Database counts and the login answer are printed, and each screen is drawn to a PNG.
 */
package com.dravanex.checklist;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.checklist.core.R;

import com.dravanex.checklist.activities.LoginRegisterActivity;
import com.dravanex.checklist.activities.StartActivity;
import com.dravanex.checklist.activities.TourActivity;
import com.dravanex.checklist.helper.database.AppDatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Starts the app on the host (Robolectric) as a device would on an empty install:
 * <pre>mvn -B test -Dtest=StartApp</pre>
 * The launcher runs the start-up checks, the intro tour follows, its last page opens the login,
 * and a login is sent to the licence server (its stand-in refuses it). What the checks imported and
 * the login's answer are printed; screenshots go to target/start-1-launcher.png,
 * target/start-2-tour.png and target/start-3-login.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // Taken before waiting, while the launcher's latest dialog may still be up; screenshot
        // leaves it out if it is null or already closed.
        screenshot(start, ShadowDialog.getLatestDialog(), "start-1-launcher.png");
        // The launcher finishes itself once its checks end, and waiting for that makes the
        // database counts printed below complete.
        waitUntil(start::isFinishing);

        AppDatabaseHelper db = start.getDatabaseHelper();
        System.out.println("Start-up checks imported: " + db.countAssessmentLists() + " assessment lists ("
                + db.getAllAssessments().size() + " answers), " + db.countTemplateLists() + " checklist templates, "
                + db.countTextTemplates() + " text templates, " + db.countInspections() + " sample inspections ("
                + db.countInspectionItems() + " objects)");

        // Built from the intent the launcher started, so the tour receives the same extras it
        // would get on a device.
        TourActivity tour = Robolectric.buildActivity(TourActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
        screenshot(tour, null, "start-2-tour.png");
        ViewPager pager = tour.findViewById(R.id.pager);
        // Jumps to the last page without smooth scrolling; the idle lets the pager create that
        // page's fragment before the loop below looks for it.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        idle();
        for (Fragment page : tour.getSupportFragmentManager().getFragments()) {
            // Only the page whose arguments set is_start_btn carries the button that leads on to
            // the login.
            if (page.getArguments().getBoolean("is_start_btn")) {
                page.getView().findViewById(R.id.button).performClick();
            }
        }

        LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class, shadowOf(tour).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("inspector@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret12");
        login.findViewById(R.id.login).performClick();
        final TextView message = login.findViewById(R.id.message);
        // The login answer arrives after background work, so the loop idles until the message view
        // is shown.
        waitUntil(() -> message.getVisibility() == View.VISIBLE);
        System.out.println("Login answer: " + message.getText());
        screenshot(login, null, "start-3-login.png");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 3000 rounds of a 10 ms sleep plus an idle, about 30 seconds, before the
        // assertion below fails with "timed out".
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Draws the activity's window, and the dialog in front of it if one is given, into a PNG under target/. */
    private static void screenshot(Activity activity, Dialog dialog, String name) throws Exception {
        idle();
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which the qualifiers fix: at xhdpi,
        // 360x640dp gives 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View front = dialog.getWindow().getDecorView();
            // Dims the activity with black at alpha 0x66 (about 40%), then centres the dialog; for
            // example, a 600-pixel-wide dialog on a 720-pixel screen is shifted right by 60.
            canvas.drawARGB(0x66, 0, 0, 0);
            canvas.translate((root.getWidth() - front.getWidth()) / 2f, (root.getHeight() - front.getHeight()) / 2f);
            front.draw(canvas);
        }
        File file = new File("target", name);
        // Creates target/ when it is missing, so the first run can write its file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getPath());
    }
}
