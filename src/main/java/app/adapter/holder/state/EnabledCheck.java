package app.adapter.holder.state;

/**
 * Asked each time a row's button is shown: true while the button may not be used (it is hidden
 * then), e.g. when an object already has the most extra fields it may have.
 */
public interface EnabledCheck {
    boolean isDisabled();
}
