package com.dravanex.checklist.data.helper;

import android.os.Bundle;

/**
 * Writes the object's id into a Bundle under GetIdBundleKey(); the class's static DecodeFrom reads
 * it back through the database helper.
 */
public interface IBundleEncoder {
    String GetIdBundleKey();

    void EncodeInto(Bundle bundle);
}
