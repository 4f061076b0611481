package com.dravanex.checklist.helper;

/**
 * How database save errors are treated app-wide: normally an error of a save is thrown to the
 * caller; while errors are silent (for example during a bulk import that should go on past a bad
 * row) it is only logged. Reached through ChecklistActivity.getErrorHandler().
 */
public class ErrorHandler {

    private volatile boolean silentErrors = false;

    public boolean isSilentErrors() {
        return silentErrors;
    }

    public void setSilentErrors(boolean silentErrors) {
        this.silentErrors = silentErrors;
    }
}
