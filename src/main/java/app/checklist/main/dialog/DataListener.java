package app.checklist.main.dialog;

/**
 * A checklist screen whose shown data a dialog has changed: IconPickerDialog calls it after a
 * new icon was stored, and the screen rebinds the icon row and its side tree.
 */
public interface DataListener {

    void refreshOnIconChange();
}
