package com.dravanex.checklist.helper.database;

import com.dravanex.checklist.data.KeyValuePair;

import java.util.List;

/**
 * Takes file jobs that must wait until the current database transaction ends (see
 * {@link KeyValuePair}). Implemented by {@link KeyValueStore}.
 */
public interface DeferredFileDeleter {

    /** Keeps the jobs until they are completed or dropped. */
    void saveKeyValuePairs(List<KeyValuePair> pairs);
}
