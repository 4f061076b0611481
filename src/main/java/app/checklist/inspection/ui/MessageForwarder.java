/*
 * Adapts a MessageListener to an InspectionMenuHelper by passing each received message unchanged
 * to the target's insertScannedText.
 */
package app.checklist.inspection.ui;

import com.dravanex.checklist.helper.MessageListener;

final class MessageForwarder implements MessageListener {
    private final InspectionMenuHelper target;

    private MessageForwarder(InspectionMenuHelper target) {
        this.target = target;
    }

    /**
     * Because the constructor is private, this factory is the only way to build one; it returns
     * the interface type.
     */
    public static MessageListener create(InspectionMenuHelper target) {
        return new MessageForwarder(target);
    }

    @Override
    public void onMessage(String message) {
        this.target.insertScannedText(message);
    }
}
