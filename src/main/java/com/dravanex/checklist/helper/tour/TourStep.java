package com.dravanex.checklist.helper.tour;

/**
 * One hint of an on-screen help tour: a title (and an optional text) placed next to the view it
 * explains, with an arrow pointing at that view. TourLauncher shows the steps in the screen's help
 * layer.
 */
public class TourStep {

    /** Where the hint sits relative to its view, and where its arrow points. */
    public enum ArrowPosition {
        /** Below the view, left edges aligned, arrow up. */
        ARROWTOP_ALIGNLEFT,
        /** Below the view, centred under it, arrow up. */
        ARROWTOP_ALIGNCENTER,
        /** Below the view, right edges aligned, arrow up. */
        ARROWTOP_ALIGNRIGHT,
        /** Above the view, right edges aligned, arrow down. */
        ARROWBOTTOM_RIGHT,
        /** At the left edge of the screen, half way down, with a swipe arrow to the right. */
        SWIPE_FROM_LEFT
    }

    /** The hint's width is given in eighths of the help layer's width. */
    public static final int COLUMNS = 8;

    private final ArrowPosition arrowPosition;
    private final int viewId;
    private final String title;
    private final String text;
    private final int widthColumns;

    private int offsetX;
    private int offsetY;

    private boolean hasPosition;
    private int positionX;
    private int positionY;

    /**
     * @param widthColumns the hint's width in eighths of the help layer's width (1..8)
     */
    public TourStep(ArrowPosition arrowPosition, int viewId, String title, String text, int widthColumns) {
        this.arrowPosition = arrowPosition == null ? ArrowPosition.ARROWTOP_ALIGNCENTER : arrowPosition;
        this.viewId = viewId;
        this.title = title;
        this.text = text;
        this.widthColumns = Math.max(1, Math.min(COLUMNS, widthColumns));
    }

    /** Moves the hint by these pixels from the place its view gives it. */
    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    /** Moves the hint sideways by this many pixels. */
    public void setOffset(int x) {
        setOffset(x, 0);
    }

    /**
     * The point on screen the hint points at when its view cannot be found (or has no size yet),
     * in the coordinates of getLocationOnScreen.
     */
    public void setPosition(int x, int y) {
        this.hasPosition = true;
        this.positionX = x;
        this.positionY = y;
    }

    public ArrowPosition getArrowPosition() {
        return arrowPosition;
    }

    public int getViewId() {
        return viewId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getWidthColumns() {
        return widthColumns;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public boolean hasPosition() {
        return hasPosition;
    }

    public int getPositionX() {
        return positionX;
    }

    public int getPositionY() {
        return positionY;
    }

    @Override
    public String toString() {
        return "TourStep " + arrowPosition + " " + title;
    }
}
