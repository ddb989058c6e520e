/*
 * Drives a ScriptRunner on its own thread against a Canvas that records key events, and steps the
 * shared tick counter by hand so that each command's due tick can be checked one step at a time.
 * The ticks helper advances RenderConfig's counter, sleeps, and then waits for a posted UI task,
 * so presses the script made before it have reached the canvas. System.err is diverted so the
 * report for the unknown command can be read, and it is restored in finally so later tests print
 * normally.
 */
package gothic3.desktop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gothic3.platform.Platform;
import gothic3.platform.RenderConfig;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Scripts: tick commands wait on one absolute cursor; a bad line is reported and skipped. */
class ScriptRunnerTest {

    /** Key events as the game sees them: "+49" is NUM1 down, "--5" FIRE up, "+-1" UP down. */
    static final class KeyLog extends Canvas {
        final List<String> events = new CopyOnWriteArrayList<>();
        @Override protected void keyPressed(int k) { events.add("+" + k); }
        @Override protected void keyReleased(int k) { events.add("-" + k); }
        @Override protected void paint(Graphics g) {}
    }

    /** Advances the tick counter by {@code n}, then lets the script thread and the key delivery settle. */
    private static void ticks(int n) throws Exception {
        // Each tickDone call moves RenderConfig.ticks() on by one, and that count is what the
        // script's tick waits compare against.
        for (int i = 0; i < n; i++) RenderConfig.tickDone(1_000_000);
        Thread.sleep(150);
        // Waiting for a UI task posted now lets key events queued before it reach log.events
        // before the next assertion.
        CountDownLatch ui = new CountDownLatch(1);
        Platform.postUi(ui::countDown);
        assertTrue(ui.await(5, TimeUnit.SECONDS));
    }

    @Test
    void tickCommandsWaitOnAnAbsoluteCursorAndABadLineIsSkipped(@TempDir Path dir) throws Exception {
        KeyLog log = new KeyLog();
        Display.getDisplay(new MIDlet() {
            @Override protected void startApp() {}
            @Override protected void pauseApp() {}
            @Override protected void destroyApp(boolean unconditional) {}
        }).setCurrent(log);
        // The counter is global and may already be past zero from earlier tests, so the script's
        // first target is written as b+2 and not 2.
        long b = RenderConfig.ticks();
        // A script's cursor starts at tick 0, so the first wait names an absolute tick.
        Path script = Files.write(dir.resolve("s.txt"), List.of(
                "waitticks " + (b + 2),
                "press NUM1",
                "wait 600            # meanwhile the game runs on to b+10",
                "TAPTICKS FIRE 3 2   # due at b+5 and b+7, both passed: no waiting",
                "bogus 1",
                "waitticks 4         # b+11",
                "press UP",
                "exit",
                "press DOWN"));
        CountDownLatch exited = new CountDownLatch(1);
        PrintStream err = System.err;
        ByteArrayOutputStream errs = new ByteArrayOutputStream();
        System.setErr(new PrintStream(errs, true));
        // exited::countDown is what the runner calls on exit; awaiting it below shows the run
        // stopped at exit, so the press DOWN after it never reaches the log.
        Thread t = new Thread(new ScriptRunner(script.toFile(), new InputState(), null, exited::countDown), "script");
        try {
            t.start();
            // At b+1 the first waitticks is not yet due, so no key has gone down.
            ticks(1);
            assertEquals(List.of(), log.events);
            // At b+2 the wait releases and NUM1 goes down.
            ticks(1);
            assertEquals(List.of("+49"), log.events);
            // The counter is now at b+10 and wait 600 runs in real time; the tap's due ticks b+5
            // and b+7 are already behind it, so FIRE goes down and up without waiting.
            ticks(8);
            Thread.sleep(600);
            ticks(0);
            assertEquals(List.of("+49", "+-5", "--5"), log.events);
            // The cursor stands at b+7 after the tap, so waitticks 4 is due at b+11, one tick on;
            // UP goes down and the script reaches exit.
            ticks(1);
            assertTrue(exited.await(5, TimeUnit.SECONDS));
            t.join(5_000);
            ticks(0);
        } finally {
            System.setErr(err);
        }
        assertEquals(List.of("+49", "+-5", "--5", "+-1"), log.events);
        assertTrue(errs.toString().contains("line 5: unknown command: bogus 1"), errs.toString());
    }
}
