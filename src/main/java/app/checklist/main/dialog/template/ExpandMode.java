package app.checklist.main.dialog.template;

/**
 * How the text template chooser (TextTemplateDialog) opens for a field: EXPAND shows the field's
 * current text above the templates, so the user sees the text the template will extend;
 * REPLACE shows the templates alone.
 */
public enum ExpandMode {
    EXPAND,
    REPLACE
}
