import javax.microedition.lcdui.Canvas;

/** Test helper: runs the game MIDlet once in the headless emulator and drives it like a player. */
public class Game {
    /** Starts {@code Heart} from heart.jad (with the given extra JAD file, if any) and waits for the title. */
    public static void start() throws Exception {
        if (MainCanvas.instance == null) {
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                    "--propertiesjad", "heart.jad", "Heart"});
        }
        for (int i = 0; i < 200 && MainCanvas.frameTick < 3; i++) {
            Thread.sleep(20);
        }
    }

    public static void frames(int n) throws InterruptedException {
        int end = MainCanvas.frameTick + n;
        for (int i = 0; i < n * 40 && MainCanvas.frameTick < end; i++) {
            Thread.sleep(10);
        }
    }

    /** Presses a key (a game action such as Canvas.DOWN, or a raw code like -6) and lets two frames pass. */
    public static void action(int gameAction) throws InterruptedException {
        MainCanvas.instance.keyPressed(MainCanvas.instance.getKeyCode(gameAction));
        frames(2);
    }

    public static void key(int keyCode) throws InterruptedException {
        MainCanvas.instance.keyPressed(keyCode);
        frames(2);
    }

    public static void tap(int x, int y) throws InterruptedException {
        MainCanvas.instance.pointerPressed(x, y);
        MainCanvas.instance.pointerReleased(x, y);
        frames(2);
    }

    static final int DOWN = Canvas.DOWN, UP = Canvas.UP, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
}
