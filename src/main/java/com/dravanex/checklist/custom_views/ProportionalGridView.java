package com.dravanex.checklist.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

/**
 * The answer grid of AssessmentListDialog. It is as tall as all its rows (it sits in a dialog
 * that wraps its content, where a plain GridView would show a single row). In matrix mode the
 * cells are square, so a 5 x 5 risk matrix keeps its proportions.
 */
public class ProportionalGridView extends GridView {

    private boolean matrixMode = false;

    public ProportionalGridView(Context context) {
        super(context);
    }

    public ProportionalGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ProportionalGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMatrixMode(boolean matrixMode) {
        this.matrixMode = matrixMode;
        requestLayout();
    }

    public boolean isMatrixMode() {
        return matrixMode;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured with the largest height a spec can carry, so every row is laid out.
        int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandSpec);
    }

    /**
     * Square cells in matrix mode: each cell gets the column width as its height.
     */
    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (!matrixMode) {
            return;
        }
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int width = child.getWidth();
            if (width > 0 && child.getLayoutParams() != null && child.getLayoutParams().height != width) {
                child.getLayoutParams().height = width;
                child.requestLayout();
            }
        }
    }
}
