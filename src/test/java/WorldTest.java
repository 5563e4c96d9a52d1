/*
 * Plays the world in name order against a scripted server, with each test starting where the
 * previous one left the player. The class setup deletes the "maps" record store so map data has to
 * be fetched again, then opens the network link. The helpers poll rather than sleep: sent matches
 * commands in the server log after a shared mark, at waits until a move has settled, and tapCell
 * turns a map cell into screen pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The world as a player meets it, in order, against the stand-in server (stubs/server/world.txt). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    /**
     * Offset into the server log just past the last command waited for, so each awaited command
     * must appear after the previous one.
     */
    static int mark;

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        try {
            // Deleting throws when no "maps" store exists yet, and that case is ignored.
            RecordStore.deleteRecordStore("maps");
        } catch (Exception e) {
        }
        NetworkLink.open(MainCanvas.loadSetting("address"), null, 0);
    }

    static PixelCipher w() {
        // Returns null while any screen other than the map is current, which makes the helpers
        // below wait instead of failing.
        return MainCanvas.currentScreen instanceof PixelCipher ? (PixelCipher) MainCanvas.currentScreen : null;
    }

    static SpriteCache actor(int id) {
        for (int i = 0; w() != null && i < w().actors.size(); i++) {
            SpriteCache a = (SpriteCache) w().actors.elementAt(i);
            if (a.npcId == id) {
                return a;
            }
        }
        return null;
    }

    /** The server got this command since the last one waited for. */
    static void sent(String command) throws Exception {
        String line = "recv: " + command + "\n";
        Game.until("sent " + command, () -> Game.serverLog().indexOf(line, mark) >= 0);
        // The mark moves past the matched line, so the same command sent twice has to be awaited
        // twice.
        mark = Game.serverLog().indexOf(line, mark) + line.length();
    }

    /** The player stands on (col, row). */
    static void at(int col, int row) throws Exception {
        // Positions count two units per cell, so cell (10, 13) is (20, 26); a move has finished
        // only when the previous position equals the current one.
        Game.until("at " + col + "," + row, () -> actor(1) != null && actor(1).prevX == col * 2 && actor(1).prevY == row * 2
            && actor(1).posX == col * 2 && actor(1).posY == row * 2);
    }

    static void step(int action, int col, int row) throws Exception {
        Game.action(action);
        at(col, row);
    }

    static void panel(Class<?> type) throws Exception {
        Game.until(type.getName(), () -> MainCanvas.panels.size() > 0 && type.isInstance(MainCanvas.panels.lastElement()));
    }

    /** Picks an entry of the menu on top by its number key (entry 0 = key '1'). */
    static void choose(int entry) throws Exception {
        panel(ListItem.class);
        // Entry 0 is key '1', entry 5 is key '6'.
        Game.key('1' + entry);
    }

    /** Closes the message box ("按 5 键继续"). */
    static void ok() throws Exception {
        panel(MenuPanel.class);
        Game.key('5');
        Game.until("closed", () -> MainCanvas.panels.size() == 0);
    }

    /** Taps the middle of a cell of the map screen (dy pixels lower). */
    static void tapCell(int col, int row, int dy) throws Exception {
        // Cells are 16 pixels wide, and the +8 aims at the cell centre; for example, col 9 with
        // offsetX 0 and scrollX 40 gives x = 144 - 40 + 8 = 112.
        Game.tap(col * 16 + w().offsetX - w().scrollX + 8, row * 16 + w().offsetY - w().scrollY + 8 + dy);
    }

    @Test
    public void a_choosingACharacterEntersTheWorld() throws Exception {
        MainCanvas.sendCommand("sel  1");
        Game.until("map shown", () -> w() != null && w().player != null && w().mapImage != null);
        sent("#map 60 cunsj");
        assertNotNull(MainCanvas.loadMap("cunsj"));
        assertEquals(20, w().mapWidth);
        assertEquals(5, w().actors.size());
        at(10, 13);
        // The view scrolls so the player sits 120 pixels from the left and 160 pixels from the
        // top: 10*16-120 = 40 and 13*16-160 = 48.
        assertEquals(10 * 16 - 120, w().scrollX);
        assertEquals(13 * 16 - 160, w().scrollY);
        // The chief's sprite comes from the server ("70", drawn recoloured as "70a").
        sent("#ch 60 70");
        // A cached width of 16 shows that the sprite from the server has been loaded and drawn.
        Game.until("chief drawn", () -> actor(1001).cachedWidth == 16);
        assertEquals(0xffd700, actor(1001).colors[0]);
    }

    @Test
    public void b_keysWalkTurnSidestepAndStopAtBlockedCells() throws Exception {
        step(Game.UP, 10, 12);
        sent("#7");
        sent("#1");
        step(Game.UP, 10, 11);
        // The other player follows (packet 5): a new direction is a turn first, then steps.
        Game.until("follower", () -> actor(2).row == 11);
        step(Game.LEFT, 9, 11);
        step(Game.UP, 9, 10);
        // A rock above: the cell's flag 16 sidesteps to the left.
        step(Game.UP, 8, 10);
        sent("#5");
        step(Game.UP, 8, 9);
        // With a new direction the player first only turns: facing becomes 6, the position stays
        // at (8, 9), and no "#4" appears after the mark.
        Game.action(Game.RIGHT);
        Game.frames(3);
        at(8, 9);
        assertEquals(6, actor(1).facing);
        assertEquals(-1, Game.serverLog().indexOf("recv: #4", mark));
    }

    @Test
    public void c_theLockedDoorRefusesEntry() throws Exception {
        step(Game.LEFT, 7, 9);
        step(Game.LEFT, 6, 9);
        step(Game.LEFT, 5, 9);
        step(Game.LEFT, 4, 9);
        step(Game.UP, 4, 8);
        step(Game.UP, 4, 7);
        step(Game.UP, 4, 6);
        step(Game.UP, 4, 5);
        Game.frames(1);
        // Standing below the door shows its speech text; moving up then fires zone 5003 and the
        // player stays in place.
        assertEquals("村长的家", w().speechText);
        Game.action(Game.UP);
        sent("t l 5003");
        ok();
        at(4, 5);
        assertFalse(MainCanvas.inputLocked);
        // The door fires only moving up: the player can step back.
        step(Game.DOWN, 4, 6);
    }

    @Test
    public void d_theChiefTalksFromHisOwnMenu() throws Exception {
        step(Game.RIGHT, 5, 6);
        step(Game.RIGHT, 6, 6);
        step(Game.RIGHT, 7, 6);
        // Tapping the chief at (9, 7) opens his menu, and each choose picks an entry by its number
        // key.
        tapCell(9, 7, 0);
        choose(0);
        sent("npc 1001 p");
        ok();
        assertNotNull(actor(1001).segments);
        tapCell(9, 7, 0);
        choose(2);
        sent("npc 1001 ride");
        Game.until("mounted", () -> "73".equals(actor(1).label));
        tapCell(9, 7, 0);
        choose(3);
        Game.until("dismounted", () -> actor(1).label == null);
        tapCell(9, 7, 0);
        choose(5);
        sent("npc 1001 call");
        Game.until("called", () -> "61a".equals(actor(1003).title));
        assertEquals("村民甲", actor(1003).names[0]);
        // The called actor appears on the same cell as actor 2.
        assertEquals(actor(1003).column, actor(2).column);
        assertEquals(actor(1003).row, actor(2).row);
    }

    @Test
    public void e_theHudCountsDownThenTheGuestComesAndGoes() throws Exception {
        tapCell(9, 7, 0);
        choose(4);
        Game.until("countdown", () -> PixelCipher.waitCountdown > 0);
        // Input stays locked while the countdown runs, and it unlocks once "arrive" is answered
        // and the message box is closed.
        assertTrue(MainCanvas.inputLocked);
        sent("arrive");
        ok();
        assertFalse(MainCanvas.inputLocked);
        Game.until("guest", () -> actor(3) != null && actor(3).column == 12 && actor(3).facing == 4);
        assertNotNull(actor(3).segments);
        tapCell(9, 7, 0);
        choose(6);
        ok();
        assertNull(actor(3));
        assertEquals(30, PixelCipher.expCurrent);
        assertEquals(120, PixelCipher.expTotal);
    }

    @Test
    public void f_theChestAsksTheServerAndOpensAPassage() throws Exception {
        // Walks right from column 8 to 13; the push into column 14 that follows is what contacts
        // the chest.
        for (int col = 8; col <= 13; col++) {
            step(Game.RIGHT, col, 6);
        }
        Game.action(Game.RIGHT);
        sent("o 1 1002");
        ok();
        assertNull(actor(1002));
        assertFalse(MainCanvas.inputLocked);
        assertEquals(80, PixelCipher.expCurrent);
        // The cells behind it opened and a zone appeared there; tapping it (2 cells away) enters it.
        assertEquals(0x0F, w().cellData[(5 * 20 + 14) * 4 + 3]);
        assertEquals(1, w().cellData[(4 * 20 + 14) * 4 + 1]);
        // The zone is two cells away, yet one tap enters it, sending "t l 2131" and loading the
        // 12-column forest.
        tapCell(14, 4, 0);
        sent("t l 2131");
        sent("#map 60 linsj");
        Game.until("forest", () -> w().mapWidth == 12 && w().player != null && w().mapImage != null);
        at(1, 5);
        // The narrower forest map is drawn with a positive horizontal offset.
        assertTrue(w().offsetX > 0);
    }

    @Test
    public void g_walkingOffTheForestsEdgeGoesBackToTheKeptVillage() throws Exception {
        step(Game.LEFT, 0, 5);
        Game.frames(1);
        assertEquals("←回村子", w().speechText);
        Game.action(Game.LEFT);
        sent("t l 8001");
        Game.until("village", () -> w().mapWidth == 20 && w().player != null && w().mapImage != null);
        at(18, 12);
        // The first and last occurrences of the village map request are the same, so returning
        // used the kept map and did not request it again.
        assertEquals(Game.serverLog().indexOf("#map 60 cunsj"), Game.serverLog().lastIndexOf("#map 60 cunsj"));
        Game.until("faded in", () -> MainCanvas.panels.size() == 0);
    }

    @Test
    public void h_aTapWalksOneStepAndAHeldTouchKeepsWalking() throws Exception {
        // A tap on the next cell moves exactly one step, from 18 to 17.
        tapCell(16, 12, 0);
        at(17, 12);
        // Holding a press to the left for eight frames keeps walking; after release, at least
        // three cells have been covered (column 14 or less) before the final step settles.
        MainCanvas.instance.pointerPressed(60, 150);
        Game.frames(8);
        MainCanvas.instance.pointerReleased(60, 150);
        Game.frames(4);
        int col = actor(1).column;
        assertTrue(col <= 14);
        Game.frames(4);
        at(col, 12);
    }

    @Test
    public void i_theChiefsStoryPlaysToItsEnd() throws Exception {
        MainCanvas.sendCommand("npc 1001 q");
        Game.until("story", () -> MainCanvas.storyMode);
        Game.until("dragon", () -> actor(20) != null);
        Game.until("dragon walked", () -> actor(20).column == 7);
        // An untimed text waits for the player.
        panel(MenuPanel.class);
        // Five more frames pass with the text still shown, to prove an untimed text does not close
        // by itself during the story.
        Game.frames(5);
        assertTrue(MainCanvas.storyMode);
        Game.key('5');
        Game.until("overlay", () -> "tou3".equals(w().overlayImageName));
        sent("storyflag village");
        sent("storyend village");
        assertFalse(MainCanvas.storyMode);
        assertNull(actor(20));
        assertNull(w().overlayImageName);
        assertFalse(MainCanvas.inputLocked);
        ok();
    }

    @Test
    public void j_theFunctionKeysOpenTheServersMenus() throws Exception {
        int[] keys = {'1', -6, -7, '5'};
        // The expected texts use an escaped backslash, so the log is matched on those literal
        // characters; -7 closes each opened menu before the next key.
        String[] sends = {"\\x1c1", "\\x1c1", "\\x1cr", "~5"};
        for (int i = 0; i < keys.length; i++) {
            Game.key(keys[i]);
            sent(sends[i]);
            panel(ListItem.class);
            Game.key(-7);
            Game.until("closed", () -> MainCanvas.panels.size() == 0);
        }
    }

    @Test
    public void k_theWorldMapSelectsAndMoves() throws Exception {
        Game.key('9');
        choose(0);
        sent("fn map");
        sent("mps e area");
        panel(MapView.class);
        MapView map = MainCanvas.currentMap;
        assertEquals(0, map.selectedIndex);
        Game.action(Game.RIGHT);
        assertEquals(1, map.selectedIndex);
        Game.action(Game.DOWN);
        assertEquals(2, map.selectedIndex);
        // The cave is not explored: moving there is refused.
        Game.action(Game.FIRE);
        choose(0);
        panel(MenuPanel.class);
        Game.key('5');
        panel(MapView.class);
        // A tap selects a point; its menu moves there.
        int x = map.offsetX + map.cellSize * (8 - map.minX) + 4, y = map.offsetY + map.cellSize * (3 - map.minY) + 4;
        Game.tap(x, y);
        assertEquals(1, map.selectedIndex);
        Game.action(Game.FIRE);
        choose(0);
        sent("~map move area 2");
        Game.until("forest", () -> w().mapWidth == 12 && w().mapImage != null);
        // The map stays open above and leaves the server's lines to the map screen.
        assertTrue(MainCanvas.panels.contains(map));
        Game.key(-7);
        assertNull(MainCanvas.currentMap);
        assertFalse(MainCanvas.panels.contains(map));
    }
}
