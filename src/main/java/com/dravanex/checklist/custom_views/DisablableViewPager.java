/*
 * Runs the pager's touch interception, touch handling and key handling through one flag, so users
 * can be stopped from paging while the app still changes pages itself.
 */
package com.dravanex.checklist.custom_views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping between pages can be turned off (single page mode); pages can still
 * be chosen in code with setCurrentItem.
 */
public class DisablableViewPager extends ViewPager {

    /**
     * Starts true, so the pager acts as a plain ViewPager until setPagingEnabled(false) is called.
     */
    private boolean pagingEnabled = true;

    public DisablableViewPager(Context context) {
        super(context);
    }

    public DisablableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    public boolean isPagingEnabled() {
        return pagingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When disabled, the superclass never sees the event and false is returned, so drags do
        // not move pages.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // False here means the pager never takes a gesture away from its children.
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean executeKeyEvent(android.view.KeyEvent event) {
        // Blocks page changes driven by keys as well.
        return pagingEnabled && super.executeKeyEvent(event);
    }
}
