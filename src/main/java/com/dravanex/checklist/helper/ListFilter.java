package com.dravanex.checklist.helper;

/**
 * Work that {@code ChecklistActivity.runTask} runs on a background thread while a progress
 * dialog shows. The returned flag is handed to the task's callback as its result
 * ({@link Boolean}); false means the work failed or was given up.
 */
public interface ListFilter {
    boolean execute(ProgressListener progress);
}
