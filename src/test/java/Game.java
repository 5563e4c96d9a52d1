import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

/**
 * Test helper: runs the stand-in server and the game MIDlet (once a JVM) in the headless emulator,
 * and drives the game like a player.
 */
public class Game {
    static final int DOWN = Canvas.DOWN, UP = Canvas.UP, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
    private static final ByteArrayOutputStream serverOut = new ByteArrayOutputStream();
    static int port;

    /** Starts the stand-in server on a free port and {@code Heart} pointed at it, and waits for the title. */
    public static void start() throws Exception {
        start("Heart");
    }

    public static void start(String midlet) throws Exception {
        // The MIDlet runs once per JVM; later calls skip straight to the wait below.
        if (port == 0) {
            // Port 0 lets the system pick a free port; the probe is closed so the server can bind
            // it.
            ServerSocket probe = new ServerSocket(0);
            port = probe.getLocalPort();
            probe.close();
            final PrintStream console = System.out;
            // Every byte goes both to the buffer and to the console; the server's "recv:" lines
            // are read back from the buffer.
            System.setOut(new PrintStream(new OutputStream() {
                public void write(int b) {
                    // The server thread writes while the test thread reads serverLog.
                    synchronized (serverOut) {
                        serverOut.write(b);
                    }
                    console.write(b);
                }
            }, true));
            Thread server = new Thread() {
                public void run() {
                    try {
                        GameServer.main(new String[] {String.valueOf(port), "stubs/server"});
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            // Daemon, so the JVM can exit when the tests are done.
            server.setDaemon(true);
            server.start();
            File jad = File.createTempFile("heart", ".jad");
            jad.deleteOnExit();
            String text = new String(Files.readAllBytes(Paths.get("heart.jad")), "UTF-8");
            FileOutputStream out = new FileOutputStream(jad);
            // Points the copied descriptor at the local server; proxy and photo use port + 1000.
            text = text.replaceAll("address: .*", "address: 127.0.0.1:" + port);
            text = text.replaceAll("proxy: .*", "proxy: http://127.0.0.1:" + (port + 1000));
            out.write(text.replaceAll("photo: .*", "photo: http://127.0.0.1:" + (port + 1000) + "/photo").getBytes("UTF-8"));
            out.close();
            org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320",
                    "--propertiesjad", jad.getPath(), midlet});
        }
        // Up to 200 × 20 ms = 4 s for the third frame.
        for (int i = 0; i < 200 && MainCanvas.frameTick < 3; i++) {
            Thread.sleep(20);
        }
    }

    /** Everything the server printed so far ("recv: <command>" for each command it received). */
    public static String serverLog() {
        synchronized (serverOut) {
            return new String(serverOut.toByteArray());
        }
    }

    /** Waits (at most about 5 s) until the server log contains the text; true when it does. */
    public static boolean serverGot(String text) throws InterruptedException {
        // 100 × 50 ms = 5 s; the log is checked once more after the wait.
        for (int i = 0; i < 100 && serverLog().indexOf(text) < 0; i++) {
            Thread.sleep(50);
        }
        return serverLog().indexOf(text) >= 0;
    }

    /** Waits (at most 120 frames) until the condition holds, and fails the test if it does not. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        until("", condition);
    }

    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
            frames(1);
        }
        org.junit.Assert.assertTrue(what, condition.getAsBoolean());
    }

    /** Waits until n whole frames have run (the frame counter goes up as a frame starts). */
    public static void frames(int n) throws InterruptedException {
        // The current frame has already started, so n + 1 ticks ensure n whole frames; timeout (n
        // + 1) × 400 ms.
        int end = MainCanvas.frameTick + n + 1;
        for (int i = 0; i < n * 40 + 40 && MainCanvas.frameTick < end; i++) {
            Thread.sleep(10);
        }
    }

    /** Presses a game action (Canvas.DOWN, ...) and lets two frames pass. */
    public static void action(int gameAction) throws InterruptedException {
        key(MainCanvas.instance.getKeyCode(gameAction));
    }

    /** Presses a raw key code (-6 left soft key, -7 right soft key, '0'..'9') and lets two frames pass. */
    public static void key(int keyCode) throws InterruptedException {
        // Released at once so the key is never left held.
        MainCanvas.instance.keyPressed(keyCode);
        MainCanvas.instance.keyReleased(keyCode);
        frames(2);
    }

    public static void tap(int x, int y) throws InterruptedException {
        MainCanvas.instance.pointerPressed(x, y);
        MainCanvas.instance.pointerReleased(x, y);
        frames(2);
    }

    /** Puts a line on the inbound queue as if the server had sent it, and lets two frames pass. */
    public static void receive(Object line) throws InterruptedException {
        // The game loop takes lines from this queue; two frames let it handle the line.
        MainCanvas.messageQueue.addElement(line);
        frames(2);
    }
}
