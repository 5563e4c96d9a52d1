/*
 * JUnit tests that drive the battle screen the way the server would. Server lines are put on
 * MainCanvas.messageQueue, frames are run, and each test checks the commands the game left in
 * MainCanvas.pendingMessages along with the fighters' state. toMap loads the forest map and waits
 * until it is the current screen. fight builds on it to reach a battle whose action bar is ready,
 * and most tests start from that point. All of this state is static on MainCanvas, so each test
 * sets up what it needs first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Battles (issue 7): entry, the action bar, action records, auto battle and the way back to the
 * map. The server's lines are put on the queue as battle.txt sends them; what the game sends waits
 * in MainCanvas.pendingMessages (no link is open). Each test starts its own fight.
 */
public class BattleTest {
    /**
     * Each person line gives a side and a fighter id (1, 2, 11 and 12), which later commands such
     * as "attack 11" use, then hp 100 and the grid column and row. The two skill entries and two
     * item entries are the targets the menu tests pick from. "<r>fight" is the last line.
     */
    static final String[] FIGHT = {"<r>person 0 1  勇者,960,1,100,80,0,5,12", "<r>person 0 1  旺财,920,2,100,60,0,3,16",
        "<r>person 1 0  史莱姆,900,11,100,0,0,16,11", "<r>person 1 0  蝙蝠,910,12,100,0,0,18,16", "<r>ownpet2",
        "<r>skill sk", "<def(k:sk)><menu(g:b)(x:skill )>使用技能|[fire]火球术\u0018s1|[guard]防御\u0018s2",
        "<r>item <menu(g:b)(x:use )>使用物品|[herb]药草\u0018s0|[bomb]炸弹\u0018s2", "<r>fight"};

    /**
     * Throws ClassCastException if the current screen is not a battle, so use it only after fight
     * or a wait for a BattleScreen.
     */
    static BattleScreen battle() {
        return (BattleScreen) MainCanvas.currentScreen;
    }

    /**
     * Indexes follow the order of the person lines: 0 is the hero, 1 the pet, 2 the slime and 3
     * the bat; a later person line becomes index 4.
     */
    static SpriteCache person(int i) {
        return (SpriteCache) battle().persons.elementAt(i);
    }

    /**
     * Matches the exact command string, trailing space included (for example "eft ").
     */
    static boolean sent(String command) {
        return MainCanvas.pendingMessages.contains(command);
    }

    /**
     * Returns the first effect whose imageKey matches, or null once it has expired.
     */
    static FloatingLabel label(BattleScreen b, String key) {
        for (int i = 0; i < b.effects.size(); i++) {
            FloatingLabel label = (FloatingLabel) b.effects.elementAt(i);
            if (key.equals(label.imageKey)) {
                return label;
            }
        }
        return null;
    }

    /**
     * Only appends; nothing is read until the test runs frames.
     */
    static void queue(String... lines) {
        for (int i = 0; i < lines.length; i++) {
            MainCanvas.messageQueue.addElement(lines[i]);
        }
    }

    /** The forest of world.txt as the server sends it (its file kept as a download keeps it), then "<r>walk". */
    static void toMap() throws Exception {
        Game.start();
        // The map file is read from disk and handed over as a finished download would be.
        MainCanvas.receiveMap("linsj", Files.readAllBytes(Paths.get("stubs/server/data/linsj")));
        MainCanvas.messageQueue.addElement(GameServer.hexItem("01 \"lin01\""));
        MainCanvas.messageQueue.addElement(GameServer.hexItem("04 \"小明\" 7F 1C 02 06 01 01 05"));
        Game.receive("<r>walk 1");
        // Both conditions are needed: the map screen can appear while queued items are still
        // unread.
        Game.until(() -> MainCanvas.currentScreen instanceof PixelCipher && MainCanvas.messageQueue.isEmpty());
    }

    /** A fresh fight: from the map through the close-in wipe, or in a battle by the next "<r>combat". */
    static BattleScreen fight() throws Exception {
        // Inside a battle the next "<r>combat" starts the new fight in place, so the map is
        // skipped.
        if (!(MainCanvas.currentScreen instanceof BattleScreen)) {
            toMap();
        }
        // While auto battle is on, the bar stays hidden (menuIndex -1), and the wait below would
        // never end.
        if (MainCanvas.autoFight) {
            Game.receive("<r>auto 0");
        }
        // Cleared so that sent() sees only commands from this fight.
        MainCanvas.pendingMessages.removeAllElements();
        // Kept so the wait needs a new BattleScreen object, not the one from an earlier fight.
        Object before = MainCanvas.currentScreen;
        queue("<r>combat 1");
        queue(FIGHT);
        Game.until(() -> MainCanvas.currentScreen != before && MainCanvas.currentScreen instanceof BattleScreen
            && battle().menuIndex == 0 && MainCanvas.panels.isEmpty());
        return battle();
    }

    @Test
    public void combatClosesTheMapInAndTheBattleIsBuiltOverItsSnapshot() throws Exception {
        toMap();
        PixelCipher map = (PixelCipher) MainCanvas.currentScreen;
        queue("<r>combat 1");
        queue(FIGHT);
        Game.frames(2);
        // Two frames in, the wipe is on top and the map is still current; the fight lines stay
        // queued until the wipe ends.
        assertTrue(MainCanvas.panels.lastElement() instanceof MapTransitionScreen);
        assertSame(map, MainCanvas.currentScreen);
        assertTrue(MainCanvas.messageQueue.contains(FIGHT[0]));
        Game.until(() -> MainCanvas.currentScreen instanceof BattleScreen && battle().persons.size() == 4);
        // The battle draws over the same image object as the map, not a copy of it.
        assertSame(map.mapImage, battle().background);
        assertEquals(1, battle().combatId);
    }

    @Test
    public void aStepOnTheMapRollsForARandomEncounter() throws Exception {
        toMap();
        // Encounters are switched on with no step cycle, so one step right rolls and sends "kill".
        Game.receive("<r>monster 1");
        Game.receive("<r>killcycle 0");
        MainCanvas.pendingMessages.removeAllElements();
        Game.action(Game.RIGHT);
        Game.until(() -> sent("kill"));
        // Switches encounters off again once the roll has been seen.
        Game.receive("<r>monster 0");
    }

    @Test
    public void personLinesMakeTheFighters() throws Exception {
        fight();
        SpriteCache hero = person(0), slime = person(2);
        assertEquals("勇者", hero.names[0]);
        assertEquals("96", hero.title);
        assertEquals(0, hero.side);
        assertEquals(11, hero.facing);
        assertEquals(100, hero.hp);
        assertEquals(1, slime.side);
        assertEquals(10, slime.facing);
        // Home = the grid cell's centre (22 x 26 cells), moved by half the sprite size (none yet).
        assertEquals(10 + 5 * 10 + 5 - 8, hero.column);
        // Row from cell 12: 4 + 12 * 12 + 6 = 154. The column above works out the same way: 10 +
        // 50 + 5 - 8 = 57.
        assertEquals(4 + 12 * 12 + 6, hero.row);
        // A name starting with ':' and a 1 in the sixth field make a downed fighter; the empty
        // cell fields leave its column at 0.
        Game.receive("<r>person 0 1  :倒下的,232,30,0,0,1,,");
        SpriteCache down = person(4);
        assertEquals("倒下的", down.names[0]);
        assertEquals("23b", down.title);
        assertTrue(down.isDown);
        assertEquals(0, down.column);
    }

    /** A fighter whose sprite is not there yet is skipped; those after it are still drawn. */
    @Test
    public void fightersAfterOneWithoutItsSpriteAreDrawn() throws Exception {
        fight();
        Game.receive("<r>person 1 0  幽灵,600,13,100,0,0,,");
        // The hero's sprite is not loaded, yet the fighter after it must still get drawn and
        // measured.
        assertNull(SpriteCache.loadEntry(person(0).title));
        Game.until(() -> person(4).cachedWidth == 16);
    }

    /** A sprite frame that is not there draws nothing and leaves the whole screen to draw on. */
    @Test
    public void aMissingFrameLeavesTheClipOpen() throws Exception {
        Game.start();
        Graphics g = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight).getGraphics();
        // Sprite "60" has no frame here, so drawFrame must leave the clip at the full screen.
        MainCanvas.loadSprite("60").drawFrame(g, 50, 100, 8, 0);
        assertEquals(MainCanvas.screenWidth, g.getClipWidth());
        assertEquals(MainCanvas.screenHeight, g.getClipHeight());
    }

    @Test
    public void keysAttackATargetThenThePetHasItsTurn() throws Exception {
        fight();
        // FIRE on entry 0 (attack) enters target mode 1 with the first enemy, the slime, targeted.
        Game.action(Game.FIRE);
        assertEquals(1, battle().mode);
        assertTrue(person(2).isTargeted);
        Game.action(Game.DOWN);
        assertTrue(person(3).isTargeted);
        Game.action(Game.UP);
        // UP returns to the slime, so the command carries its id 11; after that the pet's turn
        // opens at entry 0.
        Game.action(Game.FIRE);
        assertTrue(sent("attack 11"));
        assertTrue(battle().petMode);
        assertEquals(0, battle().menuIndex);
        Game.action(Game.FIRE);
        Game.action(Game.DOWN);
        Game.action(Game.FIRE);
        assertTrue(sent("peta 12"));
        assertFalse(battle().petMode);
        // Once both turns have been sent, the bar is hidden (-1) until the round has played.
        assertEquals(-1, battle().menuIndex);
    }

    @Test
    public void thePetsEscapeAndAutoEndItsTurn() throws Exception {
        fight();
        // LEFT from entry 0 wraps to the last entry, which is escape.
        Game.action(Game.LEFT);
        Game.action(Game.FIRE);
        assertTrue(sent("escape"));
        assertTrue(battle().petMode);
        Game.action(Game.LEFT);
        Game.action(Game.FIRE);
        assertTrue(sent("pete"));
        assertFalse(battle().petMode);
        // fmenu reopens the bar. The hero escapes again, then two steps left on the pet's bar
        // reach the auto entry, which sends "~f9".
        Game.receive("<r>fmenu");
        Game.action(Game.LEFT);
        Game.action(Game.FIRE);
        Game.action(Game.LEFT);
        Game.action(Game.LEFT);
        Game.action(Game.FIRE);
        assertTrue(sent("~f9"));
        assertFalse(battle().petMode);
    }

    @Test
    public void tapsPickAnEntryAndATarget() throws Exception {
        fight();
        // Bar entries are 34 px apart from x 37, so this taps inside entry 4. The first tap
        // selects it and a second tap on it activates it.
        Game.tap(37 + 4 * 34 + 10, 250);
        assertEquals(4, battle().menuIndex);
        Game.tap(37 + 4 * 34 + 10, 250);
        assertTrue(sent("escape"));
        // x 47 falls in entry 0. Escape has used the hero's turn, so the attack on the bat is the
        // pet's and sends "peta 12".
        Game.tap(47, 250);
        assertEquals(1, battle().mode);
        SpriteCache bat = person(3);
        // A sprite is hit through a point inside it, 8 px right of its column and 10 px above its
        // row; the first tap targets and the second confirms.
        Game.tap(bat.column + 8, bat.row - 10);
        assertTrue(bat.isTargeted);
        Game.tap(bat.column + 8, bat.row - 10);
        assertTrue(sent("peta 12"));
    }

    @Test
    public void skillAndItemMenusSendTheirCommandWithOrWithoutATarget() throws Exception {
        fight();
        Game.action(Game.RIGHT);
        Game.action(Game.FIRE);
        assertTrue(MainCanvas.panels.lastElement() instanceof ListItem);
        // Picking fire stores the prefix "skill fire ", and the first target then appends the
        // slime's id, 11.
        Game.action(Game.FIRE);
        assertEquals("skill fire ", battle().actionPrefix);
        Game.action(Game.FIRE);
        assertTrue(sent("skill fire 11"));
        assertTrue(battle().petMode);
        Game.action(Game.RIGHT);
        Game.action(Game.RIGHT);
        Game.action(Game.FIRE);
        Game.action(Game.DOWN);
        // The bomb is sent with no target, and the pet's turn ends at once.
        Game.action(Game.FIRE);
        assertTrue(sent("use bomb"));
        assertFalse(battle().petMode);
        // A select0 line from the server starts targeting for "use herb"; the first target offered
        // is fighter 2, the pet.
        Game.receive("<r>select0 use herb");
        Game.action(Game.FIRE);
        assertTrue(sent("use herb 2"));
    }

    @Test
    public void backingOutReturnsToTheActionBar() throws Exception {
        fight();
        Game.action(Game.FIRE);
        // Key -7 backs out one level: from targeting to the bar at entry 0, or from a list back to
        // the bar.
        Game.key(-7);
        assertEquals(-1, battle().mode);
        assertEquals(0, battle().menuIndex);
        Game.action(Game.RIGHT);
        Game.action(Game.FIRE);
        Game.key(-7);
        assertTrue(MainCanvas.panels.isEmpty());
        assertEquals(0, battle().menuIndex);
        Game.action(Game.FIRE);
        Game.action(Game.FIRE);
        Game.action(Game.RIGHT);
        Game.action(Game.RIGHT);
        Game.action(Game.FIRE);
        // Backing out of the pet's item list sends "use ?" instead of staying in the menu.
        Game.key(-7);
        assertTrue(sent("use ?"));
    }

    @Test
    public void aRoundPlaysAndEndsWithTheBarAgain() throws Exception {
        BattleScreen b = fight();
        SpriteCache hero = person(0), slime = person(2);
        // act1 moves the hero off its home point, so prevX differs from column, and it hides the
        // bar with no countdown.
        Game.receive("<r>act1 0,1,11");
        assertTrue(hero.prevX > hero.column);
        assertEquals(-1, b.menuIndex);
        assertEquals(-1, b.countdown);
        Game.until(() -> b.actions.isEmpty());
        // Record fields here are target 11, label -60, text and new hp 40; total keeps the sum of
        // labels shown.
        Game.receive("<r>act0 0,11,-60,,重击,,40");
        assertEquals(40, slime.hp);
        assertEquals(-60, slime.total);
        assertFalse(b.effects.isEmpty());
        // act9 ends the round: "eft " is sent, fighters return home and the bar comes back with a
        // 25-frame countdown.
        Game.receive("<r>act9 0");
        assertTrue(sent("eft "));
        assertEquals(hero.column, hero.prevX);
        Game.until(() -> b.menuIndex == 0 && b.countdown == 25);
        Game.frames(10);
        assertTrue(b.countdown < 25);
    }

    @Test
    public void everyRecordKindFinishes() throws Exception {
        BattleScreen b = fight();
        // One record of each kind is queued, so the test checks that none of them stalls the
        // action list.
        queue("<r>act7 0,胜利,5", "<r>actq 0,3", "<r>acte 0,2,20,嗷呜", "<r>acth 0,11,95", "<r>act4 0,12",
            "<r>acts 0,逃走,-1,11", "<r>actx 0,11,21,11,4,r", "<r>acty 0,1,-5,n,95", "<r>actb 0,st\u0015$95_00Ad,-1,1,1",
            "<r>acta 0,st,60,1", "<r>actc 0", "<r>actz 0,1,防御\u001eFFFF00", "<r>act8 0,<r>lm 2,70,30");
        Game.frames(3);
        assertEquals(3, MainCanvas.shakeY);
        assertNotNull(person(1).segments);
        assertEquals("95", person(2).statusIcon);
        assertTrue(person(3).isDown);
        assertEquals(95, person(0).hp);
        assertEquals(70, person(1).hp);
        // act5 brings the bat back up, and actr finishes the round, so every fighter must stand at
        // home facing its index.
        queue("<r>act5 0,12", "<r>actq 0,0", "<r>actr 6,,3");
        Game.until(() -> b.actions.isEmpty());
        assertFalse(person(3).isDown);
        for (int i = 0; i < 4; i++) {
            assertEquals(person(i).column, person(i).prevX);
            assertEquals(person(i).index, person(i).facing);
        }
    }

    @Test
    public void autoBattleTurnsOnAndOff() throws Exception {
        BattleScreen b = fight();
        // Key 9 sends "f9" and turns auto on at once. Turning it off by bar entry waits for the
        // server's "<r>auto" line.
        Game.key('9');
        assertTrue(sent("f9"));
        assertTrue(MainCanvas.autoFight);
        Game.key('5');
        Game.receive("<r>auto 0");
        assertFalse(MainCanvas.autoFight);
        Game.key('5');
        Game.action(Game.LEFT);
        Game.action(Game.LEFT);
        Game.action(Game.FIRE);
        assertTrue(sent("~f9"));
        Game.receive("<r>auto 1");
        assertTrue(MainCanvas.autoFight);
        assertEquals(-1, b.menuIndex);
        Game.key('5');
        // With auto on, the bar stays hidden even after the round ends.
        Game.receive("<r>act9 0");
        Game.frames(8);
        assertEquals(-1, b.menuIndex);
        MainCanvas.pendingMessages.removeAllElements();
        // A tap on the top line at fontHeight + 5 turns auto off and sends "f9".
        Game.tap(120, MainCanvas.fontHeight + 5);
        assertTrue(sent("f9"));
        assertFalse(MainCanvas.autoFight);
        Game.until(() -> b.menuIndex == 0);
    }

    @Test
    public void theEndTakesThePlayerBackToANewMapOnce() throws Exception {
        BattleScreen b = fight();
        // A new combat inside a battle replaces the screen but keeps the background image.
        Game.receive("<r>combat 3");
        assertNotSame(b, battle());
        assertSame(b.background, battle().background);
        assertEquals(3, battle().combatId);
        BattleScreen next = battle();
        // The new screen waits for its fight lines; three frames change nothing.
        Game.frames(3);
        assertSame(next, battle());
        queue(FIGHT);
        Game.until(() -> next.menuIndex == 0);
        Game.receive("<r>endfight");
        // After endfight, the round end does not bring the bar back, and the next map can load.
        Game.receive("<r>act9 0");
        Game.frames(8);
        assertEquals(-1, next.menuIndex);
        toMap();
        assertNotNull(((PixelCipher) MainCanvas.currentScreen).player);
    }

    @Test
    public void recordsAreReadByKindAndMarkupIsKeptByKey() throws Exception {
        BattleScreen b = fight();
        // The leading 900 on each record is the same for all five. act0 carries "hit" with its
        // markup, and act2 reuses that key to get the same name.
        queue("<r>act0 900,11,-35|1,+5,暴击,hit\u0015$93_00dd,40", "<r>act2 900,12,hit,+20,,,90", "<r>act3 900,1,0,miss,火",
            "<r>actr 900,,4", "<r>acty 900,2,-9,m,50");
        Game.until(() -> b.actions.size() == 5);
        RecordParser hit = (RecordParser) b.actions.elementAt(0);
        assertEquals('0', hit.kind);
        assertEquals(11, hit.value);
        assertEquals("-35|1", hit.firstLabel);
        assertEquals("暴击", hit.text);
        assertEquals("$93_00dd", hit.name);
        assertEquals(40, hit.level);
        RecordParser effect = (RecordParser) b.actions.elementAt(1);
        assertEquals("$93_00dd", effect.name);
        assertNull(effect.secondLabel);
        // act3 gives no markup key, so its name stays null.
        assertNull(((RecordParser) b.actions.elementAt(2)).name);
        // An empty second field gives the value -1.
        assertEquals(-1, ((RecordParser) b.actions.elementAt(3)).value);
        assertEquals("-9", ((RecordParser) b.actions.elementAt(4)).secondLabel);
        // Cleared so the queued records are not played out after the checks.
        b.actions.removeAllElements();
    }

    @Test
    public void hpBarsReachTheirValueEvenForSmallChanges() throws Exception {
        fight();
        SpriteCache slime = person(2);
        // A change of only 2 must still move the bar all the way to 98.
        Game.receive("<r>act0 0,11,-2,,,,98");
        Game.until(() -> slime.lineHeight == 98);
        Game.until(() -> !slime.isSelected);
        Game.receive("<r>act0 0,11,+30,,,,100");
        // A heal marks the fighter busy until its bar reaches the new value.
        assertTrue(slime.isBusy);
        Game.until(() -> slime.lineHeight >= 100);
    }

    @Test
    public void damageLabelsAddUpAndTakeTheirPath() throws Exception {
        BattleScreen b = fight();
        SpriteCache slime = person(2);
        // The part after '|' picks the path: label "-35" takes path 3.
        Game.receive("<r>act0 0,11,-35|3,,,,65");
        FloatingLabel label = label(b, "-35");
        assertEquals(3, label.pathIndex);
        Game.receive("<r>act0 0,11,+20,,,,85");
        assertNotNull(label(b, "20"));
        // The total adds up the labels shown: -35 + 20 = -15. It returns to 0 after the labels
        // expire.
        assertEquals(-15, slime.total);
        Game.until(() -> !b.effects.contains(label));
        Game.until(() -> slime.total == 0);
    }
}
