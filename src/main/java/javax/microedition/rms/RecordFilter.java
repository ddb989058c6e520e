/*
 * matches gets a record's bytes and returns true for a record the enumeration keeps.
 */
package javax.microedition.rms;

/** Picks the records a {@link RecordEnumeration} holds. */
public interface RecordFilter {

    boolean matches(byte[] candidate);
}
