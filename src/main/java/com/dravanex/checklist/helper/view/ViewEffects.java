package com.dravanex.checklist.helper.view;

import android.annotation.SuppressLint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

/**
 * Touch feedback for rows and buttons that have no pressed look of their own.
 */
public final class ViewEffects {

    /** How fast a touched view dims and comes back. */
    public enum EffectDuration {
        FIFTY(50);

        private final long millis;

        EffectDuration(long millis) {
            this.millis = millis;
        }

        public long getMillis() {
            return millis;
        }
    }

    /** Alpha of a view while it is pressed. */
    public static final float PRESSED_ALPHA = 0.5f;

    private ViewEffects() {
    }

    /** Dims the view while it is touched (the fast default duration). */
    public static void applyEffect(View view) {
        applyEffect(view, EffectDuration.FIFTY);
    }

    /**
     * Dims the view while it is touched and fades it back when the touch ends. The touch is not
     * consumed, so clicks still reach the view. A null view is ignored.
     */
    @SuppressLint("ClickableViewAccessibility")
    public static void applyEffect(View view, final EffectDuration duration) {
        if (view == null) {
            return;
        }
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.animate().alpha(PRESSED_ALPHA).setDuration(duration.getMillis()).start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.animate().alpha(1f).setDuration(duration.getMillis()).start();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Gives the view a pressed background in the colour (a colour resource); its own background
     * stays for the other states.
     */
    public static void applyTint(View view, int pressedColorRes) {
        if (view == null) {
            return;
        }
        StateListDrawable states = new StateListDrawable();
        Drawable pressed = new ColorDrawable(ContextCompat.getColor(view.getContext(), pressedColorRes));
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        Drawable normal = view.getBackground();
        states.addState(new int[]{}, normal != null ? normal : new ColorDrawable(0));
        view.setBackground(states);
        view.setClickable(true);
    }

    /** Returns a recycled view to its resting look (fully opaque, not pressed). */
    public static void reset(View view) {
        if (view == null) {
            return;
        }
        view.animate().cancel();
        view.setAlpha(1f);
        view.setPressed(false);
    }
}
