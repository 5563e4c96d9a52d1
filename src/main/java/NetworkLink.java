import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The link to the game server: one socket with its ReaderThread and WriterThread. All state is
 * reached through the static accessors the two threads call.
 *
 * Frame, both ways: [H0 H1 H2 H3][L0 L1][payload]. N = payload length, (N ^ 0xA5A5) little-endian
 * in L0 L1. The payload is enciphered with the key L0 (MainCanvas.encryptPayload/decryptPayload).
 * Six zero bytes are a keep-alive with no payload. The server numbers its frames in H0..H3; the
 * client's frames carry in H0..H3 the header of the last frame it received (an acknowledgement).
 *
 * Payload: a run of items [lenHi][lenLo][type][body], len = 1 + body length.
 * type 0 is a text line (UTF-8 body); 'c' and 'm' are sprite and map file parts (see receiveFile);
 * any other type is a binary item for the game, queued whole as PixelCipher reads it.
 */
public final class NetworkLink implements Runnable {
    /** Sprite names the server has no data for (SpriteCache draws sprite "60" for them). */
    public static Vector blockedNames = new Vector();
    public static int bytesSent;

    private static int lastReadTick;
    private static int lastWriteTick;
    // silent periods or failed connections in a row; 0 again on every received frame
    private static int failures;
    /**
     * Downloads in progress, keyed by the item type char plus the file name; an entry is removed
     * once its total size has arrived.
     */
    private static Hashtable fileParts = new Hashtable();

    private final String address;
    private final String greeting;
    private final int delay;
    private StreamConnection socket;
    private InputStream input;
    private OutputStream output;
    private byte[] payloadBuffer;
    private int payloadPos;

    private NetworkLink(String address, String greeting, int delay) {
        this.address = address;
        this.greeting = greeting;
        this.delay = delay;
    }

    /** Makes a new link the active one and opens it in the background after delay ms. */
    static synchronized void open(String address, String greeting, int delay) {
        NetworkLink link = new NetworkLink(address, greeting, delay);
        NetworkLink old = MainCanvas.activeLink;
        // activeLink changes before the old link is closed, so any handleFailure call for the old
        // link returns at its first check.
        MainCanvas.activeLink = link;
        if (old != null) {
            old.close();
        }
        new Thread(link).start();
    }

    public void run() {
        try {
            if (delay > 0) {
                Thread.sleep(delay);
            }
            // A newer open during the sleep replaced this link; it then never connects.
            if (MainCanvas.activeLink != this) {
                return;
            }
            socket = (StreamConnection) Connector.open("socket://" + address);
            input = socket.openInputStream();
            output = socket.openOutputStream();
            if (greeting != null) {
                // At index 0 the greeting goes out before commands queued while disconnected,
                // since buildPacket takes from index 0. A reconnect sends it again.
                MainCanvas.pendingMessages.insertElementAt(greeting, 0);
            }
            // Both ticks start from this connection, not from an earlier link.
            lastReadTick = MainCanvas.frameTick;
            lastWriteTick = MainCanvas.frameTick;
            // The threads start only after socket and streams are set, since they reach them
            // through the accessors.
            new ReaderThread(this).start();
            new WriterThread(this).start();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure here, Connector.open included, is an error (e non-null) and may reopen.
            handleFailure(this, e);
        }
    }

    private void close() {
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * The link failed (e = the error) or stayed silent too long (e = null). A broken link is opened
     * again while fewer than five tries failed in a row; otherwise the player is told it is lost.
     */
    static synchronized void handleFailure(NetworkLink link, Exception e) {
        // Only the active link is handled, and only once: activeLink is cleared at once, so a
        // second call for the same link returns here.
        if (MainCanvas.activeLink != link) {
            return;
        }
        MainCanvas.activeLink = null;
        link.close();
        // Only an error reconnects; silence (e null) goes straight to the lost state. failureCount
        // is read before countFailure, so counts 0 to 4 reopen: at most five tries in a row, 2000
        // ms apart.
        if (e != null && MainCanvas.serverLine > 0 && failureCount() < 5) {
            // setFailures(0) on the next received frame leaves this state.
            MainCanvas.linkState = 210;
            MainCanvas.refreshLinkState();
            countFailure();
            open(link.address, link.greeting, 2000);
        } else if (MainCanvas.serverLine > 0) {
            // serverLine 0 stops both branches, so the player is told once; if serverLine is
            // already 0 nothing is shown.
            MainCanvas.serverLine = 0;
            MainCanvas.linkState = 0;
            MainCanvas.refreshLinkState();
            MainCanvas.loadingState = -1;
            MainCanvas.messageQueue.addElement("<pmg>与服务器的连接已断开，请重新进入游戏。");
        }
    }

    // ---- accessors used by ReaderThread and WriterThread
    static InputStream inputStream(NetworkLink link) {
        return link.input;
    }

    static void setInputStream(NetworkLink link, InputStream in) {
        link.input = in;
    }

    static OutputStream outputStream(NetworkLink link) {
        return link.output;
    }

    static void setOutputStream(NetworkLink link, OutputStream out) {
        link.output = out;
    }

    static StreamConnection socket(NetworkLink link) {
        return link.socket;
    }

    static void setSocket(NetworkLink link, StreamConnection s) {
        link.socket = s;
    }

    static byte[] payloadBuffer(NetworkLink link) {
        return link.payloadBuffer;
    }

    static void setPayloadBuffer(NetworkLink link, byte[] buf) {
        link.payloadBuffer = buf;
    }

    static int payloadPos(NetworkLink link) {
        return link.payloadPos;
    }

    static void setPayloadPos(NetworkLink link, int pos) {
        link.payloadPos = pos;
    }

    static void addPayloadPos(NetworkLink link, int n) {
        link.payloadPos += n;
    }

    /** The tick of the last frame received or sent with commands (or of the last watchdog period). */
    static void markWritten(int tick) {
        lastReadTick = tick;
    }

    static int lastReadTick() {
        return lastReadTick;
    }

    static void setLastKeepAlive(int tick) {
        lastWriteTick = tick;
    }

    static int lastWriteTick() {
        return lastWriteTick;
    }

    /** Called with 0 for every received frame: the link works, the reconnect state ends. */
    static void setFailures(int count) {
        failures = count;
        if (count == 0 && MainCanvas.linkState == 210) {
            MainCanvas.linkState = 0;
            MainCanvas.refreshLinkState();
        }
    }

    static int failureCount() {
        return failures;
    }

    /** Counts one more silent period or failed connection; the next wait starts over. */
    static void countFailure() {
        failures++;
    }

    // ---- frames
    /** The six-zero keep-alive. */
    static byte[] keepAlivePacket(NetworkLink link) {
        // L0 L1 are 0, not 0 ^ 0xA5A5, so by the length rule these bytes would mean a 42405-byte
        // payload, not an empty one.
        return new byte[6];
    }

    /**
     * One frame with the queued commands as text items, acknowledging the last received frame.
     * Empty (length 0) when there is nothing to send or acknowledge.
     */
    static byte[] buildPacket(NetworkLink link) throws IOException {
        ByteArrayOutputStream items = new ByteArrayOutputStream();
        // The 40000 limit is checked before each line, so the last line can pass it; lines left
        // over wait for the next frame.
        while (MainCanvas.pendingMessages.size() > 0 && items.size() < 40000) {
            String line = (String) MainCanvas.pendingMessages.elementAt(0);
            MainCanvas.pendingMessages.removeElementAt(0);
            byte[] text = line.getBytes("UTF-8");
            // write keeps the low 8 bits. For "kill": 4 bytes, item 00 05 00 6B 69 6C 6C.
            items.write((text.length + 1) >> 8);
            items.write(text.length + 1);
            items.write(0);
            items.write(text);
        }
        byte[] header = null;
        // Locked on the vector itself. Only the newest header is acknowledged; older ones are
        // dropped.
        synchronized (MainCanvas.receivedHeaders) {
            if (MainCanvas.receivedHeaders.size() > 0) {
                header = (byte[]) MainCanvas.receivedHeaders.lastElement();
                MainCanvas.receivedHeaders.removeAllElements();
            }
        }
        if (items.size() == 0 && header == null) {
            return new byte[0];
        }
        byte[] payload = items.toByteArray();
        // For a 7-byte payload: 7 ^ 0xA5A5 = 0xA5A2, so L0 = 0xA2 and L1 = 0xA5.
        int mask = payload.length ^ 0xA5A5;
        byte[] frame = new byte[6 + payload.length];
        // Without a header H0..H3 stay 0.
        if (header != null) {
            System.arraycopy(header, 0, frame, 0, 4);
        }
        frame[4] = (byte) mask;
        frame[5] = (byte) (mask >> 8);
        // frame[4] must be set first because it is the cipher key. The payload is enciphered in
        // place, then copied.
        MainCanvas.encryptPayload(payload, frame[4]);
        System.arraycopy(payload, 0, frame, 6, payload.length);
        return frame;
    }

    /** Splits a deciphered payload into its items: text lines and binary items go to the game. */
    static void handlePayload(NetworkLink link, byte[] data) throws IOException {
        int pos = 0;
        // An item needs at least its two length bytes and the type.
        while (pos + 3 <= data.length) {
            int len = ((data[pos] & 255) << 8) | (data[pos + 1] & 255);
            int end = pos + 2 + len;
            // A zero length or an item running past the end stops the parse; the rest of the
            // payload is dropped.
            if (len < 1 || end > data.length) {
                break;
            }
            byte type = data[pos + 2];
            if (type == 0) {
                MainCanvas.messageQueue.addElement(new String(data, pos + 3, len - 1, "UTF-8"));
            } else if (type == 'c' || type == 'm') {
                receiveFile(type, data, pos + 3, end);
            } else {
                // Binary items are queued with their length bytes and type: len 5 gives a 7-byte
                // array.
                byte[] item = new byte[len + 2];
                System.arraycopy(data, pos, item, 0, item.length);
                MainCanvas.messageQueue.addElement(item);
            }
            pos = end;
        }
    }

    /**
     * A part of the reply to "#ch 60 name" ('c') or "#map 60 name" ('m'): body [n][name, n bytes
     * UTF-8][total size, 4 bytes big-endian][data]. Parts of one file come in order; a total of 0
     * means the server has no such file.
     */
    private static void receiveFile(byte type, byte[] data, int at, int end) throws IOException {
        int n = data[at] & 255;
        String name = new String(data, at + 1, n, "UTF-8");
        at += 1 + n;
        int total = ((data[at] & 255) << 24) | ((data[at + 1] & 255) << 16) | ((data[at + 2] & 255) << 8) | (data[at + 3] & 255);
        at += 4;
        // The type is part of the key, so a sprite and a map of one name download apart.
        String key = (char) type + name;
        ByteArrayOutputStream part = (ByteArrayOutputStream) fileParts.get(key);
        if (part == null) {
            part = new ByteArrayOutputStream();
            fileParts.put(key, part);
        }
        // Every part repeats name and total; only the data after them is kept.
        part.write(data, at, end - at);
        // With a total of 0 the first part completes the file at once.
        if (part.size() < total) {
            return;
        }
        fileParts.remove(key);
        byte[] file = part.toByteArray();
        if (type == 'c') {
            // An empty sprite file blocks the name; an empty map is dropped.
            if (file.length > 0) {
                SpriteCache.cacheBytes(name, file);
            } else {
                blockedNames.addElement(name);
            }
            // Cleared whether the sprite arrived or was refused.
            if (name.equals(SpriteCache.lastMissing)) {
                SpriteCache.lastMissing = null;
            }
        } else if (file.length > 0) {
            MainCanvas.receiveMap(name, file);
        }
    }
}
