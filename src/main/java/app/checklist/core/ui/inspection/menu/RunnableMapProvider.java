package app.checklist.core.ui.inspection.menu;

import java.util.HashMap;

/**
 * The actions of an options popup, keyed by the menu item id they belong to: the screen shows
 * the popup and runs the action of the item the user picks.
 */
public interface RunnableMapProvider {
    HashMap<Integer, Runnable> getActions();
}
