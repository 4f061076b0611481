package app.checklist.main.rows;

import app.adapter.holder.state.EnabledCheck;
import app.items.ActionItem;

import com.dravanex.checklist.data.InspectionSection;

/**
 * A button row that adds something to a checklist (an extra field, or a point to its section).
 * The button is hidden while its check says it is disabled.
 */
public class AddItemRow extends ActionItem {

    private final EnabledCheck enabledCheck;
    private final int textId;
    private InspectionSection section;

    /**
     * @param iconRes a drawable shown before the text, or null
     * @param section the section a point would be added to, or null when the row adds no point
     */
    public AddItemRow(Runnable onClick, EnabledCheck enabledCheck, int textId, Integer iconRes, boolean singleButton,
                      InspectionSection section) {
        super(onClick, enabledCheck, textId, iconRes, singleButton);
        this.enabledCheck = enabledCheck;
        this.textId = textId;
        this.section = section;
    }

    public AddItemRow setOnClick(Runnable onClick) {
        setAction(onClick);
        return this;
    }

    /** The button may be used now (its check does not disable it). */
    public boolean isEnabled() {
        return enabledCheck == null || !enabledCheck.isDisabled();
    }

    /** The button's text, which tells what the row adds. */
    public int getTextId() {
        return textId;
    }

    public InspectionSection getSection() {
        return section;
    }
}
