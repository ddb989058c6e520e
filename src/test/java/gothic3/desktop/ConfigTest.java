/*
 * Tests Config's load and save against its real settings file, whose place comes from the
 * environment of the test run. Each test first loads once to learn the path and deletes the file,
 * so the next load is a first run. The first test covers defaults, saving and rewriting in place;
 * the second covers moving keys.layout 2 bindings, stamping files that name no layout, and leaving
 * layout 3 alone.
 */
package gothic3.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The settings file, under target/test-home (the test run sets XDG_CONFIG_HOME). */
class ConfigTest {

    private Path file;

    @BeforeEach
    void freshConfig() throws Exception {
        // Files.delete throws on a missing file, so this depends on load writing the file when it
        // isn't there.
        file = Config.load().file.toPath();
        Files.delete(file);
    }

    @Test
    void firstRunWritesDefaultsAndASavedValueWinsNextLoad() throws Exception {
        Config c = Config.load();
        String first = Files.readString(file);
        assertTrue(first.contains("\nwindow.scale = auto\n") && first.contains("\nkeys.layout = 3\n"), first);
        assertEquals("auto", c.get("window.scale"));

        c.set("audio.volume", "40");
        // A path with backslashes: in the file each one appears doubled, while get returns it
        // single, so save escapes and load undoes it.
        c.set("game.jar", "C:\\games\\g3.jar");
        assertTrue(c.save());
        Config again = Config.load();
        assertEquals(40, again.getInt("audio.volume", -1));
        assertEquals("C:\\games\\g3.jar", again.get("game.jar"));
        // Saved in place: the other lines and the comments stay, and no key is written twice.
        String saved = Files.readString(file);
        // The expected text is the first file with only two values replaced, so save rewrites the
        // matching lines and keeps all others, comments included.
        assertEquals(first.replace("audio.volume = 100", "audio.volume = 40")
                .replace("game.jar = \n", "game.jar = C:\\\\games\\\\g3.jar\n"), saved);
    }

    @Test
    void layout2KeyBindingsMoveBackToTheOriginalDefaults() throws Exception {
        // A key counts as a layout-2 default whatever its case, spacing or order, as the FIRE line
        // shows; such keys are moved, the user's own are kept.
        Files.write(file, List.of("keys.layout = 2",
                "key.FIRE = e,space ,ENTER, NUMPAD_ENTER",   // layout-2 default, other spelling
                "key.SOFT_RIGHT = ESCAPE, BACKSPACE, F2",     // layout-2 default
                "key.SOFT_LEFT = I, F1",                      // layout-2 default
                "key.UP = UP, E",                             // the user's own: keeps E
                "key.STAR = T"));                             // the user's own
        Config c = Config.load();
        assertEquals("ENTER, SPACE, NUMPAD_ENTER", c.get("key.FIRE"));
        assertEquals("F2, ESCAPE, BACKSPACE", c.get("key.SOFT_RIGHT"), "E is the user's UP now");
        // I, F1 was a layout-2 default, so SOFT_LEFT moves to Q, F1.
        assertEquals("Q, F1", c.get("key.SOFT_LEFT"));
        assertEquals("UP, E", c.get("key.UP"));
        assertEquals("T", c.get("key.STAR"));
        // hasUnsaved is false right after load because the move was written during load.
        assertFalse(c.hasUnsaved());
        // Saved at once: the next load reads layout 3 and the same bindings.
        Config again = Config.load();
        assertEquals("3", again.get("keys.layout"));
        assertEquals("F2, ESCAPE, BACKSPACE", again.get("key.SOFT_RIGHT"));
        assertEquals("ENTER, SPACE, NUMPAD_ENTER", again.get("key.FIRE"));

        // A file from before layouts keeps its bindings and is only stamped.
        Files.write(file, List.of("key.FIRE = E, SPACE, ENTER, NUMPAD_ENTER"));
        // With no keys.layout line the bindings stay as written and only the layout 3 line is
        // added.
        assertEquals("E, SPACE, ENTER, NUMPAD_ENTER", Config.load().get("key.FIRE"));
        assertTrue(Files.readString(file).contains("keys.layout = 3"));
        // A layout-3 file is left alone.
        Files.write(file, List.of("keys.layout = 3", "key.SOFT_LEFT = I, F1"));
        assertEquals("I, F1", Config.load().get("key.SOFT_LEFT"));
    }
}
