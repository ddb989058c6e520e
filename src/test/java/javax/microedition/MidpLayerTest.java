/*
 * Tests the MIDP API layer the game is written against. A GameCanvas flush publishes a frame
 * through Platform.frames, and a key posted through DisplayHost reaches keyPressed and
 * getKeyStates on the current canvas. RecordStore keeps records in the folder set by
 * Platform.setRmsDir and throws the MIDP exceptions. A WAV Player goes through its states and
 * reports END_OF_MEDIA. The small canvas and MIDlet classes only hook the test into these paths.
 */
package javax.microedition;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gothic3.platform.Platform;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.DisplayHost;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The MIDP layer's rules as a game meets them: drawing, keys, record stores, players. */
class MidpLayerTest {

    /**
     * super(false) leaves key events on, so keyPressed is called as well as the key states being
     * kept.
     */
    static final class TestCanvas extends GameCanvas {
        final List<Integer> pressed = new CopyOnWriteArrayList<>();
        /**
         * Released by the first key event, so the test can wait for delivery from another thread.
         */
        final CountDownLatch keyed = new CountDownLatch(1);

        TestCanvas() { super(false); }

        @Override
        protected void keyPressed(int code) { pressed.add(code); keyed.countDown(); }

        /**
         * Fills the whole canvas with one colour and flushes it, which is what publishes a frame.
         */
        void drawAndFlush(int argb) {
            Graphics g = getGraphics();
            g.setColor(argb);
            g.fillRect(0, 0, getWidth(), getHeight());
            flushGraphics();
        }
    }

    static final class TestMidlet extends MIDlet {
        @Override protected void startApp() {}
        @Override protected void pauseApp() {}
        @Override protected void destroyApp(boolean unconditional) {}
    }

    @Test
    void gameCanvasFlushPublishesItsPixels() {
        Platform.setScreenSize(32, 24);
        TestCanvas c = new TestCanvas();
        long before = Platform.frames().serial();
        c.drawAndFlush(0x123456);
        // The flush must bump the frame serial, or copyIfNewer would see nothing new.
        assertTrue(Platform.frames().serial() > before);
        int[] px = new int[32 * 24];
        Platform.frames().copyIfNewer(before, px);
        // Any pixel will do, here x 7 and y 5. Alpha is masked off because only the RGB was set.
        assertEquals(0x123456, px[5 * 32 + 7] & 0xFFFFFF);
    }

    @Test
    void postedKeyReachesKeyPressedAndKeyStates() throws Exception {
        Platform.setScreenSize(32, 24);
        TestCanvas c = new TestCanvas();
        // Makes c the current displayable, so posted keys go to it.
        Display.getDisplay(new TestMidlet()).setCurrent(c);
        DisplayHost.postKey(-4, true);   // RIGHT
        assertTrue(c.keyed.await(5, TimeUnit.SECONDS));
        assertEquals(List.of(-4), c.pressed);
        // While RIGHT is held, the key states show only RIGHT_PRESSED.
        assertEquals(GameCanvas.RIGHT_PRESSED, c.getKeyStates());
        DisplayHost.postKey(-4, false);
        CountDownLatch done = new CountDownLatch(1);
        // The task is posted after the release, so once it has run, the state read below comes
        // after the release was handled.
        Platform.postUi(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(0, c.getKeyStates());
        // The keypad and unknown codes map as MIDP says.
        assertEquals(Canvas.UP, c.getGameAction(Canvas.KEY_NUM2));
        assertEquals(Canvas.GAME_D, c.getGameAction(Canvas.KEY_NUM9));
        assertEquals(0, c.getGameAction(-7));
        assertEquals(0, c.getGameAction(12345));
        assertEquals(Canvas.FIRE, c.getGameAction(c.getKeyCode(Canvas.FIRE)));
    }

    @Test
    void recordStorePersistsAndThrowsItsOwnExceptions(@TempDir Path dir) throws Exception {
        Platform.setRmsDir(dir.toFile());
        // Opening a store that does not exist, without create, throws.
        assertThrows(RecordStoreNotFoundException.class, () -> RecordStore.openRecordStore("save", false));
        RecordStore rs = RecordStore.openRecordStore("save", true);
        int id = rs.addRecord(new byte[] {1, 2, 3}, 0, 3);
        // Closing and reopening shows the record was kept, not just held by the open store.
        rs.closeRecordStore();
        RecordStore again = RecordStore.openRecordStore("save", false);
        assertArrayEquals(new byte[] {1, 2, 3}, again.getRecord(id));
        // An id that was never added throws InvalidRecordIDException.
        assertThrows(InvalidRecordIDException.class, () -> again.getRecord(id + 7));
        again.closeRecordStore();
    }

    @Test
    void wavPlayerRunsThroughItsStatesToTheEnd() throws Exception {
        // 800 samples at 8000 Hz, so the sound lasts 0.1 s.
        Player p = Manager.createPlayer(new ByteArrayInputStream(wav(8000, 800)), "audio/x-wav");
        assertEquals(Player.UNREALIZED, p.getState());
        List<String> events = new CopyOnWriteArrayList<>();
        CountDownLatch ended = new CountDownLatch(1);
        p.addPlayerListener((pl, ev, data) -> {
            events.add(ev);
            if (PlayerListener.END_OF_MEDIA.equals(ev)) ended.countDown();
        });
        p.realize();
        assertEquals(Player.REALIZED, p.getState());
        p.prefetch();
        assertEquals(Player.PREFETCHED, p.getState());
        p.start();
        assertEquals(Player.STARTED, p.getState());
        assertTrue(ended.await(10, TimeUnit.SECONDS), "no END_OF_MEDIA: " + events);
        // At the end of media the player drops back from STARTED to PREFETCHED.
        assertEquals(Player.PREFETCHED, p.getState());
        p.close();
        assertEquals(Player.CLOSED, p.getState());
        // The listener's first event is STARTED, before END_OF_MEDIA.
        assertEquals(PlayerListener.STARTED, events.get(0));
    }

    /** A mono 16-bit PCM WAV of {@code samples} silent samples. */
    static byte[] wav(int rate, int samples) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bo);
        // Mono 16-bit means 2 bytes per sample, so 800 samples give 1600 bytes.
        int data = samples * 2;
        // WAV numbers are little-endian while DataOutputStream writes big-endian, hence the
        // reverseBytes calls. The RIFF size 36 + data counts "WAVE", the 8-byte fmt header, the
        // 16-byte fmt body and the 8-byte data header.
        o.writeBytes("RIFF"); o.writeInt(Integer.reverseBytes(36 + data)); o.writeBytes("WAVE");
        o.writeBytes("fmt "); o.writeInt(Integer.reverseBytes(16));
        // Format 1 is PCM, followed by 1 channel.
        o.writeShort(Short.reverseBytes((short) 1)); o.writeShort(Short.reverseBytes((short) 1));
        // Byte rate is rate × 2 bytes per frame, so 16000 at 8000 Hz.
        o.writeInt(Integer.reverseBytes(rate)); o.writeInt(Integer.reverseBytes(rate * 2));
        // Block align 2 bytes, 16 bits per sample.
        o.writeShort(Short.reverseBytes((short) 2)); o.writeShort(Short.reverseBytes((short) 16));
        o.writeBytes("data"); o.writeInt(Integer.reverseBytes(data));
        // All-zero samples are silence.
        o.write(new byte[data]);
        return bo.toByteArray();
    }
}
