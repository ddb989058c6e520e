package javax.microedition.media;

/** A control over a {@link Player}; this implementation offers none. */
public interface Control {
}
