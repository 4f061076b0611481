package app.common.ui.host;

import com.dravanex.checklist.activities.base.BaseActionbarActivity;

/**
 * What a screen offers around its content: drawer, toolbar, tabs, code scan, and whether it shows
 * one tab only or may not be edited.
 */
public interface ScreenOptions {

    boolean isDrawerEnabled();

    boolean isToolbarEnabled();

    /** The activity the screen is. */
    BaseActionbarActivity getHostActivity();

    boolean showsTabs();

    boolean isCodeScanEnabled();

    /** The toolbar shows the back arrow as its logo. */
    boolean isArrowLogo();

    boolean isSingleTabMode();

    boolean isReadOnlyMode();
}
