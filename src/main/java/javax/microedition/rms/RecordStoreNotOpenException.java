/*
 * RecordStoreException subclass for an operation on a store that is not open.
 */
package javax.microedition.rms;

public class RecordStoreNotOpenException extends RecordStoreException {

    public RecordStoreNotOpenException() {}

    public RecordStoreNotOpenException(String message) { super(message); }
}
