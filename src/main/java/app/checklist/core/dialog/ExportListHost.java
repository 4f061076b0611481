package app.checklist.core.dialog;

/**
 * A list screen whose multi-select bar offers sharing: the selected entries are queued in
 * ExportQueue.pending and written and shared as a file (GenericListHandler shows the share
 * button only on such screens).
 */
public interface ExportListHost {
}
