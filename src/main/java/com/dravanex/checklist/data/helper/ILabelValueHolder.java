package com.dravanex.checklist.data.helper;

import java.util.Set;
import java.util.UUID;

/**
 * An object with static and extra label value fields, held as ids of LabelValue rows. The getters
 * return copies; changes go through the Add and Delete methods.
 */
public interface ILabelValueHolder {
    UUID GetId();

    Set<UUID> GetStaticFields();

    Set<UUID> GetExtraFields();

    void AddStaticField(UUID labelValueId);

    void AddExtraField(UUID labelValueId);

    /**
     * Returns true if the field was found and removed.
     */
    boolean DeleteStaticField(UUID labelValueId);

    boolean DeleteExtraField(UUID labelValueId);
}
