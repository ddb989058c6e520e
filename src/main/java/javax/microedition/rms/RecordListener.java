/*
 * Each callback gets the store that changed and the id of the record added, changed or deleted.
 */
package javax.microedition.rms;

/** Told of every change to a {@link RecordStore}. */
public interface RecordListener {

    void recordAdded(RecordStore store, int recordId);

    void recordChanged(RecordStore store, int recordId);

    void recordDeleted(RecordStore store, int recordId);
}
