import javax.microedition.midlet.MIDlet;

public class GloftDIEH extends MIDlet {

    public static GloftDIEH instance;
    public static GameScreen lifecycle;

    public GloftDIEH() {
        instance = this;
        lifecycle = new GameScreen();
    }

    public final void startApp() {
        lifecycle.refreshDisplay();
    }

    public final void pauseApp() {
        GameScreen.requestRedraw();
    }

    public final void destroyApp(boolean unconditional) {
        GameScreen.releaseDisplay();
        notifyDestroyed();
    }
}
