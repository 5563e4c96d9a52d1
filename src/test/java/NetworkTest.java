/*
 * Tests of the link to the game server. The first test encodes frames with GameServer.Session into
 * a byte buffer and reads them back through MainCanvas.decryptPayload and
 * NetworkLink.handlePayload, then builds an outbound packet from pendingMessages. The later tests
 * start the game and run it against real loopback sockets: command order, reconnect, the silence
 * watchdog and a split header. Tests run in name order and share MainCanvas's static queues, so
 * each one clears what it filled.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The link to the game server: framing and cipher, the game against the stand-in, reconnect and watchdog. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkTest {
    /** Runs before the game opens a link (no WriterThread drains the queues yet). */
    @Test
    public void a_framesWithSeveralItemsRoundTrip() throws Exception {
        // server to game: two text lines, a game packet and a 70000-byte sprite in three parts over two frames
        File dir = Files.createTempDirectory("net").toFile();
        // Temporary files are deleted on exit in reverse order of registration, so the file is
        // removed before its directory and the directory before its parent.
        dir.deleteOnExit();
        new File(dir, "data").mkdir();
        new File(dir, "data").deleteOnExit();
        new File(dir, "data/big").deleteOnExit();
        byte[] sprite = new byte[70000];
        // Byte i is i*7 truncated, so a reassembly that drops or reorders any of the three parts
        // would fail the array comparison below.
        for (int i = 0; i < sprite.length; i++) {
            sprite[i] = (byte) (i * 7);
        }
        Files.write(new File(dir, "data/big").toPath(), sprite);
        List<byte[]> items = new ArrayList<>();
        items.add(GameServer.item(0, "<pmg>你好".getBytes("UTF-8")));
        items.add(GameServer.hexItem("04 83 41 42 00 07"));
        GameServer.fileItems(items, 'c', "big", dir);
        items.add(GameServer.item(0, "net end".getBytes("UTF-8")));
        GameServer.Session session = new GameServer.Session(null, dir);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        session.out = wire;
        session.sendItems(items);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(wire.toByteArray()));
        byte[] header = new byte[6];
        int frames = 0;
        while (in.available() > 0) {
            in.readFully(header);
            // Each header is six bytes, and the payload length is stored little-endian in bytes 4
            // and 5, XORed with 42405 (0xA5A5). For example, an 8-byte payload is written as 0xAD,
            // 0xA5, and 0xA5AD ^ 0xA5A5 gives 8.
            byte[] payload = new byte[((header[4] & 255) + ((header[5] & 255) << 8)) ^ 42405];
            in.readFully(payload);
            // The low length byte is passed as the decryption key, so a payload must be decrypted
            // before handlePayload parses its items.
            MainCanvas.decryptPayload(payload, header[4]);
            NetworkLink.handlePayload(null, payload);
            frames++;
        }
        assertEquals(2, frames);
        // There are four items but only three queue entries, because the sprite parts go to
        // SpriteCache instead of messageQueue.
        assertEquals(3, MainCanvas.messageQueue.size());
        assertEquals("<pmg>你好", MainCanvas.messageQueue.elementAt(0));
        // The queued game packet keeps a leading 0 and its length 6 in front of the six bytes
        // sent.
        assertArrayEquals(new byte[] {0, 6, 4, (byte) 0x83, 0x41, 0x42, 0, 7}, (byte[]) MainCanvas.messageQueue.elementAt(1));
        assertEquals("net end", MainCanvas.messageQueue.elementAt(2));
        assertArrayEquals(sprite, (byte[]) SpriteCache.recentBytes.lastElement());
        // These queues are static and are read by the next test, so they are emptied here.
        MainCanvas.messageQueue.removeAllElements();
        MainCanvas.pendingMessages.removeAllElements();

        // game to server: the queued commands in one frame that acknowledges the last frame received
        MainCanvas.receivedHeaders.addElement(new byte[] {0, 0, 1, 2});
        // The last received header is copied into the first four bytes of the outbound frame,
        // which the assertion below checks.
        MainCanvas.pendingMessages.addElement("fn 一");
        MainCanvas.pendingMessages.addElement("#chs big");
        byte[] frame = NetworkLink.buildPacket(null);
        assertArrayEquals(new byte[] {0, 0, 1, 2}, java.util.Arrays.copyOf(frame, 4));
        byte[] payload = java.util.Arrays.copyOfRange(frame, 6, frame.length);
        assertEquals(payload.length, ((frame[4] & 255) | (frame[5] & 255) << 8) ^ 0xA5A5);
        GameServer.decrypt(payload, frame[4]);
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(GameServer.item(0, "fn 一".getBytes("UTF-8")));
        expected.write(GameServer.item(0, "#chs big".getBytes("UTF-8")));
        assertArrayEquals(expected.toByteArray(), payload);
        // Once pendingMessages has been drained, buildPacket returns an empty array instead of a
        // frame.
        assertEquals(0, NetworkLink.buildPacket(null).length);
    }

    /** The job: the title's server entry connects; the server logs the commands; keep-alives; a download answered. */
    @Test
    public void b_gameTalksToTheServer() throws Exception {
        Game.start();
        Game.receive("sendData1");
        assertTrue(Game.serverGot("recv: <login>"));
        // All three commands are queued while holding the queue's monitor, so they go out in one
        // batch; the following lines check the order and that the escape-prefixed command never
        // reaches the server.
        synchronized (MainCanvas.pendingMessages) {
            MainCanvas.sendCommand("fn a");
            MainCanvas.sendCommand("fn 你好");
            MainCanvas.sendCommand("\u001bnet local");
        }
        assertTrue(Game.serverGot("recv: fn 你好"));
        assertTrue(Game.serverLog().indexOf("recv: fn a") < Game.serverLog().indexOf("recv: fn 你好"));
        assertTrue(Game.serverLog().indexOf("net local") < 0);
        assertTrue(Game.serverGot("keep-alive"));
        // An unknown sprite name returns null and triggers a "#ch 60" request. The loop then waits
        // up to 40 frames for the server's reply, which clears lastMissing and puts the name in
        // blockedNames.
        assertNull(SpriteCache.loadEntry("9999"));
        assertTrue(Game.serverGot("recv: #ch 60 9999"));
        for (int i = 0; i < 40 && SpriteCache.lastMissing != null; i++) {
            Game.frames(1);
        }
        assertTrue(NetworkLink.blockedNames.contains("9999"));
        assertNull(SpriteCache.lastMissing);
    }

    /** A server that dies is dialled again (the retry state until a frame comes); one that goes silent ends the game. */
    @Test
    public void c_reconnectThenWatchdogFailure() throws Exception {
        // Port 0 gives a free ephemeral port; the socket is bound to loopback with a backlog of 5.
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        String address = MainCanvas.loadSetting("address");
        // Everything in the saved address up to and including the last ':' is kept and the port is
        // replaced, so "host:1234" becomes "host:" followed by this socket's port.
        NetworkLink.open(address.substring(0, address.lastIndexOf(':') + 1) + server.getLocalPort(), null, 0);
        // Closing the first accepted socket at once drops the link, and linkState 210 marks the
        // retry state.
        server.accept().close();
        for (int i = 0; i < 100 && MainCanvas.linkState != 210; i++) {
            Game.frames(1);
        }
        assertEquals("网络连接不稳定，正在重试（1/5）", MainCanvas.linkStateText);
        Socket second = server.accept();
        GameServer.Session session = new GameServer.Session(second, null);
        session.out = second.getOutputStream();
        // A single empty frame is enough to leave the retry state and reset failureCount to 0.
        session.sendFrame(new byte[0]);
        for (int i = 0; i < 20 && MainCanvas.linkState != 0; i++) {
            Game.frames(1);
        }
        assertNull(MainCanvas.linkStateText);
        assertEquals(0, NetworkLink.failureCount());

        // the server stays silent: each 200 frames without a frame count one retry, the sixth ends the link
        for (int n = 1; n <= 6; n++) {
            // Adding 201 to frameTick takes it just past the 200-frame silence limit, so each pass
            // counts one more failure without waiting for real frames.
            MainCanvas.frameTick += 201;
            for (int i = 0; i < 20 && NetworkLink.failureCount() < n && MainCanvas.activeLink != null; i++) {
                Game.frames(1);
            }
            // The sixth failure closes the link, which clears the retry text, so only passes 1 to
            // 5 are checked.
            if (n <= 5) {
                assertEquals("网络连接不稳定，正在重试（" + n + "/5）", MainCanvas.linkStateText);
            }
        }
        Game.frames(2);
        assertNull(MainCanvas.activeLink);
        assertEquals(0, MainCanvas.serverLine);
        assertNull(MainCanvas.linkStateText);
        assertTrue(MainCanvas.panels.lastElement() instanceof MenuPanel);
        second.close();
        server.close();
    }

    /** A frame whose header comes in two parts, as segmented socket data may, is read whole. */
    @Test
    public void d_aHeaderInTwoPartsIsRead() throws Exception {
        ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        String address = MainCanvas.loadSetting("address");
        NetworkLink.open(address.substring(0, address.lastIndexOf(':') + 1) + server.getLocalPort(), null, 0);
        Socket socket = server.accept();
        GameServer.Session session = new GameServer.Session(socket, null);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        session.out = frame;
        session.sendItems(List.of(GameServer.item(0, "<mapmenu>split".getBytes("UTF-8"))));
        // Only three of the six header bytes are sent first; the 200 ms pause makes the reader see
        // a partial header before the rest arrives.
        socket.getOutputStream().write(frame.toByteArray(), 0, 3);
        Thread.sleep(200);
        socket.getOutputStream().write(frame.toByteArray(), 3, frame.size() - 3);
        Game.until(() -> "split".equals(MainCanvas.mapMenu));
        socket.close();
        server.close();
    }
}
