/*
 * Binds a row of two text buttons. Each call to bindValues sets both labels, wires each click to
 * its Runnable, stores the two EnabledCheck objects and then hides any button whose check reports
 * disabled. updateButtons reads the stored checks, so it only has an effect after bindValues has
 * run. A right-button click calls it again, so a state change made by that action shows at once; a
 * left-button click does not refresh the row.
 */
package app.checklist.inspection.ui;

import app.checklist.core.R;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.adapter.holder.state.EnabledCheck;
import com.dravanex.checklist.helper.ViewVisibilityUtils;

public class ButtonRowViewHolder extends RecyclerView.ViewHolder {

    private final TextView leftButton;
    private final TextView rightButton;

    /**
     * These are kept between calls so updateButtons can check visibility again later. While a
     * check is null, that button's visibility stays as it was.
     */
    private EnabledCheck leftState;
    private EnabledCheck rightState;

    public ButtonRowViewHolder(View itemView) {
        super(itemView);
        leftButton = (TextView) itemView.findViewById(R.id.left_button);
        rightButton = (TextView) itemView.findViewById(R.id.right_button);
    }

    public boolean bindValues(final Runnable leftAction, final Runnable rightAction, EnabledCheck leftEnabledCheck, EnabledCheck rightEnabledCheck, int labelResIdLeft, int labelResIdRight) {
        leftButton.setText(labelResIdLeft);
        rightButton.setText(labelResIdRight);

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                leftAction.run();
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rightAction.run();
                updateButtons();
            }
        });

        leftState = leftEnabledCheck;
        rightState = rightEnabledCheck;
        updateButtons();

        // This method always returns true.
        return true;
    }

    public void updateButtons() {
        if (leftState != null) {
            ViewVisibilityUtils.setHidden(leftButton, leftState.isDisabled());
        }

        if (rightState != null) {
            ViewVisibilityUtils.setHidden(rightButton, rightState.isDisabled());
        }
    }
}
