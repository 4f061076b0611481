package app.export.dialog;

import android.view.View;

/**
 * An action of a dialog of this package that is started either as a Runnable (posted, or run by
 * a task) or by a click on a view. RunnableForwarder and ViewClickForwarder hand their calls to
 * the statics here, so a dialog passes one handler where a Runnable or a click listener is
 * wanted ({@link #asRunnable()}, {@link #asClickListener()}).
 */
abstract class ActionHandler {

    /** The action itself; the view is the clicked one, or null when it runs as a Runnable. */
    abstract void perform(View view);

    final Runnable asRunnable() {
        return RunnableForwarder.create(this);
    }

    final View.OnClickListener asClickListener() {
        return ViewClickForwarder.create(this);
    }

    static void handleRun(ActionHandler target) {
        target.perform(null);
    }

    static void handleViewClick(ActionHandler target, View view) {
        target.perform(view);
    }
}
