package app.export.dialog;

import java.util.UUID;

/**
 * A child with a position (order_id) inside its IOrdable parent.
 */
public interface IOrdableItem {
    UUID GetId();

    Integer GetOrderId();

    void SetOrderId(Integer orderId);
}
