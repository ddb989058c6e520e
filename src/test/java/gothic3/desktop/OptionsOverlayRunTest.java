/*
 * Runs the built game in its own JVM and drives the options overlay through scripted keys, pad
 * buttons and mouse clicks, then reads what was saved to config.properties. The first test checks
 * that the overlay opened, closed and opened again, and that rebinding swapped bindings between
 * actions on both keyboard and pad. The second selects Quit game and checks three things: the
 * game's destroyApp ran, the script stopped, and the volume set just before was saved.
 */
package gothic3.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gothic3.ProgramRun;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The options overlay as the program joins it: keys, pad and mouse drive it; its changes land in config.properties. */
class OptionsOverlayRunTest {

    @Test
    void keysPadAndMouseChangeSettingsAndRebindWithSwap(@TempDir Path home) throws Exception {
        ProgramRun r = ProgramRun.run(home, List.of("-Dg3.game.classpath=" + ProgramRun.builtGame()),
                "--no-audio", "--scale", "2", "--script", ProgramRun.script(home,
                        "waitticks 10", "tap FIRE", "waitticks 10", "opt key F10", "wait 300", "opt state",
                        // Keyboard tab: Move up takes D, which Move right had; confirming swaps them.
                        "opt key TAB", "opt key TAB", "opt key TAB", "opt key TAB",
                        "opt key ENTER", "opt key D", "opt key ENTER",
                        // Gamepad tab: Move up takes B from Menu / back, again with a swap.
                        "opt pad R1", "opt pad DPAD_DOWN", "opt pad DPAD_DOWN up", "opt pad DPAD_DOWN",
                        "opt pad DPAD_DOWN up", "opt pad A", "opt pad B", "opt pad A",
                        // Mouse: the Audio tab, then the right half of the Mute value.
                        "opt mouse 497 57", "wait 200", "opt click", "wait 200", "opt release",
                        "opt mouse 560 132", "wait 200", "opt click", "wait 200", "opt release", "wait 200",
                        "opt pad START", "opt pad BACK", "wait 300", "opt pad START up", "opt pad BACK up",
                        "opt pad BACK", "opt pad START", "wait 300", "opt state", "exit"));
        assertEquals(0, r.exit, r.out);
        // Each search starts from the previous index, so the order matters: opened, then closed
        // after it, then opened again after that.
        int open = r.out.indexOf("[options] opened"), closed = r.out.indexOf("[options] closed", open);
        assertTrue(open >= 0 && closed > open && r.out.indexOf("[options] opened", closed) > closed, r.out);
        // The two opt state lines must show the overlay open, first on tab 0 and at the end on tab
        // 6, with the game paused.
        assertTrue(r.out.contains("open=true tab=0") && r.out.contains("paused=true")
                && r.out.contains("open=true tab=6"), r.out);
        Properties cfg = new Properties();
        try (Reader in = Files.newBufferedReader(home.resolve("config/gothic3-pc/config.properties"))) {
            cfg.load(in);
        }
        // The swaps show on both sides: Move up now holds D and Move right no longer lists it,
        // while on the pad Move up holds B and Menu / back no longer does.
        assertEquals("D, W", cfg.getProperty("key.UP"));
        assertEquals("RIGHT, UP", cfg.getProperty("key.RIGHT"));
        assertEquals("B", cfg.getProperty("pad.UP"));
        assertEquals("DPAD_UP, BACK", cfg.getProperty("pad.SOFT_RIGHT"));
        // The mouse clicks on the Audio tab and the Mute value are what set this.
        assertEquals("true", cfg.getProperty("audio.mute"));
    }

    @Test
    void quitGameConfirmedEndsTheProgramWithTheSettingsSaved(@TempDir Path home) throws Exception {
        ProgramRun r = ProgramRun.run(home, List.of("-Dg3.game.classpath=" + ProgramRun.builtGame()),
                "--no-audio", "--scale", "1", "--script", ProgramRun.script(home,
                        "waitticks 10", "opt open", "opt set audio.volume 35", "opt tab 7", "opt sel 2",
                        "opt key ENTER", "opt key RIGHT", "opt key ENTER",
                        "wait 20000", "opt get game.fastForwardSpeed", "exit"));
        assertEquals(0, r.exit, r.out);
        assertTrue(r.out.contains("[game] destroyApp"), r.out);
        // wait 20000 gives the confirmed quit time to end the program; had it kept running, the
        // next opt get would have printed this line.
        assertFalse(r.out.contains("[options] game.fastForwardSpeed"), "Quit game left the program running");
        // The volume set through the overlay must be in the file even though the program ended by
        // Quit game rather than by the script's exit.
        assertTrue(Files.readString(home.resolve("config/gothic3-pc/config.properties")).contains("audio.volume = 35"));
    }
}
