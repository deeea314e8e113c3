package android.pim.vcard.exception;

/**
 * Thrown when a vCard cannot be parsed.
 */
public class VCardException extends Exception {
    public VCardException() {
        super();
    }

    public VCardException(String message) {
        super(message);
    }
}
