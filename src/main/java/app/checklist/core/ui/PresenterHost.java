package app.checklist.core.ui;

import app.checklist.core.views.fields.sign.SignatureHost;
import app.tour.TabFragment;

/**
 * The inspection object screen as host of the tabs that present its object: the tabs are
 * redrawn when the object changed (refreshPages), the info tab's current row when a dialog
 * changed a value there (refreshInfoTab, e.g. after a new icon), and its signature rows save
 * through it (SignatureHost).
 */
public interface PresenterHost extends SignatureHost {

    /** Redraws every tab that was made. */
    void refreshPages();

    /** Reloads the object and redraws the info tab's current row and the side tree. */
    void refreshInfoTab();

    /** The fragment of the ELEMENTS tab, the object's checklists (made on first use). */
    TabFragment getElementsFragment();
}
