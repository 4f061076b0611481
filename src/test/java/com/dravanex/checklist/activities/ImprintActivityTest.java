/*
 * Robolectric tests of the imprint screen. Each test builds the activity through setup(), reads
 * its web view and checks the URL that the shadow web view last loaded, then tears the activity
 * down through pause, stop and destroy. The first test also opens the bundled asset behind the
 * imprint URL and reads its first byte. The second test drives the menu handler directly and then
 * searches the libraries dialog's view tree for a text.
 */
package com.dravanex.checklist.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.checklist.core.R;

import com.dravanex.checklist.custom_views.LiveWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ImprintActivityTest {

    @Test
    public void loadsTheImprintPageFromTheAssets() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // initial page has already been requested when the URL is read below.
        ActivityController<ImprintActivity> controller = Robolectric.buildActivity(ImprintActivity.class).setup();
        ImprintActivity imprint = controller.get();
        LiveWebView webView = (LiveWebView) imprint.findViewById(R.id.webview);

        String url = imprint.getString(R.string.imprint_url);
        // The shadow web view only records the last URL passed to it and renders nothing, so this
        // compares the requested URL, not displayed content.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        assertTrue(url.startsWith("file:///android_asset/"));
        try (InputStream page = imprint.getAssets().open(url.substring("file:///android_asset/".length()))) {
            // read() returns -1 at the end of the stream, so a result above zero needs at least
            // one byte, and that byte must also be non-zero.
            assertTrue(page.read() > 0);
        }
        controller.pause().stop().destroy();
    }

    @Test
    public void popupItemsLoadContactAndTermsAndShowTheLibraries() {
        ActivityController<ImprintActivity> controller = Robolectric.buildActivity(ImprintActivity.class).setup();
        ImprintActivity imprint = controller.get();
        LiveWebView webView = (LiveWebView) imprint.findViewById(R.id.webview);

        // A RoboMenuItem carrying only the id is passed straight to handleMenuItem, so the popup
        // itself is never shown.
        imprint.handleMenuItem(new RoboMenuItem(R.id.contact));
        assertEquals(imprint.getString(R.string.contact_url), shadowOf(webView).getLastLoadedUrl());
        imprint.handleMenuItem(new RoboMenuItem(R.id.nutzungsbedingungen));
        assertEquals(imprint.getString(R.string.nutzungsbedingungen_url), shadowOf(webView).getLastLoadedUrl());

        imprint.handleMenuItem(new RoboMenuItem(R.id.libraries));
        // Running the queued main-looper tasks lets a dialog posted by the handler appear before
        // getLatestDialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The whole decor view is searched because the matching text may sit at any depth of the
        // dialog layout; a substring match is enough.
        TextView libraries = findTextView(dialog.getWindow().getDecorView(), "ORMLite");
        assertNotNull(libraries);
        controller.pause().stop().destroy();
    }

    /**
     * Depth-first search in child order. It returns the first TextView whose text contains the
     * part and null if there is none. Subclasses such as Button also match, and String.valueOf
     * turns a null text into "null".
     */
    private static TextView findTextView(android.view.View view, String part) {
        if (view instanceof TextView && String.valueOf(((TextView) view).getText()).contains(part)) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findTextView(group.getChildAt(i), part);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
