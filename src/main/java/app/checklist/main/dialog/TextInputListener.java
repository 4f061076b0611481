package app.checklist.main.dialog;

/**
 * Gets the text that a one-field input dialog (ValueInputDialog) accepted with OK, e.g. the
 * name of a new checklist template.
 */
public interface TextInputListener {

    void onTextEntered(String text);
}
