/*
 * RecordStoreException subclass for a store with no room left for more data.
 */
package javax.microedition.rms;

public class RecordStoreFullException extends RecordStoreException {

    public RecordStoreFullException() {}

    public RecordStoreFullException(String message) { super(message); }
}
