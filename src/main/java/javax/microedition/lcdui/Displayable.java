/*
 * Width and height come from the platform screen rather than from the object, and isShown is true
 * only for the object DisplayHost.current() returns.
 */
package javax.microedition.lcdui;

import gothic3.platform.Platform;

/** Base of everything that can be placed on the {@link Display}. */
public abstract class Displayable {

    public int getWidth() { return Platform.getWidth(); }

    public int getHeight() { return Platform.getHeight(); }

    public boolean isShown() { return DisplayHost.current() == this; }
}
