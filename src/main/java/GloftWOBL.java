import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp raises the protection canvas, whose splash thread calls initialize() and
 * launch() once the check has passed; launch() raises the game canvas.
 */
public class GloftWOBL extends MIDlet {

    private GameCanvas splash;

    protected void startApp() {
        // The AMS calls startApp again after pauseApp: the splash must run only once.
        if (splash == null) {
            splash = new GameCanvas(this, 0);
            splash.startThread();
        }
    }

    protected void pauseApp() {
    }

    /** Called by the game canvas when its run loop ends, before notifyDestroyed. */
    protected void destroyApp(boolean unconditional) {
    }

    void initialize() {
    }

    void launch() {
        new GameCanvas(this);
    }
}
