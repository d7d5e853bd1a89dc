import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The start behind the check: splash, logo, sound prompt, loading, title, main menu. */
public class StartTest {

    @Test
    public void startReachesTheMainMenu() throws Exception {
        Emulator.start();
        Emulator.waitFor("screenMode", 1, 20000);
        Emulator.waitFor("screenMode", 2, 20000);
        Emulator.keyUntil(Emulator.FIRE, "screenMode", 101, 10000);
        Emulator.waitFor("screenMode", 29, 20000);
        assertEquals(13, Emulator.getInt("loadProgress"));
        Emulator.keyUntil(Emulator.FIRE, "screenMode", 60, 10000);
        Emulator.waitFor("subState", 1, 5000);
    }
}
