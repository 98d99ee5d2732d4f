/*
 * MIDlet entry point that builds one GameScreen on construction and passes the platform's start,
 * pause and destroy calls on to it.
 */
import javax.microedition.midlet.MIDlet;

public class GloftDIEH extends MIDlet {

    public static GloftDIEH instance;
    public static GameScreen gameScreen;

    public GloftDIEH() {
        instance = this;
        gameScreen = new GameScreen();
    }

    public final void startApp() {
        gameScreen.start();
    }

    public final void pauseApp() {
        GameScreen.pause();
    }

    public final void destroyApp(boolean unconditional) {
        // Stops the game before notifyDestroyed tells the platform the MIDlet is done.
        GameScreen.stop();
        notifyDestroyed();
    }
}
