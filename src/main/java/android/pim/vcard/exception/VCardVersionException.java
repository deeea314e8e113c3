package android.pim.vcard.exception;

/**
 * Thrown when a parser meets a vCard of a version it does not handle, so that the caller can
 * retry with the parser of that version.
 */
public class VCardVersionException extends VCardException {
    public VCardVersionException() {
        super();
    }

    public VCardVersionException(String message) {
        super(message);
    }
}
