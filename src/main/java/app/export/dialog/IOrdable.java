package app.export.dialog;

import java.util.List;
import java.util.UUID;

/**
 * A container whose children are kept in the order of their order ids.
 */
public interface IOrdable {
    UUID GetId();

    List<IOrdableItem> GetOrdables();
}
