package com.dravanex.checklist.helper.view;

import android.widget.ImageView;

import androidx.core.content.ContextCompat;

/** Recolours icons. */
public final class ColorTinter {

    private ColorTinter() {
    }

    /** Draws the image in the colour (a colour resource). A null view is ignored. */
    public static void tint(ImageView view, int colorRes) {
        if (view == null) {
            return;
        }
        view.setColorFilter(ContextCompat.getColor(view.getContext(), colorRes));
    }
}
