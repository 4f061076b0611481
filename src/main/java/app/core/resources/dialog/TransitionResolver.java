package app.core.resources.dialog;

/**
 * Which transition to play for a step from one screen to another: a step between two known
 * screens plays the transition towards the target; a step with an unknown end has none (null),
 * and the caller goes back without one.
 */
public class TransitionResolver {

    public static ScreenTransition.Screen resolve(ScreenTransition.Screen from, ScreenTransition.Screen to) {
        if (from == null || to == null || from == to) {
            return null;
        }
        return to;
    }
}
