package com.dravanex.checklist.helper;

import java.util.ArrayList;
import java.util.List;

/** Splits long lists into chunks, e.g. so that bulk deletes stay below SQLite's variable limit. */
public final class ListPartitioner {

    private ListPartitioner() {
    }

    /**
     * Consecutive chunks of at most {@code size} elements, in order. Null or empty input gives
     * no chunks; a size below 1 puts everything into one chunk.
     */
    public static <T> ArrayList<ArrayList<T>> partition(List<T> list, int size) {
        ArrayList<ArrayList<T>> chunks = new ArrayList<>();
        if (list == null || list.isEmpty()) {
            return chunks;
        }
        int step = size < 1 ? list.size() : size;
        for (int start = 0; start < list.size(); start += step) {
            chunks.add(new ArrayList<>(list.subList(start, Math.min(list.size(), start + step))));
        }
        return chunks;
    }
}
