/*
 * Event names are plain strings, passed to playerUpdate along with the Player that sent them and
 * optional data.
 */
package javax.microedition.media;

/** Receives a {@link Player}'s events. */
public interface PlayerListener {

    String STARTED = "started";
    String STOPPED = "stopped";
    String END_OF_MEDIA = "endOfMedia";
    String CLOSED = "closed";

    void playerUpdate(Player player, String event, Object eventData);
}
