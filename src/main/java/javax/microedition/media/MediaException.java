/*
 * Checked exception thrown by Manager.createPlayer and the Player lifecycle methods, with an
 * optional reason.
 */
package javax.microedition.media;

/** A media operation failed. */
public class MediaException extends Exception {

    public MediaException() {}

    public MediaException(String reason) { super(reason); }
}
