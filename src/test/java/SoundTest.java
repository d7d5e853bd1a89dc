import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.Test;

/**
 * Sound through MicroEmulator's MMAPI: the prompt's choice turns it on, the title plays clip 0,
 * hiding pauses it and showing resumes it, and the sound option turns it off and on. Without an
 * audio device MicroEmulator's MIDI player opens no sequencer and only changes its state, so the
 * game goes on as if it played.
 */
public class SoundTest {

    static int state() throws Exception {
        return ((Player) Emulator.get("soundPlayer")).getState();
    }

    static void waitFlag(String name, boolean value) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (((Boolean) Emulator.get(name)).booleanValue() != value) {
            assertTrue(name + " stayed " + !value, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void promptOptionAndHidingDriveThePlayer() throws Exception {
        Emulator.start();
        Emulator.waitFor("screenMode", 2, 20000);
        Emulator.waitFor("introTicks", 11, 5000);
        // Row 0 (sound on). Its confirm sound, clip 5, is not loaded before loading step 1, so
        // that playSound fails inside its catch and the prompt goes on.
        Emulator.key(Emulator.UP);
        Emulator.keyUntil(Emulator.FIRE, "screenMode", 101, 10000);
        assertTrue(((Boolean) Emulator.get("musicStarted")).booleanValue());
        // The title plays clip 0, loaded by ResInfo records 147-153 at loading step 1.
        Emulator.waitFor("screenMode", 29, 20000);
        long end = System.currentTimeMillis() + 5000;
        while (Emulator.get("soundPlayer") == null) {
            assertTrue("no player for the title", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
        assertEquals(0, Emulator.getInt("currentClip"));
        assertEquals(Player.STARTED, state());
        Emulator.keyUntil(Emulator.FIRE, "screenMode", 60, 10000);
        Emulator.waitFor("subState", 1, 5000);
        assertEquals(0, Emulator.getInt("currentClip"));

        // hideNotify (another screen in front) pauses clip 0; showNotify resumes it.
        Displayable canvas = Emulator.display().getCurrent();
        Emulator.display().setCurrent(new Form(""));
        waitFlag("soundPaused", true);
        assertEquals(0, Emulator.getInt("pausedClip"));
        assertEquals(Player.PREFETCHED, state());
        Emulator.display().setCurrent(canvas);
        waitFlag("soundPaused", false);
        assertEquals(0, Emulator.getInt("currentClip"));
        assertEquals(Player.STARTED, state());

        // Options (main menu row 4), row 0: sound off stops and closes the player, sound on plays
        // clip 5.
        for (int i = 0; i < 4; i++) {
            Emulator.keyUntil(Emulator.DOWN, "menuRow", i + 1, 5000);
        }
        Emulator.keyUntil(Emulator.FIRE, "subState", 4, 10000);
        Emulator.waitFor("menuRow", 0, 5000);
        Emulator.keyUntil(Emulator.FIRE, "currentClip", -1, 10000);
        waitFlag("musicStarted", false);
        assertNull(Emulator.get("soundPlayer"));
        Emulator.keyUntil(Emulator.FIRE, "currentClip", 5, 10000);
        assertTrue(((Boolean) Emulator.get("musicStarted")).booleanValue());
        assertEquals(Player.STARTED, state());
    }
}
