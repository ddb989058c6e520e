// Part of the stand-in for the original game, which can't be had here.
// The MIDlet: creates the engine canvas, shows it and starts its thread.

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

    static Midlet instance;
    static String title = "";

    protected void startApp() {
        instance = this;
        if (Engine.instance == null) {
            String name = getAppProperty("MIDlet-Name");
            title = name != null ? name : "Quest";
            Engine engine = new Engine();
            Engine.running = true;
            Display.getDisplay(this).setCurrent(engine);
            new Thread(engine).start();
        } else {
            Display.getDisplay(this).setCurrent(Engine.instance);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        Engine.running = false;
        Sound.stop();
        System.out.println("[game] destroyApp");
    }

    static void quit() {
        Engine.running = false;
        Sound.stop();
        instance.notifyDestroyed();
    }
}
