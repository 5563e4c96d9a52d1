import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: frame loop, current screen and overlays, input, images, text, settings and the
 * glue to the network link.
 */
public class MainCanvas extends Canvas implements Runnable {
    public static MainCanvas instance;
    public static MIDlet midlet;
    public static Display display;

    public static int screenWidth;
    public static int screenHeight;
    public static Font font;
    public static int fontHeight;
    public static int charWidth;
    public static int footerHeight;
    public static int softKeyLeft = 34;
    public static int softKeyRight = 35;
    public static int hudOffsetX;
    public static int hudOffsetY;

    public static int frameTick;
    public static Random random = new Random();
    public static boolean exitRequested;
    public static boolean destroyed;

    public static Image screenBuffer;
    public static Graphics screenGraphics;

    public static Renderable currentScreen;
    public static Vector panels = new Vector();
    public static Vector messageQueue = new Vector();
    public static Vector pendingMessages = new Vector();
    public static Vector history = new Vector();

    public static int[] pendingTouch;
    public static int[] cursorPos;
    public static int holdTicks;
    private static Vector pressedKeys = new Vector();
    private static int[] tappedAt;
    /** A key or the pointer was let go: the held walk stops once the press before it is handled. */
    private static boolean released;

    public static String statusText;
    public static int statusCounter;
    public static int loadingState = -1;
    public static boolean inputLocked;
    public static boolean autoFight;

    public static Hashtable imageCache = new Hashtable();
    public static String[] iconNames = {};
    public static String[] smallIconNames = {};
    public static String[] layerNames = {};
    public static String[] defaultNames = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};

    private static Hashtable settings;

    // Tokenizer state (startTokens / nextToken).
    public String source;
    public String delim;
    public int cursor;

    public MainCanvas(MIDlet owner, Display display) {
        instance = this;
        midlet = owner;
        MainCanvas.display = display;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        fontHeight = font.getHeight();
        // The width of one CJK ideograph, kept as the width of a full-width character.
        charWidth = font.charWidth('\u56fd');
        footerHeight = fontHeight + 4;
        screenBuffer = Image.createImage(screenWidth, screenHeight);
        screenGraphics = screenBuffer.getGraphics();
        // The same array as smileyCodes, not a copy.
        iconNames = smileyCodes;
        loadSettings();
        currentScreen = new ServerMenu();
        // The frame thread starts last, once the back buffer and currentScreen exist, because
        // frame() uses both.
        new Thread(this).start();
    }

    protected void sizeChanged(int w, int h) {
        // Zero sizes and unchanged sizes are ignored. A new buffer starts blank and is filled
        // again by the next frame.
        if (w > 0 && h > 0 && (w != screenWidth || h != screenHeight)) {
            screenWidth = w;
            screenHeight = h;
            screenBuffer = Image.createImage(w, h);
            screenGraphics = screenBuffer.getGraphics();
        }
    }

    /** The frame loop: input to the top overlay first, the inbound queue, then one painted frame. */
    public void run() {
        // One frame about every 100 ms, with at least 10 ms of sleep. A 35 ms frame sleeps 65 ms;
        // a 95 ms or slower frame sleeps 10 ms.
        while (!exitRequested && !destroyed) {
            long start = System.currentTimeMillis();
            try {
                frame();
            } catch (Throwable t) {
                t.printStackTrace();
            }
            repaint();
            serviceRepaints();
            long left = 100 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(left > 10 ? left : 10);
            } catch (InterruptedException e) {
            }
        }
        // Reached only when exitRequested ended the loop. The flag keeps notifyDestroyed from
        // being called twice.
        if (!destroyed) {
            destroyed = true;
            midlet.notifyDestroyed();
        }
    }

    static void frame() {
        frameTick++;
        int key = -1000;
        // pressedKeys also serves as the lock for tappedAt and released, which the event thread
        // writes. Only one key is taken per frame.
        synchronized (pressedKeys) {
            if (pressedKeys.size() > 0) {
                key = ((Integer) pressedKeys.elementAt(0)).intValue();
                pressedKeys.removeElementAt(0);
            }
        }
        Renderable screen = currentScreen;
        // Overlays get the key from the top down. Each returns the key to pass on, and -1000 means
        // it was taken. The size check is needed because a handler can remove overlays, as
        // ExitPrompt does.
        for (int i = panels.size() - 1; i >= 0 && key != -1000; i--) {
            if (i < panels.size()) {
                key = ((Renderable) panels.elementAt(i)).handleKey(key);
            }
        }
        // The screen taken before the overlays ran gets the key, so a screen that an overlay sets
        // up does not see it. The call happens every frame, with -1000 when there was no key.
        if (screen != null) {
            screen.handleKey(key);
        }
        int[] touch;
        synchronized (pressedKeys) {
            touch = tappedAt;
            tappedAt = null;
        }
        // Counts the frames the pointer stays down after the frame of its tap.
        if (touch == null && pendingTouch != null) {
            holdTicks++;
        }
        // While the pointer is held, the touch is null and the overlays are polled with null. A
        // tap passes down only while each overlay returns non-null. The screen gets it only when
        // every overlay passed it on.
        if (touch != null || pendingTouch != null) {
            int i = panels.size() - 1;
            for (; i >= 0 && (touch = ((Renderable) panels.elementAt(i)).handlePointer(touch)) != null; i--) {
            }
            if (i < 0 && screen != null) {
                screen.handlePointer(touch);
            }
        }
        synchronized (pressedKeys) {
            // The release waits until no press or tap is left to handle, so a quick press and
            // release still takes its step before walking stops.
            if (released && pressedKeys.size() == 0 && tappedAt == null) {
                released = false;
                stopWalking();
            }
        }
        // Order matters. World lines come first, because a map packet can replace currentScreen.
        // Then the overlays take messages from the top down, and a result below 0 keeps the rest
        // from lower overlays and the screen. After that come the login lines, and the dialog
        // dispatcher takes what is left.
        handleWorldLines();
        boolean stopped = false;
        for (int i = panels.size() - 1; i >= 0 && !stopped && messageQueue.size() > 0; i--) {
            stopped = i < panels.size() && ((Renderable) panels.elementAt(i)).takeMessages(messageQueue) < 0;
        }
        // currentScreen, not the captured screen: handleWorldLines may just have replaced it.
        if (!stopped && currentScreen != null && messageQueue.size() > 0) {
            currentScreen.takeMessages(messageQueue);
        }
        handleLoginLines();
        dispatchQueue();
        Graphics g = screenGraphics;
        g.setFont(font);
        g.setClip(0, 0, screenWidth, screenHeight);
        // Layer order is screen, then overlays from the bottom up, then the link state, so the
        // state line is always on top.
        if (currentScreen != null) {
            renderShaken(g, currentScreen);
        }
        for (int i = 0; i < panels.size(); i++) {
            // The clip is reset before each overlay, since any of them may leave it narrowed.
            g.setClip(0, 0, screenWidth, screenHeight);
            ((Renderable) panels.elementAt(i)).render(g);
        }
        drawLinkState(g);
    }

    protected void paint(Graphics g) {
        // Only copies the back buffer. All drawing happens in frame() on the loop thread.
        g.drawImage(screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        synchronized (pressedKeys) {
            // Presses are queued, one per frame, so fast presses are not lost but are spread over
            // frames.
            pressedKeys.addElement(new Integer(keyCode));
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (pressedKeys) {
            released = true;
        }
    }

    /** A tap reaches the screens when the pointer goes down; while it is held they are polled with null. */
    protected void pointerPressed(int x, int y) {
        // A new array for each event, so a point already handed out is not changed by later drags.
        cursorPos = new int[] {x, y};
        synchronized (pressedKeys) {
            tappedAt = cursorPos;
        }
        pendingTouch = cursorPos;
        holdTicks = 0;
    }

    protected void pointerDragged(int x, int y) {
        cursorPos = new int[] {x, y};
    }

    protected void pointerReleased(int x, int y) {
        pendingTouch = null;
        holdTicks = 0;
        synchronized (pressedKeys) {
            released = true;
        }
    }

    /** Key code to MIDP game action (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8), soft keys and '*' kept. */
    public static int mapKey(int keyCode) {
        switch (keyCode) {
            // Soft keys, '*' (42), '#' (35) and -1000 (no key) are returned unchanged.
            case -6: case -7: case 42: case 35: case -1000:
                return keyCode;
            case KEY_NUM2: return UP;
            case KEY_NUM4: return LEFT;
            case KEY_NUM6: return RIGHT;
            case KEY_NUM8: return DOWN;
            case KEY_NUM5: return FIRE;
        }
        // The other digit keys keep their own codes instead of becoming game actions.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode;
        }
        try {
            // getGameAction throws for codes that are not keys. Both that and a result of 0 return
            // the raw code.
            int action = instance.getGameAction(keyCode);
            return action != 0 ? action : keyCode;
        } catch (IllegalArgumentException e) {
            return keyCode;
        }
    }

    public static boolean hitTest(int[] p, int x, int y, int w, int h) {
        // Half-open bounds. A null point never hits.
        return p != null && p[0] >= x && p[0] < x + w && p[1] >= y && p[1] < y + h;
    }

    public static boolean isLeftSoftKeyTouched(int[] p) {
        // The left third of the width, over the bottom footerHeight + 6 pixels. At 240x320 with
        // footerHeight 20, that is x 0..79, y 294..319.
        return hitTest(p, 0, screenHeight - footerHeight - 6, screenWidth / 3, footerHeight + 6);
    }

    public static boolean isRightSoftKeyTouched(int[] p) {
        return hitTest(p, screenWidth - screenWidth / 3, screenHeight - footerHeight - 6, screenWidth / 3, footerHeight + 6);
    }

    public static int randomInt(int lo, int hi) {
        // Returns lo..hi-1, or lo when hi <= lo. randomInt(3, 7) gives 3 to 6. The remainder's
        // sign is dropped with abs.
        return hi <= lo ? lo : lo + Math.abs(random.nextInt() % (hi - lo));
    }

    /** ESC-prefixed lines are local commands and go, without the ESC, to the front of the inbound queue. */
    public static void sendCommand(String line) {
        // Null and empty lines are dropped.
        if (line == null || line.length() == 0) {
            return;
        }
        if (line.charAt(0) == 0x1b) {
            // Put at the front, so it is handled before lines already waiting. Other lines queue
            // in pendingMessages in order.
            messageQueue.insertElementAt(line.substring(1), 0);
        } else {
            pendingMessages.addElement(line);
        }
    }

    public static void setCurrent(Displayable d) {
        display.setCurrent(d);
    }

    public static String readVersion(String version) {
        if (version == null && midlet != null) {
            version = midlet.getAppProperty("MIDlet-Version");
        }
        return version == null ? "1.0" : version;
    }

    // ---- settings, kept in the record store "settings" as "key=value" records
    public static void loadSettings() {
        // Read once. Each entry keeps its record id so saveSetting can rewrite that same record.
        if (settings != null) {
            return;
        }
        settings = new Hashtable();
        try {
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            // Record ids start at 1. A deleted id, or a record with no '=', throws and is skipped.
            // When two records share a key, the later one wins.
            for (int id = 1; id < rs.getNextRecordID(); id++) {
                try {
                    String rec = new String(rs.getRecord(id), "UTF-8");
                    int eq = rec.indexOf('=');
                    settings.put(rec.substring(0, eq), new Object[] {new Integer(id), rec.substring(eq + 1)});
                } catch (Exception e) {
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A stored setting that is not empty, else the JAD property of that name, else null. */
    public static String loadSetting(String key) {
        loadSettings();
        Object[] entry = (Object[]) settings.get(key);
        // An empty stored value falls through to the JAD property, so saving "" brings the
        // packaged default back.
        if (entry != null && ((String) entry[1]).length() > 0) {
            return (String) entry[1];
        }
        return midlet == null ? null : midlet.getAppProperty(key);
    }

    public static void saveSetting(String key, String value) {
        loadSettings();
        try {
            byte[] data = (key + "=" + value).getBytes("UTF-8");
            RecordStore rs = RecordStore.openRecordStore("settings", true);
            Object[] entry = (Object[]) settings.get(key);
            // A null value deletes the record and forgets the key. A null value for a key never
            // saved does nothing.
            if (value == null) {
                if (entry != null) {
                    rs.deleteRecord(((Integer) entry[0]).intValue());
                    settings.remove(key);
                }
            } else if (entry != null) {
                rs.setRecord(((Integer) entry[0]).intValue(), data, 0, data.length);
                entry[1] = value;
            } else {
                // The new record id is kept so the next save of this key overwrites it.
                settings.put(key, new Object[] {new Integer(rs.addRecord(data, 0, data.length)), value});
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- resources
    /** A whole packaged resource; empty when there is none. */
    public static byte[] readFile(String path) {
        try {
            // An empty path yields an empty array without a lookup. Callers test length, not null.
            InputStream in = path.length() == 0 ? null : MainCanvas.class.getResourceAsStream(path);
            if (in == null) {
                return new byte[0];
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /** Packaged resources ship plain: the bytes are left as they are. */
    public static void decodeBytes(byte[] data, byte key) {
    }

    /** The image "/name.png", cached; a blank 1x1 placeholder when there is none. */
    public static Image getImage(String name) {
        Image img = (Image) imageCache.get(name);
        if (img == null) {
            try {
                // A missing image is cached as a blank 1x1 too, so each name is looked up only
                // once and callers always get an image.
                img = Image.createImage("/" + name + ".png");
                imageCache.put(name, img);
            } catch (Exception e) {
                // One pixel of value 0 with alpha on, which is fully transparent.
                img = Image.createRGBImage(new int[1], 1, 1, true);
                imageCache.put(name, img);
            }
        }
        return img;
    }

    public static String[] split(String s, String sep) {
        Vector parts = new Vector();
        int from = 0;
        // sep must not be empty, or indexOf matches at from again and the loop never ends. Empty
        // parts are kept: "a||b" split on "|" gives a, "", b; "" gives one empty part.
        for (int at; (at = s.indexOf(sep, from)) >= 0; from = at + sep.length()) {
            parts.addElement(s.substring(from, at));
        }
        parts.addElement(s.substring(from));
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // ---- tokenizer
    public void startTokens(String src, int start, String delims) {
        source = src;
        cursor = start;
        delim = delims;
    }

    public String nextToken() {
        // A cursor equal to the length yields "" once, then null. Splitting "a,b," on "," gives a,
        // b, "", then null.
        if (source == null || cursor > source.length()) {
            return null;
        }
        int end = source.indexOf(delim, cursor);
        if (end < 0) {
            end = source.length();
        }
        String token = source.substring(cursor, end);
        // Only one character is skipped after a match, so a longer delim leaves the rest at the
        // start of the next token.
        cursor = end + 1;
        return token;
    }

    public int nextTokenInt() {
        // Throws NumberFormatException for text that is not a number, and NullPointerException
        // once the tokens have run out.
        return Integer.parseInt(nextToken().trim());
    }

    // ---- drawing helpers
    public static void drawText(Graphics g, int x, int y, String s, int rgb, int anchor) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        g.setColor(rgb);
        g.drawString(s, x, y, anchor);
    }

    /** Text with a dark outline. */
    public static void drawLabel(Graphics g, int x, int y, String s, int anchor) {
        // A black copy one pixel down and right, then white on top.
        drawText(g, x + 1, y + 1, s, 0, anchor);
        drawText(g, x, y, s, 0xffffff, anchor);
    }

    /** Tiles the named image over the rectangle (a dark fill where the image is missing). */
    public void drawBackground(Graphics g, String name, int x, int y, int w, int h) {
        // The caller's clip is saved and restored so the tiling clip does not leak. A null name
        // gives the dark fill.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, w, h);
        Image img = name == null ? null : getImage(name);
        if (img == null) {
            g.setColor(0x102030);
            g.fillRect(x, y, w, h);
        } else {
            for (int ty = y; ty < y + h; ty += img.getHeight()) {
                for (int tx = x; tx < x + w; tx += img.getWidth()) {
                    g.drawImage(img, tx, ty, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** A framed box; the clip is the whole screen again (tab rows draw a box after clipping a label). */
    public void drawBox(Graphics g, int x, int y, int w, int h) {
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x183048);
        g.fillRect(x, y, w, h);
        g.setColor(0xd0c090);
        // w - 1 and h - 1 keep the border inside the w x h box.
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** A small triangle: dir 0 left, 1 right, 2 up, 3 down. */
    public void drawArrow(Graphics g, int x, int y, int dir) {
        g.setColor(0xffffff);
        if (dir == 2) {
            g.fillTriangle(x + 4, y, x, y + 5, x + 9, y + 5);
        } else if (dir == 3) {
            g.fillTriangle(x, y, x + 9, y, x + 4, y + 5);
        } else if (dir == 0) {
            g.fillTriangle(x + 12, y, x + 12, y + 12, x + 4, y + 6);
        } else {
            g.fillTriangle(x + 4, y, x + 4, y + 12, x + 12, y + 6);
        }
    }

    /** The soft keys: a box with the icon softKeyLeft / softKeyRight and the label (null = none). */
    public void drawSoftKeys(Graphics g, String left, String right, boolean pressed) {
        // The soft-key row takes the bottom fontHeight + 4 pixels. The 18-pixel icon at
        // screenHeight - 19 ends one pixel above the bottom. pressed lifts the label by one pixel.
        int y = screenHeight - fontHeight - 4;
        int shift = pressed ? 1 : 0;
        if (left != null) {
            int w = font.stringWidth(left);
            drawBox(g, 3, y, w + 28, fontHeight + 4);
            drawIcon(g, 8, screenHeight - 19, softKeyLeft, false);
            drawLabel(g, 26, y + 3 - shift, left, Graphics.TOP | Graphics.LEFT);
        }
        if (right != null) {
            int w = font.stringWidth(right);
            // The right box ends 3 pixels from the right edge, mirroring the left box, which
            // starts at x 3.
            drawBox(g, screenWidth - w - 31, y, w + 28, fontHeight + 4);
            drawIcon(g, screenWidth - w - 26, screenHeight - 19, softKeyRight, false);
            drawLabel(g, screenWidth - 8, y + 3 - shift, right, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /** Draws frame {@code index} of a horizontal strip of {@code size}-pixel cells. */
    private static void drawCell(Graphics g, String strip, int x, int y, int index, int size) {
        Image img = getImage(strip);
        if (img == null || index < 0) {
            return;
        }
        // At least one cell per row, so a strip narrower than a cell does not divide by zero. An
        // index past the last full row draws nothing. With a 180-wide strip and size 18, index 23
        // takes the cell at (54, 36).
        int perRow = Math.max(1, img.getWidth() / size);
        int sx = index % perRow * size, sy = index / perRow * size;
        if (sy + size > img.getHeight()) {
            return;
        }
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x, y, size, size);
        g.drawImage(img, x - sx, y - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    public void drawIcon(Graphics g, int x, int y, int index, boolean flag) {
        drawCell(g, "icon", x, y, index, 18);
    }

    public void drawSmallIcon(Graphics g, int x, int y, int index) {
        drawCell(g, "sicon", x, y, index, 10);
    }

    public void drawLayerIcon(Graphics g, int x, int y, int layer, int clipX, int clipW) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        // Narrows only the horizontal band and keeps the vertical clip. The outer clip is restored
        // after drawCell restores its own.
        g.clipRect(clipX, cy, clipW, ch);
        drawCell(g, "layer", x, y, layer, 20);
        g.setClip(cx, cy, cw, ch);
    }

    /** A 7-pixel digit. */
    public void drawDigit(Graphics g, int x, int y, int digit) {
        Font small = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        g.setFont(small);
        g.setColor(0);
        g.drawChar((char) ('0' + digit), x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(0xffffff);
        g.drawChar((char) ('0' + digit), x, y, Graphics.TOP | Graphics.LEFT);
        // Puts back the shared font, not whatever font the caller had set.
        g.setFont(font);
    }

    public void drawCounter(Graphics g, int x, int y, String digits, int gap, int color) {
        for (int i = 0; i < digits.length(); i++) {
            drawDigit(g, x + i * (7 + gap), y, digits.charAt(i) - '0');
        }
    }

    /** Small text, 7 pixels a character; anchor 1 centres it, 2 right-aligns it. */
    public void drawSmallText(Graphics g, int x, int y, String s, int anchor, int color) {
        int w = s.length() * 7;
        // Every character counts 7 pixels. "12" centred on x 50 is 14 wide and starts at 43.
        int left = anchor == 1 ? x - w / 2 : anchor == 2 ? x - w : x;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') {
                drawDigit(g, left + i * 7, y, c - '0');
            } else {
                drawText(g, left + i * 7, y, String.valueOf(c), 0xffffff, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** The pointer over the selected action icon. */
    public void drawSelector(Graphics g, int x, int y, int index) {
        // The arrow bobs one pixel on alternate frames.
        drawArrow(g, x, y + (frameTick & 1), 3);
    }

    public void drawTitle(Graphics g, String title, int x, int y, int w, int h) {
        drawText(g, x + w / 2, y + 4, title, 0xffffff, Graphics.TOP | Graphics.HCENTER);
    }

    /** The battle-start banner, 144x98. */
    public void drawBanner(Graphics g, int x, int y) {
        drawBox(g, x, y, 144, 98);
    }

    /** The open link to the game server (null = none); its threads stop when it is replaced. */
    public static NetworkLink activeLink;
    /** Header bytes 0-3 of the frames received since the last sent frame (acknowledged by it). */
    public static Vector receivedHeaders = new Vector();
    /** The server line the link serves (at least 1); 0 while no link is wanted. */
    public static int serverLine;
    /** The link state shown on screen: 0 normal, 210 waiting for the server / reconnecting. */
    public static int linkState;
    public static String linkStateText;
    public static Hashtable eventLog = new Hashtable();

    /**
     * Opens the link to the game server chosen in ServerMenu. The address "host:port" is the
     * setting (or JAD property) "address". No line of the client tells the server anything on
     * connecting, yet ServerMenu fixes the server and line (cityId, its char 3 the line) and the
     * login type (selectM / selectW) just for this call, and nothing else reads them: the first
     * command hands them on, "<login>cityId:loginType". The choice is kept as the last server
     * ("server", "line", "cityID") that ServerMenu offers again.
     */
    public static void connect() {
        if (ServerMenu.serverHost != null) {
            saveSetting("server", ServerMenu.serverHost);
            saveSetting("line", "" + ServerMenu.lineNumber);
        }
        if (cityId != null) {
            saveSetting("cityID", cityId);
        }
        // Never 0 here, because 0 means no link is wanted.
        serverLine = Math.max(1, ServerMenu.lineNumber);
        // Resets the retry count so the on-screen count starts over for this link.
        NetworkLink.setFailures(0);
        NetworkLink.open(loadSetting("address"),
            "<login>" + cityId + ":" + ServerMenu.loginType, 0);
    }

    /*
     * Payload cipher, keyed by header byte 4: each byte is XORed with the previous enciphered byte,
     * the first with the key. encrypt: c[i] = p[i] ^ c[i-1]; decrypt: p[i] = c[i] ^ c[i-1]; c[-1] = key.
     */
    public static void decryptPayload(byte[] data, byte key) {
        // Works in place. The enciphered byte is kept before the XOR because it keys the next
        // byte. With key 0x10, plain 01 02 enciphers to 11 13, and 11^10 = 01, 13^11 = 02 restore
        // it.
        for (int i = 0; i < data.length; i++) {
            byte c = data[i];
            data[i] ^= key;
            key = c;
        }
    }

    public static void encryptPayload(byte[] data, byte key) {
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key;
            // Chains on the enciphered byte just written, matching decryptPayload.
            key = data[i];
        }
    }

    /** Keeps the latest value of a statistic, e.g. "uptraffic" = bytes sent. */
    public static void logEvent(String key, String value) {
        eventLog.put(key, value);
    }

    /** Updates the link state line drawn by drawLinkState. */
    public static void refreshLinkState() {
        if (linkState == 210) {
            // Shows attempt failureCount() + 1 of 5.
            linkStateText = "网络连接不稳定，正在重试（" + (NetworkLink.failureCount() + 1) + "/5）";
        } else {
            linkStateText = null;
        }
        // There is no canvas to repaint until the constructor has run.
        if (instance != null) {
            instance.repaint();
        }
    }

    /** Draws the link state over everything else (called at the end of each frame). */
    public static void drawLinkState(Graphics g) {
        // Read once, so the null check and the drawing use the same text.
        String text = linkStateText;
        if (text != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            instance.drawBox(g, 4, 4, screenWidth - 8, fontHeight + 6);
            drawText(g, screenWidth / 2, 7, text, 0xffff00, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /*
     * Server-driven dialogs. A markup line "<tag(flag)...>body" on the inbound queue (from the
     * server, or queued by the client itself) opens a dialog over the current screen:
     *   <menu      ListItem, numbered menu              <pmg <msg <smg  MenuPanel, message box
     *   <input     SmileyInputForm, input form ("<inputN" for N fields)
     *   <sell      SellMenu, multi-select selling       <attr           DetailPanel, points allocation
     *   <table     CellGrid, table chooser              <lucky          LuckyDrawScreen, lucky draw
     *   <def(k:KEY)>VALUE   defines (or, with no value, drops) a text looked up by lookupId
     *   <def(c:CODE)>RGB    the same for the colour of a text colour code 'b'..'z' (lookup; CODE is
     *                       the code's letter, e.g. b)
     * A dialog replies with sendCommand: ESC-prefixed replies come back as local commands; "sell..."
     * goes to the open SellMenu and "<im..." to the private messages.
     */

    /** A dialog is open (set when the dispatcher opens one, cleared when a dialog closes). */
    public static boolean active;
    /** The dialog the dispatcher opened last. */
    public static Object popup;

    /**
     * The function menus of the "(u)" tab row: the key a tab sends (as 0x1C + key) and its label;
     * the first five are "key-label" and show only the label while not current.
     */
    public static String[] keys = {"1", "3", "7", "9", "0", "r"};
    public static String[] labels = {"1-状态", "3-物品", "7-技能", "9-任务", "0-系统", "其他"};

    /** Markup of the menus of the open groups (see recordMenu), the newest on top. */
    public static Stack commandStack = new Stack();
    /** The group letter of each commandStack entry. */
    private static StringBuffer commandGroups = new StringBuffer();

    /** Texts defined by the server with "<def(k:KEY)>VALUE". */
    private static Hashtable texts = new Hashtable();

    /** Key latches: while set, a left/right key press means -1 / +1 on a points row. */
    public static boolean moveLatch;
    public static boolean selectLatch;

    /** The hour of the day (0-23) when the last dialog opened: 6-17 shows the day mascot of "(mm)". */
    public static int timeOfDay;

    /** The open SellMenu, which takes the local "sell..." commands (null = no sale open). */
    public static SellMenu sellMenu;

    /** The input form the dispatcher opened last. */
    public static SmileyInputForm activeInput;

    /**
     * The codes of the 18 built-in faces (icons 0-17), written "{code}" in text. TextLayout reads
     * '$' and '&' inside braces and a leading '@', '`' or '.' as other marks, so no code has them.
     */
    public static String[] smileyCodes = {":-)", ":-(", ":-D", ";-)", ":-P", ":-O", ":-|", ":'(", ":-*",
        "8-)", ":-X", ":-B", ":-S", "^_^", "-_-", "T_T", "o_O", "zzz"};

    /** Reply prefix of the line menu whose one-line entry (line code "0") was chosen. */
    public static String pendingPrefix;
    /** Set to 200 when a one-line entry was chosen (nothing here counts it down). */
    public static int fadeTimer;

    /** A server entry with line code "0" has no line to choose: connect to it. */
    public static void connectDirect() {
        connect();
    }

    /** Builds a "<menu" ListItem; when shown it is put over the screen (and group 0 clears the menu history). */
    public static ListItem createMenu(String markup, boolean show) {
        ListItem menu = new ListItem((byte) 3);
        // The hour comes from the device clock at the time the menu is built.
        timeOfDay = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        menu.parseOptions(markup, show);
        if (show) {
            panels.addElement(menu);
            active = true;
            popup = menu;
        }
        return menu;
    }

    /**
     * Takes the lines the dispatcher knows from the inbound queue, once the current screen and the
     * overlays have had theirs, and opens their dialogs or hands them to their handler.
     */
    public static void dispatchQueue() {
        // Works on a copy, because handlers remove lines while this loops. A line already gone
        // from the queue is skipped. Lines added during the pass wait for the next frame.
        Object[] lines = new Object[messageQueue.size()];
        messageQueue.copyInto(lines);
        for (int i = 0; i < lines.length; i++) {
            // Binary packets are never dispatched here.
            if (!(lines[i] instanceof String) || !messageQueue.contains(lines[i])) {
                continue;
            }
            String line = (String) lines[i];
            // A "sell" line with no sale open, and a line a handler refuses (returns 0), stay
            // queued and are offered again in later frames. So do lines that match nothing.
            if (line.startsWith("sell") && sellMenu != null) {
                if (sellMenu.handleCommand(line) != 0) {
                    messageQueue.removeElement(line);
                }
            } else if (line.startsWith("<im")) {
                if (TextUtil.chatManager.handleCommand(line) != 0) {
                    messageQueue.removeElement(line);
                }
            } else if (isMarkup(line)) {
                messageQueue.removeElement(line);
                showDialog(line);
            }
        }
    }

    private static boolean isMarkup(String line) {
        return line.startsWith("<menu") || line.startsWith("<pmg") || line.startsWith("<msg") || line.startsWith("<smg")
            || line.startsWith("<input") || line.startsWith("<sell") || line.startsWith("<attr") || line.startsWith("<table")
            || line.startsWith("<lucky") || line.startsWith("<def");
    }

    /** Opens the dialog of a markup line now; text of no known tag opens a message box. */
    public static void showDialog(String markup) {
        if (markup == null) {
            return;
        }
        timeOfDay = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY);
        Object dialog = null;
        if (markup.startsWith("<menu")) {
            createMenu(markup, true);
            return;
        } else if (markup.startsWith("<def")) {
            // The key runs from "(k:" or "(c:" to the next ')'. Only a flag before end counts, so
            // one inside the body is ignored. Nothing after end removes the key.
            int end = TextUtil.measure(markup);
            int at = markup.indexOf("(k:");
            Hashtable table = texts;
            if (at < 0) {
                at = markup.indexOf("(c:");
                table = colorTable;
            }
            if (at > 0 && at < end) {
                String key = markup.substring(at + 3, markup.indexOf(')', at));
                if (end + 1 < markup.length()) {
                    table.put(key, markup.substring(end + 1));
                } else {
                    table.remove(key);
                }
            }
            return;
        } else if (markup.startsWith("<input")) {
            activeInput = new SmileyInputForm();
            activeInput.parseTemplate(markup);
            return;
        } else if (markup.startsWith("<sell")) {
            // buildMenu puts its menu over the screen itself.
            sellMenu = new SellMenu();
            // Set empty before buildMenu reads the markup.
            sellMenu.shopId = "";
            sellMenu.buildMenu(markup);
            return;
        } else if (markup.startsWith("<attr")) {
            DetailPanel points = new DetailPanel();
            points.loadLayout(markup);
            dialog = points;
        } else if (markup.startsWith("<table")) {
            CellGrid grid = new CellGrid();
            // A table that fails to parse opens nothing.
            if (!grid.parseLayout(markup)) {
                return;
            }
            dialog = grid;
        } else if (markup.startsWith("<lucky")) {
            dialog = parseLuckyDraw(markup);
            if (dialog == null) {
                return;
            }
        } else {
            MenuPanel box = new MenuPanel();
            box.parseFlags(markup);
            dialog = box;
        }
        // Only dialogs that reach this point are put over the screen here. Menus, input forms and
        // sales place themselves.
        panels.addElement(dialog);
        active = true;
        popup = dialog;
    }

    /**
     * "<lucky(tou:3|5|7)>TITLE|prize|prize|...": at least three prizes; the draw stops on the
     * prize before the last one. Null when there are fewer prizes.
     */
    private static LuckyDrawScreen parseLuckyDraw(String markup) {
        int end = TextUtil.measure(markup);
        String[] parts = split(markup.substring(end + 1), "|");
        if (parts.length < 4) {
            return null;
        }
        LuckyDrawScreen draw = new LuckyDrawScreen();
        // Starts just past "<lucky" and steps from one ')' to the next. When no ')' is left, i
        // becomes 0 and the loop ends.
        for (int i = 6; i > 0 && i < end; i = markup.indexOf(')', i) + 1) {
            if (markup.startsWith("(tou:", i)) {
                String tou = markup.substring(i + 5, markup.indexOf(')', i));
                // Any other value keeps the default background.
                if ("3".equals(tou) || "5".equals(tou) || "7".equals(tou)) {
                    draw.background = "tou" + tou;
                }
            }
        }
        // These TextLayout statics are cleared so each draw's texts start without a colour or
        // blink left over.
        TextLayout.hasColorOverride = false;
        TextLayout.blinkLocked = false;
        for (int i = 0; i < parts.length; i++) {
            TextLayout line = new TextLayout();
            line.encodeTextChunk(parts[i], 0, 1000, '0', '0');
            if (i == 0) {
                draw.title = line;
            } else {
                draw.items.addElement(line);
            }
        }
        return draw;
    }

    /** Records the markup of a menu of a group ('a', 'b', ...), dropping the menus of this and later groups. */
    public static void recordMenu(String markup, char group) {
        // Groups compare by letter. With groups "abc", recording 'b' drops b and c, keeping "a",
        // then pushes, giving "ab".
        dropGroups(group);
        commandStack.push(markup);
        commandGroups.append(group);
    }

    /**
     * Back from a dialog of a group: the menu of the group before it opens again; with none
     * recorded, prefix + "?" (cancel) is sent.
     */
    public static void recordChoice(String prefix, char group) {
        dropGroups(group);
        if (commandStack.size() > 0) {
            // Peeked, not popped, so the menu stays recorded. It reopens when the dispatcher next
            // reads the queue.
            messageQueue.addElement(commandStack.peek());
        } else {
            sendCommand(prefix + "?");
        }
    }

    private static void dropGroups(char group) {
        // The dialogs and the battle screen clear commandStack themselves.
        if (commandGroups.length() > commandStack.size()) {
            commandGroups.setLength(commandStack.size());
        }
        while (commandGroups.length() > 0 && commandGroups.charAt(commandGroups.length() - 1) >= group) {
            commandStack.pop();
            commandGroups.setLength(commandGroups.length() - 1);
        }
    }

    /** The text the server defined for a key ("<def(k:KEY)>VALUE"), or null. */
    public static String lookupId(String key) {
        return (String) texts.get(key);
    }

    /** A command as it is sent: a key the server defined stands for its text. */
    public static String transformText(String command) {
        String text = lookupId(command);
        return text != null ? text : command;
    }

    /** Holding a direction key keeps walking; when off, each press takes one step. */
    public static boolean continuousMove = true;
    /** Tapping a trigger zone close to the player enters it. */
    public static boolean zoneTouchEnabled = true;
    /** Name labels on the map: 0 or 1 shows that name line of every actor, 2 only the player's. */
    public static byte labelMode;
    /** Story steps '5'..'8' of the player are sent to the server too (otherwise they move silently). */
    public static boolean fastMode;
    /** Random encounters ("kill") are asked for only while this is below 0. */
    public static int killCounter = -1;
    /** Speech bubbles are textScale * 4 pixels wide. */
    public static int textScale = 30;
    /** A story (the server's "<a>" lines) is playing. */
    public static boolean storyMode;
    /** From "<cid>": the character id and the sum of its character codes. */
    public static String charId;
    public static int charIdSum;

    /** A map file asked for with "#map 60" has not arrived yet. */
    public static boolean mapPending;
    /** The map file that arrived for the pending request, and its name ("...sj"). */
    public static String pendingMapName;
    public static byte[] pendingMapData;

    /** The world map shown (MapView), and the markup of its action menu. */
    public static MapView currentMap;
    public static String mapMenu;
    /** Tips for the map loading screen (one is shown when there are tips and no sprites listed); no line here fills them. */
    public static Vector mapNames = new Vector();
    public static Vector sprites = new Vector();
    /** Messages about sprite frames that are out of range; a debugging sink nothing shows. */
    public static Vector debugLog = new Vector();
    /** Text colours for the colour codes 'b'..'z': letter to decimal RGB. */
    public static Hashtable colorTable = new Hashtable();

    public static void clearPendingMap() {
        pendingMapName = null;
        pendingMapData = null;
    }

    /** Maps are kept in the record store "maps", one record each: name length, name, map file. */
    private static int findMap(RecordStore rs, byte[] key) {
        try {
            for (int id = 1; id < rs.getNextRecordID(); id++) {
                try {
                    byte[] rec = rs.getRecord(id);
                    // The length test keeps rec[1 + i] inside the record. Byte 0 must equal the
                    // name's length.
                    if (rec != null && rec.length > key.length && rec[0] == key.length) {
                        int i = 0;
                        while (i < key.length && rec[1 + i] == key[i]) {
                            i++;
                        }
                        if (i == key.length) {
                            return id;
                        }
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /** The map file kept from an earlier visit, or null. */
    public static byte[] loadMap(String name) {
        byte[] data = null;
        try {
            byte[] key = name.getBytes("UTF-8");
            RecordStore rs = RecordStore.openRecordStore("maps", true);
            int id = findMap(rs, key);
            // -1 means not found; record ids start at 1.
            if (id > 0) {
                byte[] rec = rs.getRecord(id);
                data = new byte[rec.length - 1 - key.length];
                System.arraycopy(rec, 1 + key.length, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    /** A map file sent for "#map 60 <name>": kept for later visits and handed to the waiting map screen. */
    public static void receiveMap(String name, byte[] data) {
        try {
            byte[] key = name.getBytes("UTF-8");
            byte[] rec = new byte[1 + key.length + data.length];
            rec[0] = (byte) key.length;
            System.arraycopy(key, 0, rec, 1, key.length);
            System.arraycopy(data, 0, rec, 1 + key.length, data.length);
            RecordStore rs = RecordStore.openRecordStore("maps", true);
            int id = findMap(rs, key);
            if (id > 0) {
                rs.setRecord(id, rec, 0, rec.length);
            } else {
                rs.addRecord(rec, 0, rec.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The file is always stored. It is handed to the map screen only while a request is
        // pending.
        if (mapPending) {
            pendingMapName = name;
            pendingMapData = data;
        }
    }

    /**
     * The world's own lines, taken before the screens read the queue. The first map packet (type
     * 1) that comes while the login screens are current starts the map screen, which then reads
     * it. "<mapmenu>MARKUP" sets the action menu of the world map and "<map>DATA" opens the world
     * map (DATA as MapView.load reads it).
     */
    public static void handleWorldLines() {
        for (int i = 0; i < messageQueue.size(); i++) {
            Object item = messageQueue.elementAt(i);
            if (item instanceof byte[]) {
                byte[] packet = (byte[]) item;
                // Byte 2 is the packet type. The packet stays queued for the new screen. Once the
                // screen has changed, later packets leave it alone.
                if (currentScreen instanceof ServerMenu && packet.length > 2 && packet[2] == 1) {
                    currentScreen = new PixelCipher();
                }
            } else if (((String) item).startsWith("<mapmenu>")) {
                // i-- keeps the index on the item that moved into this slot.
                messageQueue.removeElementAt(i--);
                mapMenu = ((String) item).substring(9);
            } else if (((String) item).startsWith("<map>")) {
                messageQueue.removeElementAt(i--);
                new MapView().load(((String) item).substring(5));
            }
        }
    }

    /** Ends a held walk on the map (a key or the pointer was let go). */
    public static void stopWalking() {
        if (currentScreen instanceof PixelCipher) {
            ((PixelCipher) currentScreen).waitTimer = -1;
        }
    }

    /** A story text without its own markup, shown as a message box. */
    public static void showStory(String text) {
        // "<pmg" takes the message-box branch of showDialog.
        showDialog("<pmg>" + text);
    }

    /** True when an overlay lies above r, so r leaves the touch alone. */
    public static boolean isBlocked(Renderable r) {
        // With no overlays nothing is blocked. Otherwise only the top overlay is not blocked.
        return panels.size() > 0 && panels.lastElement() != r;
    }

    /**
     * Fallback for a tap that no area of r took: a tap in the top or bottom third of the screen is
     * given to r as the UP or DOWN key, one in the left or right third as LEFT or RIGHT.
     */
    public static boolean routeTouch(Renderable r) {
        int[] p = cursorPos;
        if (p == null) {
            return false;
        }
        int action;
        // Rows are tested before columns, so corners count as UP or DOWN. At 240x320, y < 106 is
        // UP and y >= 213 is DOWN. The centre cell returns false.
        if (p[1] < screenHeight / 3) {
            action = UP;
        } else if (p[1] >= screenHeight * 2 / 3) {
            action = DOWN;
        } else if (p[0] < screenWidth / 3) {
            action = LEFT;
        } else if (p[0] >= screenWidth * 2 / 3) {
            action = RIGHT;
        } else {
            return false;
        }
        // The action is turned back into a device key code, so r handles it as a real press.
        r.handleKey(instance.getKeyCode(action));
        return true;
    }

    /**
     * Draws the animated sprite label in text: (x, y) is the top of its 24-pixel box, clipped to
     * clipX..clipX + clipW. Returns the width taken: width, or the sprite's own when width is 0.
     */
    public static int drawSprite(Graphics g, int x, int y, String label, int clipX, int clipW, boolean visible, int width) {
        AnimatedSprite sprite = SpriteCache.loadEntry(label);
        if (sprite == null) {
            return width;
        }
        if (visible) {
            // y + 24 is the bottom of the 24-pixel box.
            sprite.drawClipped(g, x, y + 24, 0, frameTick, clipX, clipW);
        }
        return width > 0 ? width : sprite.width;
    }

    /** The colour for a text colour code letter, as a decimal RGB string, or null. */
    public static String lookup(String key) {
        return (String) colorTable.get(key);
    }

    /**
     * Battle display options: [0] fighters' names, [1] their overhead status icons, [2] every
     * fighter's hp bar (otherwise only the player's side, the highlighted and the just-hit ones).
     */
    public static boolean[] displayFlags = {true, true, false};

    /**
     * Battle screen shake. "<r>quake x,y" and action 'q' set the amplitudes shakeX and shakeY in
     * pixels (-1 or 0 = still); shakeOffsetX and shakeOffsetY are the offsets of this frame.
     */
    public static int shakeX = -1;
    public static int shakeY = -1;
    public static int shakeOffsetX;
    public static int shakeOffsetY;

    /** Paints the current screen; a battle screen is moved to alternate sides while it shakes. */
    public static void renderShaken(Graphics g, Renderable screen) {
        shakeOffsetX = 0;
        shakeOffsetY = 0;
        if (screen instanceof BattleScreen) {
            // Even frames shift by +amplitude and odd frames by -amplitude, so shakeX 3 swings the
            // screen between +3 and -3.
            int side = (frameTick & 1) == 0 ? 1 : -1;
            if (shakeX > 0) {
                shakeOffsetX = side * shakeX;
            }
            if (shakeY > 0) {
                shakeOffsetY = side * shakeY;
            }
        }
        // Undone after drawing, so overlays and the link state are drawn unshaken.
        g.translate(shakeOffsetX, shakeOffsetY);
        screen.render(g);
        g.translate(-shakeOffsetX, -shakeOffsetY);
    }

    /** The character entry last chosen (setting "lastID"). */
    public static String lastId;
    /** The city/line id of the chosen server; its char 3 is the line; null = none chosen. */
    public static String cityId;
    /** The connection type of the network settings, 0..3. */
    public static int connectionType;
    /** The chat UI that is open: 1 = public channels, 2 = private messages (ChatManager); 0 = none. */
    public static int chatMode;
    public static int focusIndex;
    /** One flag a public chat channel, kept as setting "channelSet" ('1'/'0' each). */
    public static boolean[] channelFlags;

    /** Takes the kept channel flags back from setting "channelSet". */
    public static void loadChannelFlags() {
        String saved = loadSetting("channelSet");
        // channelFlags must already be allocated. A shorter saved string leaves the remaining
        // flags as they were, and extra characters are ignored.
        for (int i = 0; saved != null && i < saved.length() && i < channelFlags.length; i++) {
            channelFlags[i] = saved.charAt(i) == '1';
        }
    }

    public static String serializeChannels() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < channelFlags.length; i++) {
            buf.append(channelFlags[i] ? '1' : '0');
        }
        return buf.toString();
    }

    /** Fills a conversation window with markup and shows it (once) over the screen. */
    public static void showScrollMenu(ScrollMenu window, String markup, boolean show) {
        window.setContent(markup);
        // Content is replaced every time. The window is added only when it is not already shown.
        if (show && !panels.contains(window)) {
            panels.addElement(window);
        }
    }

    /** Keeps the last photo upload (account, name and PNG) in the record store "photo". */
    public static void storePhoto(byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore("photo", true);
            // Only record 1 is kept, overwritten by each upload.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A sprite packaged with the client ("/ch/NAME", a trailing variant letter dropped), or null. */
    public static AnimatedSprite loadSprite(String name) {
        String plain = name;
        // Any last character at or above 'A' counts as the variant letter, lower case included.
        // "hero3b" reads "/ch/hero3" and AnimatedSprite still gets "hero3b". The name must not be
        // empty.
        if (name.charAt(name.length() - 1) >= 'A') {
            plain = name.substring(0, name.length() - 1);
        }
        byte[] data = readFile("/ch/" + plain);
        return data.length == 0 ? null : new AnimatedSprite(data, name);
    }

    /**
     * The inbound lines of the login, chat and photo jobs that no screen takes, each frame before
     * the dialogs: "<getua" (the account check, asked of the server, which answers
     * "<r>finish_getua"), "<setting" + n (the connection type chosen in the network settings),
     * "<chnl>NAME,ID|..." (the public channels: loaded, and the channel viewer opened),
     * "<chat(chnl:ID)(s:SENDER)(f:FRIEND)>TEXT" (a line of a public channel) and "<photo" (the
     * photo upload: the camera opens).
     */
    public static void handleLoginLines() {
        for (int i = 0; i < messageQueue.size(); i++) {
            Object item = messageQueue.elementAt(i);
            // Binary items become "", so they reach the continue and stay queued.
            String line = item instanceof String ? (String) item : "";
            if (line.startsWith("<getua")) {
                // With no link open, the line becomes the first command of a new link. Otherwise
                // it is sent on the open one.
                if (activeLink == null) {
                    NetworkLink.open(loadSetting("address"), line, 0);
                } else {
                    sendCommand(line);
                }
            } else if (line.startsWith("<setting")) {
                // One digit right after the tag: "<setting2" gives 2. A line with nothing after
                // the tag throws.
                connectionType = line.charAt(8) - '0';
            } else if (line.startsWith("<chnl>")) {
                TextUtil.chatLog.loadChannels(line.substring(6));
                if (!panels.contains(TextUtil.chatLog)) {
                    panels.addElement(TextUtil.chatLog);
                }
                chatMode = 1;
            } else if (line.startsWith("<chat")) {
                int end = line.indexOf('>');
                TextUtil.chatLog.addMessage(line.substring(end + 1), '0', TextUtil.chatLog.parseChannelIndex(line),
                    chatFlag(line, "(s:", end), chatFlag(line, "(f:", end));
            } else if (line.startsWith("<photo")) {
                new PhotoUploader().startCamera();
            } else {
                // Lines not handled here stay queued for the dialog dispatcher.
                continue;
            }
            messageQueue.removeElementAt(i--);
        }
    }

    /** The value of the flag "(name:value)" before index end, or null. */
    private static String chatFlag(String line, String name, int end) {
        int at = line.indexOf(name);
        // A flag after end lies in the text and is ignored. In "<chat(chnl:2)(s:7)>hi", end is 18
        // and "(s:" gives "7".
        return at < 0 || at > end ? null : line.substring(at + name.length(), line.indexOf(')', at));
    }
}
