package beldetia.marvin.io;

/**
 * Thrown when a structure cannot be exported.
 */
public class MolExportException extends Exception {

    /**
     * Creates an exception with the given message.
     */
    public MolExportException(String message) {
        // Only the message is kept; no cause is attached.
        super(message);
    }
}
