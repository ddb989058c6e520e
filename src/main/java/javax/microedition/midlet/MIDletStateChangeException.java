/*
 * Checked exception that startApp and destroyApp may throw to refuse a change, with an optional
 * message.
 */
package javax.microedition.midlet;

/** A MIDlet refuses a requested state change. */
public class MIDletStateChangeException extends Exception {

    public MIDletStateChangeException() {}

    public MIDletStateChangeException(String s) { super(s); }
}
