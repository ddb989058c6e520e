/*
 * RecordStoreException subclass for a record id that names no record; the id methods of
 * RecordEnumeration declare it.
 */
package javax.microedition.rms;

public class InvalidRecordIDException extends RecordStoreException {

    public InvalidRecordIDException() {}

    public InvalidRecordIDException(String message) { super(message); }
}
