package com.dravanex.checklist.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import app.resources.StringIds;

import com.dravanex.checklist.activities.ImprintActivity;

/**
 * A screen that has an on-screen help layer. The help menu offers it and the video tutorials.
 */
public interface HelpListener {

    /** Shows the help layer over the screen now. */
    void showHelpOverlay();

    /** Shows the help layer when the help settings ask for it (on the first visit, or always). */
    void showOverscreenHelpIfNeeded();

    /**
     * Opens the video tutorials page (videotutorials_url, a page in the app's assets) in the app's
     * web view screen.
     */
    default void showVideoTutorials() {
        if (this instanceof Activity) {
            Activity activity = (Activity) this;
            Uri page = Uri.parse(activity.getResources().getString(StringIds.videotutorials_url));
            activity.startActivity(new Intent(Intent.ACTION_VIEW, page, activity, ImprintActivity.class));
        }
    }
}
