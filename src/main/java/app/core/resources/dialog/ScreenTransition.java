package app.core.resources.dialog;

import com.dravanex.checklist.activities.base.ChecklistActivity;

/**
 * The animated step between the screens of the inspection hierarchy on back/up navigation.
 * Minimal version (written with the base activities of issue 3; issue 12 owns the animation):
 * play runs the step that the activity kept with addSections at once, without an animation.
 */
public class ScreenTransition {

    /** The screens of the hierarchy, from the inspections list down to a point. */
    public enum Screen {
        INSPECTION,
        INSPECTIONITEM,
        INSPECTIONLIST
    }

    public static void play(Screen from, Screen to, ChecklistActivity activity) {
        activity.runSections();
    }
}
