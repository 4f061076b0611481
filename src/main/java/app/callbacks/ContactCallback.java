/*
 * Callback that receives a single contact for the implementer to handle.
 */
package app.callbacks;

import com.dravanex.checklist.data.Contact;

public interface ContactCallback {
    void handleContact(Contact contact);
}
