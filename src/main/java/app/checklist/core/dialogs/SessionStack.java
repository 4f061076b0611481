package app.checklist.core.dialogs;

import java.util.ArrayList;
import java.util.List;

/**
 * The scopes the session has open, outermost first. A screen that opens one inspection resets it
 * to that single scope.
 */
public final class SessionStack {

    public static final List<SessionScope.Kind> entries = new ArrayList<>();

    private SessionStack() {
    }
}
