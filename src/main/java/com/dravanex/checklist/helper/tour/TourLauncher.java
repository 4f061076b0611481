package com.dravanex.checklist.helper.tour;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.checklist.core.R;

import com.dravanex.checklist.activities.base.BaseActionbarActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows an on-screen help tour in the screen's help layer (BaseActionbarActivity's
 * overscreen_help_layer). The steps come one at a time, a tap on the layer moves to the next one
 * and closes the layer after the last; back closes it at once (BaseActionbarActivity.onBackPressed).
 * Screens whose hints do not overlap (the tabs of a screen) show them all together, and a tap
 * closes them.
 */
public final class TourLauncher {

    private TourLauncher() {
    }

    /**
     * @param steps     the hints, in the order they are shown; an empty list shows nothing
     * @param activity  the screen whose help layer shows them; one without a help layer shows nothing
     * @param numbered  a "2/5" line under each hint that is shown on its own
     * @param allAtOnce all hints at the same time instead of one after the other
     * @param loop      after the last hint start again with the first instead of closing
     */
    public static void show(List<TourStep> steps, final BaseActionbarActivity activity,
                            final boolean numbered, boolean allAtOnce, final boolean loop) {
        if (activity == null || activity.isFinishing() || steps == null || steps.isEmpty()) {
            return;
        }
        final RelativeLayout layer = activity.getHelpLayer();
        if (layer == null) {
            return;
        }
        final List<TourStep> tour = new ArrayList<>(steps);
        activity.showHelp();

        if (allAtOnce) {
            for (TourStep step : tour) {
                addStep(activity, layer, step, null);
            }
            layer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.hideHelp();
                }
            });
            return;
        }

        final int[] current = {0};
        addStep(activity, layer, tour.get(0), numbered ? counter(0, tour.size()) : null);
        layer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int next = current[0] + 1;
                if (next >= tour.size()) {
                    if (!loop) {
                        activity.hideHelp();
                        return;
                    }
                    next = 0;
                }
                current[0] = next;
                layer.removeAllViews();
                addStep(activity, layer, tour.get(next), numbered ? counter(next, tour.size()) : null);
            }
        });
    }

    /** Closes a tour (or any other help) that the screen is showing. */
    public static void dismiss(BaseActionbarActivity activity) {
        if (activity != null) {
            activity.hideHelp();
        }
    }

    private static String counter(int index, int size) {
        return (index + 1) + "/" + size;
    }

    /** Inflates the hint of one step and places it in the layer next to its view. */
    static View addStep(final BaseActionbarActivity activity, final RelativeLayout layer, final TourStep step, String counterText) {
        final View hint = View.inflate(activity, R.layout.help_tour_step, null);
        TextView arrowTop = (TextView) hint.findViewById(R.id.help_step_arrow_top);
        TextView arrowBottom = (TextView) hint.findViewById(R.id.help_step_arrow_bottom);
        TextView title = (TextView) hint.findViewById(R.id.help_step_title);
        TextView text = (TextView) hint.findViewById(R.id.help_step_text);
        TextView counter = (TextView) hint.findViewById(R.id.help_step_counter);

        title.setText(step.getTitle());
        setOptional(text, step.getText());
        setOptional(counter, counterText);

        int arrowGravity;
        switch (step.getArrowPosition()) {
            case ARROWTOP_ALIGNLEFT:
                arrowGravity = Gravity.LEFT;
                break;
            case ARROWTOP_ALIGNRIGHT:
            case ARROWBOTTOM_RIGHT:
                arrowGravity = Gravity.RIGHT;
                break;
            case SWIPE_FROM_LEFT:
                arrowGravity = Gravity.LEFT;
                arrowTop.setText(R.string.help_arrow_swipe);
                break;
            default:
                arrowGravity = Gravity.CENTER_HORIZONTAL;
                break;
        }
        boolean arrowBelow = step.getArrowPosition() == TourStep.ArrowPosition.ARROWBOTTOM_RIGHT;
        arrowTop.setVisibility(arrowBelow ? View.GONE : View.VISIBLE);
        arrowBottom.setVisibility(arrowBelow ? View.VISIBLE : View.GONE);
        arrowTop.setGravity(arrowGravity);
        arrowBottom.setGravity(arrowGravity);
        title.setGravity(arrowGravity);
        text.setGravity(arrowGravity);
        counter.setGravity(arrowGravity);

        layer.addView(hint, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
        if (layer.getWidth() > 0) {
            place(activity, layer, hint, step);
        } else {
            // The layer has just been made visible and has no size yet: place the hint once the
            // layer has been laid out.
            layer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    if (v.getWidth() == 0) {
                        return;
                    }
                    v.removeOnLayoutChangeListener(this);
                    v.post(new Runnable() {
                        @Override
                        public void run() {
                            if (hint.getParent() == layer) {
                                place(activity, layer, hint, step);
                            }
                        }
                    });
                }
            });
        }
        return hint;
    }

    /** Sizes the hint and puts it next to the view of its step, inside the layer. */
    static void place(BaseActionbarActivity activity, RelativeLayout layer, View hint, TourStep step) {
        int layerWidth = layer.getWidth();
        int layerHeight = layer.getHeight();
        int width = layerWidth * step.getWidthColumns() / TourStep.COLUMNS;
        hint.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int hintHeight = hint.getMeasuredHeight();
        Rect anchor = anchorInLayer(activity, layer, step);

        int left;
        int top;
        switch (step.getArrowPosition()) {
            case ARROWTOP_ALIGNLEFT:
                left = anchor.left;
                top = anchor.bottom;
                break;
            case ARROWTOP_ALIGNRIGHT:
                left = anchor.right - width;
                top = anchor.bottom;
                break;
            case ARROWBOTTOM_RIGHT:
                left = anchor.right - width;
                top = anchor.top - hintHeight;
                break;
            case SWIPE_FROM_LEFT:
                left = 0;
                top = (layerHeight - hintHeight) / 2;
                break;
            default:
                left = anchor.centerX() - width / 2;
                top = anchor.bottom;
                break;
        }
        left += step.getOffsetX();
        top += step.getOffsetY();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // Keep the hint inside the layer.
        params.leftMargin = Math.max(0, Math.min(left, layerWidth - width));
        params.topMargin = Math.max(0, Math.min(top, layerHeight - hintHeight));
        hint.setLayoutParams(params);
    }

    private static void setOptional(TextView view, String value) {
        if (value == null || value.isEmpty()) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(value);
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The rectangle the step points at, in the layer's coordinates: its view when that is found
     * and laid out, else the step's position, else the left end of the bottom edge of the toolbar.
     */
    static Rect anchorInLayer(BaseActionbarActivity activity, RelativeLayout layer, TourStep step) {
        int[] layerOnScreen = new int[2];
        layer.getLocationOnScreen(layerOnScreen);

        View view = step.getViewId() != 0 ? activity.findViewById(step.getViewId()) : null;
        if (view != null && view.getWidth() > 0 && view.getVisibility() == View.VISIBLE) {
            int[] onScreen = new int[2];
            view.getLocationOnScreen(onScreen);
            int left = onScreen[0] - layerOnScreen[0];
            int top = onScreen[1] - layerOnScreen[1];
            return new Rect(left, top, left + view.getWidth(), top + view.getHeight());
        }
        if (step.hasPosition()) {
            int x = step.getPositionX() - layerOnScreen[0];
            int y = step.getPositionY() - layerOnScreen[1];
            return new Rect(x, y, x, y);
        }
        View toolbar = activity.findViewById(R.id.toolbar);
        int y = 0;
        if (toolbar != null) {
            int[] onScreen = new int[2];
            toolbar.getLocationOnScreen(onScreen);
            y = onScreen[1] - layerOnScreen[1] + toolbar.getHeight();
        }
        return new Rect(0, y, 0, y);
    }
}
