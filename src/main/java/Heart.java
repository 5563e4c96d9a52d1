import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Heart extends MIDlet {
    public MainCanvas game;
    public static Display display = null;

    public Heart() {
        display = Display.getDisplay(this);
    }

    public void destroyApp(boolean unconditional) {
        MainCanvas.destroyed = true;
        notifyDestroyed();
    }

    public void pauseApp() { }

    public void startApp() throws MIDletStateChangeException {
        // The canvas is built only on the first start; a restart after pauseApp reuses it and just
        // shows MainCanvas.instance again.
        if (game == null) {
            game = new MainCanvas(this, display);
        }
        display.setCurrent(MainCanvas.instance);
    }
}
