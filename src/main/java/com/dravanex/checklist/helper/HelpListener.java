package com.dravanex.checklist.helper;

import android.app.Activity;
import android.content.Intent;

import com.dravanex.checklist.activities.HelpActivity;

/**
 * A screen that has an on-screen help layer. The help menu offers it and the video tutorials.
 */
public interface HelpListener {

    /** Shows the help layer over the screen now. */
    void showHelpOverlay();

    /** Shows the help layer when the help settings ask for it (on the first visit, or always). */
    void showOverscreenHelpIfNeeded();

    /** Opens the help screen, where the tutorials and help options are. */
    default void showVideoTutorials() {
        if (this instanceof Activity) {
            Activity activity = (Activity) this;
            activity.startActivity(new Intent(activity, HelpActivity.class));
        }
    }
}
