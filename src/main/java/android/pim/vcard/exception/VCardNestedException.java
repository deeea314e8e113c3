package android.pim.vcard.exception;

/**
 * Thrown when a vCard holds another vCard (BEGIN:VCARD inside a record).
 */
public class VCardNestedException extends VCardException {
    public VCardNestedException() {
        super();
    }

    public VCardNestedException(String message) {
        super(message);
    }
}
