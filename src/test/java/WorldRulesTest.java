import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/** The map screen's move rules (cell flags, sidesteps, zone ranges) and the binary packet fields. */
public class WorldRulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    /** A w x h map whose cells all let one in from every side, with no zones. */
    static PixelCipher map(int w, int h) {
        PixelCipher m = new PixelCipher();
        // The fields are bytes, so sizes above 127 would turn negative.
        m.mapWidth = (byte) w;
        m.mapHeight = (byte) h;
        // Four bytes per cell, row by row. Byte 3 holds the entry and sidestep flags.
        m.cellData = new byte[w * h * 4];
        for (int i = 3; i < m.cellData.length; i += 4) {
            // 0x0F sets all four side bits, so a cell can be entered from any direction.
            m.cellData[i] = 0x0F;
        }
        m.triggerZones = new byte[0];
        return m;
    }

    static void flags(PixelCipher m, int col, int row, int flags) {
        // Example: cell (1,2) on a width of 3 is byte (2*3+1)*4+3 = 31.
        m.cellData[(row * m.mapWidth + col) * 4 + 3] = (byte) flags;
    }

    /** The player standing on (col, row), already facing dir; returns what the move sent. */
    static String move(SpriteCache a, PixelCipher m, int col, int row, int dir) {
        // Positions count half-cells, so column 1 is posX 2. Equal prev and pos values mean no
        // step is under way.
        a.posX = a.prevX = col * 2;
        a.posY = a.prevY = row * 2;
        a.direction = dir;
        MainCanvas.pendingMessages.removeAllElements();
        a.tryMove(dir, m, true, true, false);
        // Only the last queued message counts. The queue is emptied before and after the move so
        // cases don't see each other's messages.
        String sent = MainCanvas.pendingMessages.isEmpty() ? null : (String) MainCanvas.pendingMessages.lastElement();
        MainCanvas.pendingMessages.removeAllElements();
        return sent;
    }

    @Test
    public void cellFlagsLetInFromOneSideAndSidestepsGoAround() {
        PixelCipher m = map(3, 3);
        SpriteCache a = new SpriteCache();
        // Entering needs the target's bit for the move: 8 up, 1 down, 4 left, 2 right.
        flags(m, 1, 0, 0x07);
        // 0x07 lacks the up bit 8, so the player stays at posY 2 and nothing is sent.
        assertNull(move(a, m, 1, 1, Game.UP));
        assertEquals(2, a.posY);
        flags(m, 1, 0, 0x08);
        assertEquals("#1", move(a, m, 1, 1, Game.UP));
        assertEquals(0, a.posY);
        // Cell (1,0) now carries only bit 8, so coming in from the left or right fails.
        assertNull(move(a, m, 2, 0, Game.LEFT));
        assertNull(move(a, m, 0, 0, Game.RIGHT));
        flags(m, 0, 1, 0x01);
        assertEquals("#2", move(a, m, 0, 0, Game.DOWN));
        // Cell (0,1) carries only bit 1, so entering it moving left fails.
        assertNull(move(a, m, 1, 1, Game.LEFT));
        // A blocked move slides along: bit 16 of the current cell up/left first, bit 32 down/right.
        flags(m, 1, 0, 0);
        flags(m, 0, 1, 0x0F);
        flags(m, 1, 1, 0x1F);
        // Up is blocked because cell (1,0) has no flags. Bit 16 on (1,1) slides left to column 0
        // (posX 0) and sends "#5".
        assertEquals("#5", move(a, m, 1, 1, Game.UP));
        assertEquals(0, a.posX);
        flags(m, 1, 1, 0x2F);
        assertEquals("#6", move(a, m, 1, 1, Game.UP));
        // Bit 32 slides the other way, to column 2 (posX 4), and sends "#6".
        assertEquals(4, a.posX);
        flags(m, 2, 1, 0);
        flags(m, 1, 0, 0x0F);
        flags(m, 1, 1, 0x1F);
        assertEquals("#14", move(a, m, 1, 1, Game.RIGHT));
        // Right is blocked because cell (2,1) has no flags, so bit 16 slides up to row 0.
        assertEquals(0, a.posY);
        flags(m, 1, 1, 0x2F);
        assertEquals("#15", move(a, m, 1, 1, Game.RIGHT));
        assertEquals(4, a.posY);
        // The map edge stops the move whatever the flags say.
        assertNull(move(a, m, 2, 2, Game.RIGHT));
        assertNull(move(a, m, 0, 0, Game.UP));
        // A new direction without allowTurn (single steps) only turns the player and says so.
        a.direction = Game.UP;
        a.tryMove(Game.RIGHT, m, true, false, false);
        assertEquals(6, a.facing);
        assertEquals(0, a.posX);
        assertEquals("#16", MainCanvas.pendingMessages.lastElement());
        MainCanvas.pendingMessages.removeAllElements();
    }

    @Test
    public void zonesFireByTheirIdRange() {
        PixelCipher m = map(3, 3);
        // Each zone takes 4 bytes: column, row, then the id as low and high bytes. This one sits
        // on cell (1,1).
        m.triggerZones = new byte[] {1, 1, 0, 0};
        int[][] cases = {
            // zone id, then the id triggerAt gives moving up, down, left, right
            {1000, 0, 0, 0, 0}, {1001, 1001, 1001, 1001, 1001}, {3999, 3999, 3999, 3999, 3999},
            {4500, 0, 0, 0, 0}, {5003, 5003, 0, 0, 0}, {6003, 0, 6003, 0, 0}, {7999, 0, 7999, 0, 0},
            {8001, 0, 0, 8001, 0}, {11999, 0, 0, 11999, 0}, {12001, 0, 0, 0, 12001}, {19999, 0, 0, 0, 19999},
            {20000, 0, 0, 0, 0}};
        int[] dirs = {Game.UP, Game.DOWN, Game.LEFT, Game.RIGHT};
        for (int i = 0; i < cases.length; i++) {
            // The id is little-endian: 5003 = 0x138B is stored as 0x8B then 0x13.
            m.triggerZones[2] = (byte) cases[i][0];
            m.triggerZones[3] = (byte) (cases[i][0] >> 8);
            for (int d = 0; d < 4; d++) {
                // triggerAt takes half-cell positions, so (2,2) is cell (1,1).
                assertEquals("zone " + cases[i][0] + " dir " + dirs[d], cases[i][d + 1], m.triggerAt(2, 2, dirs[d]));
            }
            // A cell with no zone gives 0.
            assertEquals(0, m.triggerAt(0, 0, Game.UP));
        }
        // Standing on a zone above 2000 (id % 10 != 0) and moving asks for it instead of walking.
        SpriteCache a = new SpriteCache();
        m.triggerZones[2] = (byte) 2001;
        m.triggerZones[3] = (byte) (2001 >> 8);
        MainCanvas.inputLocked = false;
        MainCanvas.panels.removeAllElements();
        assertEquals("t l 2001", move(a, m, 1, 1, Game.UP));
        // posY stays 2, so the player did not walk onto the next cell.
        assertEquals(2, a.posY);
        assertTrue(MainCanvas.inputLocked);
        assertTrue(MainCanvas.panels.lastElement() instanceof MapTransitionScreen);
        // ... once: while input is locked nothing more is sent; a listed zone has no transition.
        assertNull(move(a, m, 1, 1, Game.UP));
        MainCanvas.inputLocked = false;
        MainCanvas.panels.removeAllElements();
        // Listing the zone in noTransitionZones suppresses the transition screen. The list is
        // reset to null below so later tests see no list.
        PixelCipher.noTransitionZones = " 2001";
        assertEquals("t l 2001", move(a, m, 1, 1, Game.UP));
        assertEquals(0, MainCanvas.panels.size());
        PixelCipher.noTransitionZones = null;
        MainCanvas.inputLocked = false;
        // Ids up to 2000 and multiples of 10 let the player walk on.
        m.triggerZones[2] = (byte) 3010;
        m.triggerZones[3] = (byte) (3010 >> 8);
        assertEquals("#1", move(a, m, 1, 1, Game.UP));
        m.triggerZones[2] = (byte) 1500;
        m.triggerZones[3] = (byte) (1500 >> 8);
        assertEquals("#1", move(a, m, 1, 1, Game.UP));
    }

    @Test
    public void aDirectionKeyBeforeThePlayerIsKnownDoesNothing() {
        PixelCipher m = map(3, 3);
        m.playerId = 1;
        MainCanvas.inputLocked = false;
        MainCanvas.pendingMessages.removeAllElements();
        // playerId is set but there is no player actor yet, so the key yields -1000, a tap yields
        // null and nothing is queued.
        assertEquals(-1000, m.handleKey(MainCanvas.instance.getKeyCode(Game.UP)));
        assertNull(m.handlePointer(new int[] {120, 40}));
        assertNull(m.player);
        assertEquals(0, MainCanvas.pendingMessages.size());
    }

    /** A binary item: [len hi][len lo][type] then fields, Integer = number, String = text. */
    static byte[] packet(int type, Object... fields) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(type);
        for (Object f : fields) {
            if (f instanceof String) {
                byte[] s = ((String) f).getBytes("UTF-8");
                // A string takes a byte of 0x80 plus its UTF-8 length plus the NUL, then the bytes
                // and the NUL: "ab" becomes 0x83 'a' 'b' 0.
                b.write(0x80 + s.length + 1);
                b.write(s);
                b.write(0);
            } else {
                int v = (Integer) f;
                // Numbers below 127 take one byte. Otherwise a 127 marker comes first, then the
                // low and high bytes: 1500 becomes 7F DC 05.
                if (v < 127) {
                    b.write(v);
                } else {
                    b.write(127);
                    b.write(v & 255);
                    b.write(v >> 8);
                }
            }
        }
        byte[] body = b.toByteArray();
        byte[] p = new byte[body.length + 2];
        // The length prefix is big-endian, unlike the numbers inside, and counts the type and
        // fields but not itself.
        p[0] = (byte) (body.length >> 8);
        p[1] = (byte) body.length;
        System.arraycopy(body, 0, p, 2, body.length);
        return p;
    }

    static void feed(PixelCipher m, byte[] p) {
        Vector q = new Vector();
        q.addElement(p);
        m.takeMessages(q);
        // Every item must be taken off the queue, even when it is ignored.
        assertEquals(0, q.size());
    }

    static SpriteCache actor(PixelCipher m, int id) {
        for (int i = 0; i < m.actors.size(); i++) {
            if (((SpriteCache) m.actors.elementAt(i)).npcId == id) {
                return (SpriteCache) m.actors.elementAt(i);
            }
        }
        return null;
    }

    @Test
    public void packetFieldsDecode() throws Exception {
        PixelCipher m = map(4, 4);
        // Actors: title = sprite * 10 + palette letter; id bits 12-14 = name colour (2 = cyan);
        // a title below 10 is skipped; 127 and up are 7F lo hi.
        feed(m, packet(4, "甲\u001d乙\u001e00ff00\u001f你好", 123, 3, 2 * 4096 + 3, 2, 3,
            "箱\u001d盖", 120, 0, 1500, 1, 1, "无", 5, 0, 7, 0, 0));
        // The third actor ("无", title 5) is dropped, which leaves two.
        assertEquals(2, m.actors.size());
        SpriteCache a = actor(m, 3);
        assertEquals("12c", a.title);
        assertEquals(3, a.facing);
        assertEquals(0x00ffff, a.colors[0]);
        assertEquals("乙", a.names[1]);
        assertEquals(0x00ff00, a.colors[1]);
        assertNotNull(a.segments[0]);
        // prevX 4 and posY 6 are column 2 and row 3 in half-cells.
        assertEquals(4, a.prevX);
        assertEquals(6, a.posY);
        SpriteCache box = actor(m, 1500);
        assertEquals("12", box.title);
        assertEquals(1, box.names.length);
        assertEquals("箱", box.names[0]);
        // Steps (the first number is not used), teleport with facing, name and bubble, title.
        feed(m, packet(5, 9, 3, 1, 3, 4));
        assertEquals("14", a.pendingCommands);
        feed(m, packet(7, 3, 1, 2, 0, 0, 6));
        // Packet 7 puts actor 3 at column 1, row 2 (prevY 4), facing 6, and drops any pending
        // steps.
        assertEquals(1, a.column);
        assertEquals(4, a.prevY);
        assertEquals(6, a.facing);
        assertEquals("", a.pendingCommands);
        feed(m, packet(13, 3, "丙\u001f嗨"));
        assertEquals("丙", a.names[0]);
        assertNotNull(a.segments);
        feed(m, packet(15, 3, 1500, 0, 0, 4));
        assertEquals(1, a.row);
        assertEquals(4, a.facing);
        feed(m, packet(19, 3, 541));
        assertEquals("54a", a.title);
        // Mount: label, phase (127 = follow the facing), x shift; the id alone takes it off.
        feed(m, packet(31, 3, 73, 127, 2));
        assertEquals("73", a.label);
        assertEquals(127, a.animPhase);
        assertEquals(2, a.animFrame);
        feed(m, packet(31, 3));
        assertNull(a.label);
        feed(m, packet(6, 1500));
        assertNull(actor(m, 1500));
        // Cells: bytes 0-1 (23), 2-3 (25), 3 (27); cells off the map are left alone.
        feed(m, packet(23, 1, 2, 0x3F, 7, 9, 9, 1, 1));
        // Cell (1,2) on a width of 4 starts at byte (2*4+1)*4 = 36. The (9,9) cell lies off the
        // map and is skipped.
        assertEquals(0x3F, m.cellData[(2 * 4 + 1) * 4]);
        assertEquals(7, m.cellData[(2 * 4 + 1) * 4 + 1]);
        feed(m, packet(25, 1, 2, 255, 0x8F));
        assertEquals((byte) 255, m.cellData[(2 * 4 + 1) * 4 + 2]);
        assertEquals((byte) 0x8F, m.cellData[(2 * 4 + 1) * 4 + 3]);
        feed(m, packet(27, 3, 3, 0));
        // Cell (3,3) has its flag byte at (3*4+3)*4+3 = 63.
        assertEquals(0, m.cellData[63]);
        // Zones: a new cell is appended, a known cell gets the new id.
        feed(m, packet(29, 1, 2, 2001));
        feed(m, packet(29, 1, 2, 12001, 3, 0, 127));
        // Two records of 4 bytes: the updated (1,2) and the new (3,0).
        assertEquals(8, m.triggerZones.length);
        assertEquals(12001, m.triggerAt(2, 4, Game.RIGHT));
        // 127 is sent as a marked number and stored back as the low and high bytes in the record
        // at offset 4.
        assertEquals(127, (m.triggerZones[6] & 255) + (m.triggerZones[7] << 8));
        // A short or cut item is taken and does nothing.
        byte[] cut = packet(19, 3, 540);
        // The length claims 5 more bytes than follow.
        cut[1] += 5;
        feed(m, cut);
        // A declared length of 1 with no body.
        feed(m, new byte[] {0, 1});
        assertEquals("54a", a.title);
    }
}
