/*
 * Click listener that hands each click, with the clicked view, to ActionHandler.handleViewClick
 * for the handler fixed at creation; instances come only from create.
 */
package app.export.dialog;

import android.view.View;

final class ViewClickForwarder implements View.OnClickListener {
    private final ActionHandler target;

    private ViewClickForwarder(ActionHandler target) {
        this.target = target;
    }

    public static View.OnClickListener create(ActionHandler target) {
        return new ViewClickForwarder(target);
    }

    @Override
    public void onClick(View view) {
        ActionHandler.handleViewClick(this.target, view);
    }
}
