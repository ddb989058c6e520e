/*
 * A cursor over records, moved both ways by the next and previous calls, which return contents or
 * ids; the has-element methods tell whether a move is possible. reset goes back to the start,
 * rebuild reads the store again, and keepUpdated chooses whether it follows store changes by
 * itself.
 */
package javax.microedition.rms;

/** A walk over the records of a {@link RecordStore}. */
public interface RecordEnumeration {

    int numRecords();

    byte[] nextRecord() throws RecordStoreException;

    int nextRecordId() throws InvalidRecordIDException;

    byte[] previousRecord() throws RecordStoreException;

    int previousRecordId() throws InvalidRecordIDException;

    boolean hasNextElement();

    boolean hasPreviousElement();

    void reset();

    void rebuild();

    void keepUpdated(boolean keepUpdated);

    boolean isKeptUpdated();

    void destroy();
}
