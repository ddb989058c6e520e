/*
 * compare returns PRECEDES (-1), EQUIVALENT (0) or FOLLOWS (1) for rec1 against rec2.
 */
package javax.microedition.rms;

/** Orders the records of a {@link RecordEnumeration}. */
public interface RecordComparator {

    int EQUIVALENT = 0;
    int FOLLOWS = 1;
    int PRECEDES = -1;

    int compare(byte[] rec1, byte[] rec2);
}
