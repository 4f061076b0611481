package app.menu;

import android.view.MenuItem;

/**
 * A screen whose toolbar shows an overflow item (R.id.overflow) that opens a popup menu: the
 * toolbar menu comes from getMenuResId, and handleMenuItem opens the popup for the overflow item
 * and acts on the popup's items, which come back through onOptionsItemSelected.
 */
public interface OverflowMenuHost {

    int getMenuResId();

    void handleMenuItem(MenuItem item);
}
