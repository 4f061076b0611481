package app.checklist.core.dialogs;

/**
 * The scope a screen of the session works in; SessionStack lists the scopes open now.
 */
public final class SessionScope {

    private SessionScope() {
    }

    public enum Kind {
        INSPECTION,
        INSPECTIONITEM,
        INSPECTIONLIST
    }
}
