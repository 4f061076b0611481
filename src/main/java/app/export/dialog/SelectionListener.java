package app.export.dialog;

/**
 * Called back by a selection dialog with the entry the user picked; null when the choice was
 * cleared.
 */
public interface SelectionListener {
    void onSelected(SelectableItem item);
}
