package app.core.resources.dialog;

import android.view.View;

import com.dravanex.checklist.activities.base.ChecklistActivity;

/**
 * The animated step between the screens of the inspection hierarchy on back/up navigation: the
 * screen slides out towards the side of the screen it goes to (up the hierarchy to the right, as
 * back does, down to the left) and fades; then the step that the activity kept with addSections
 * runs. Without a screen to animate (or without both ends) the step runs at once.
 */
public class ScreenTransition {

    /** How long the screen takes to slide out, in milliseconds. */
    public static final long DURATION_MS = 250;

    /** The screens of the hierarchy, from the inspection down to a checklist. */
    public enum Screen {
        INSPECTION,
        INSPECTIONITEM,
        INSPECTIONLIST
    }

    public static void play(Screen from, Screen to, final ChecklistActivity activity) {
        final View content = activity.findViewById(android.R.id.content);
        if (from == null || to == null || from == to || content == null || content.getWidth() == 0) {
            activity.runSections();
            return;
        }
        // Going up (a screen nearer the inspection) slides to the right, going down to the left.
        int direction = to.ordinal() < from.ordinal() ? 1 : -1;
        content.animate()
                .translationX(direction * content.getWidth())
                .alpha(0f)
                .setDuration(DURATION_MS)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        activity.runSections();
                        // The screen stays usable if the step did not leave it.
                        content.setTranslationX(0f);
                        content.setAlpha(1f);
                    }
                });
    }
}
