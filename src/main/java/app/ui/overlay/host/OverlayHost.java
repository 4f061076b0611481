package app.ui.overlay.host;

/**
 * What a screen shows over and around its list: the multi-select bottom bar, the toolbar's back
 * button and the side drawers.
 */
public interface OverlayHost {

    /** Whether the bottom bar of the multi-select mode stays hidden. */
    boolean isBottomBarHidden();

    boolean hasBackButton();

    boolean isDrawerEnabled();
}
