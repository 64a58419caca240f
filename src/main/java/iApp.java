import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the one GameCanvas and shows it. The mission reached and the sound setting
 * are stored when the MIDlet ends, and the canvas reads them back at the next start.
 */
public final class iApp extends MIDlet {
    static iApp instance;
    static GameCanvas game;

    public iApp() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after pauseApp, and the canvas must stay the same one.
        if (game == null) {
            game = new GameCanvas();
        }
        Display.getDisplay(this).setCurrent(game);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (game != null) {
            game.saveMission();
            GameCanvas.saveSound();
            game = null;
        }
    }

    public static void exit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
