import java.lang.reflect.Field;

/**
 * Starts the game behind the integrity check. GloftWOBL's own start ends at the check, because the
 * protection data "/_bb" is not in this repository; this launcher does what the code does once the
 * check has passed: it raises the stage as incrementReady does, then does what startGame does, and
 * raises the stage once more as the protection canvas's hideNotify does when the game canvas
 * replaces it.
 */
public class GameLauncher extends GloftWOBL {

    private boolean started;

    protected void startApp() {
        if (started) {
            return;
        }
        started = true;
        try {
            // The protection canvas's constructor sets the MIDlet before the check runs.
            set("midlet", this);
            Field mode = GameCanvas.class.getDeclaredField("mode");
            mode.setAccessible(true);
            mode.setInt(null, mode.getInt(null) + 1);
            initialize();
            launch();
            mode.setInt(null, mode.getInt(null) + 1);
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
