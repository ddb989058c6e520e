// Part of the stand-in for the original game, which can't be had here.
// Sound: one effect (/fx.amr) and one looped tune (/tune.mid) through MMAPI players.

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Sound {

    static final int FX = 0, MUSIC = 1;

    static boolean enabled;
    static Player music;
    static Player effect;

    static void play(int id) {
        if (!enabled) return;
        try {
            if (id == MUSIC) {
                if (music != null) return;
                music = Manager.createPlayer(Sound.class.getResourceAsStream("/tune.mid"), "audio/midi");
                music.setLoopCount(-1);
                music.start();
            } else {
                if (effect != null) effect.close();
                effect = Manager.createPlayer(Sound.class.getResourceAsStream("/fx.amr"), "audio/amr");
                effect.start();
            }
        } catch (Exception e) {
            System.out.println("[game] sound " + id + ": " + e);
        }
    }

    static void stop() {
        try {
            if (music != null) music.close();
            if (effect != null) effect.close();
        } catch (Exception e) {
            System.out.println("[game] sound stop: " + e);
        }
        music = null;
        effect = null;
    }
}
