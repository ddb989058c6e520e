/*
 * Reads the whole stream into memory and passes the bytes and type to PlayerFactory, so the stream
 * is read to its end first; a null stream is refused with IllegalArgumentException before
 * readAllBytes.
 */
package javax.microedition.media;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.impl.PlayerFactory;

/** Creates players; the media itself is recognised by {@link PlayerFactory}. */
public final class Manager {

    private Manager() {}

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) throw new IllegalArgumentException("stream is null");
        return PlayerFactory.create(stream.readAllBytes(), type);
    }
}
