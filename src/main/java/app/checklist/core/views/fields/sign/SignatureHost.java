package app.checklist.core.views.fields.sign;

/**
 * A screen with signature rows. The sign dialog calls saveSignature when the user saves a
 * drawing; the screen knows from the row last tapped which object and which signature it is.
 */
public interface SignatureHost {
    void saveSignature();
}
