import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 5 through ServerMenu as MainCanvas runs it, with the stand-in server (login.txt): title
 * items, account form, server and line choice, the character list, selecting and creating, the
 * settings kept, exit. One flow in order (one game per JVM); the exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
    /** The "borough" setting: two servers; s0a1 has characters, s0b1 none; line code "" / "0" = one line. */
    static final String BOROUGH = "<menu(b)(line:,0)>选择服务器|[1s0a1]电信一区|[1s0b1]网通二区";

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        // Kept before any flow so the server list opens from this setting.
        MainCanvas.saveSetting("borough", BOROUGH);
    }

    static void item(int index) throws InterruptedException {
        // Moves down until the menu index matches.
        while (ServerMenu.menuIndex != index) {
            Game.action(Game.DOWN);
        }
        Game.action(Game.FIRE);
    }

    static ServerMenu menu() {
        return (ServerMenu) MainCanvas.currentScreen;
    }

    @Test
    public void a_item0QueuesTheConnectionNoticeAndItem3KeepsTheType() throws Exception {
        Game.receive("<setting3");
        assertEquals(3, MainCanvas.connectionType);
        Game.receive("<setting4");
        // Set so item 0 can be seen clearing it.
        MainCanvas.cityId = "s0a1";
        item(0);
        assertNull(MainCanvas.cityId);
        // Type 4 has no name in the notice: it falls back to 2. The notice's head is an emptied
        // literal, so it is no dialog and stays a plain line on the queue.
        assertEquals(2, MainCanvas.connectionType);
        String notice = (String) MainCanvas.messageQueue.lastElement();
        assertTrue(notice.startsWith("您当前的连接方式是："));
        // Removed so later tests do not find it on the queue.
        MainCanvas.messageQueue.removeElement(notice);
    }

    /** Issue 12: an account form sent empty keeps nothing that reads back as an account. */
    @Test
    public void ab_anEmptyAccountFormLeavesNoAccountAcrossARestart() throws Exception {
        item(1);
        SmileyInputForm empty = MainCanvas.activeInput;
        // Sends the form with both fields left empty.
        empty.commandAction(empty.okCommand, empty.screen);
        Game.until(() -> ServerMenu.screenState == 0 && MainCanvas.display.getCurrent() == MainCanvas.instance);
        assertNull(MainCanvas.loadSetting(""));
        item(1);
        Game.until(() -> MainCanvas.activeInput != null && MainCanvas.activeInput != empty);
        // A new start reads the settings back from the record store and builds the title again.
        java.lang.reflect.Field settings = MainCanvas.class.getDeclaredField("settings");
        settings.setAccessible(true);
        settings.set(null, null);
        ServerMenu title = new ServerMenu();
        assertFalse(title.hasAccount);
        MainCanvas.currentScreen = title;
        item(1);
        // With no account kept, the form asks again for both fields.
        Game.until(() -> MainCanvas.activeInput != null && MainCanvas.activeInput.fields.length == 2);
    }

    @Test
    public void b_accountFormLogsOnAndTheChosenServerConnects() throws Exception {
        item(1);
        SmileyInputForm form = MainCanvas.activeInput;
        assertEquals(2, form.fields.length);
        form.fields[0].setString("tester");
        form.fields[1].setString("pw12");
        form.commandAction(form.okCommand, form.screen);
        assertTrue(Game.serverGot("recv: <getua>0"));
        // "<r>finish_getua": the server list of the "borough" setting opens; its first entry connects.
        Game.until(() -> MainCanvas.panels.size() > 0 && MainCanvas.panels.lastElement() instanceof ListItem);
        // FIRE picks the first server, s0a1.
        Game.action(Game.FIRE);
        assertTrue(Game.serverGot("recv: <login>s0a1:1"));
        Game.until(() -> ServerMenu.screenState == 80);
        assertEquals("电信一区", ServerMenu.serverHost);
    }

    @Test
    public void c_characterListDrawsEachSlotAndAsksForMissingSprites() throws Exception {
        assertEquals(3, menu().itemCount);
        assertEquals("[0154:阿明", menu().itemKeys[0]);
        assertEquals("", menu().itemKeys[2]);
        assertEquals("22", menu().slotSprites[2].name);
        // 小红 (look 22) is drawn unselected as sprite 29, which the client does not ship.
        assertTrue(Game.serverGot("recv: #ch 60 29"));
        Game.until(() -> SpriteCache.loadEntry("29") != null);
    }

    @Test
    public void d_choosingACharacterKeepsItAsLastId() throws Exception {
        // On a 240 × 320 canvas: x = 60 × 2 = 120, top = 160 - 96 = 64.
        int slot2 = MainCanvas.screenWidth / 4 * 2;
        int top = MainCanvas.screenHeight / 2 - MainCanvas.screenHeight * 3 / 10;
        Game.tap(slot2, top + 50);
        // Zero-based: the second slot.
        assertEquals(1, menu().selected);
        Game.action(Game.FIRE);
        assertEquals("[0222:小红", MainCanvas.loadSetting("lastID"));
        Game.frames(2);
    }

    @Test
    public void e_creatingACharacterSendsLookAndName() throws Exception {
        Game.action(Game.RIGHT);
        Game.action(Game.FIRE);
        assertEquals(60, ServerMenu.screenState);
        // The create screen starts at look 54; RIGHT moves to 53.
        assertEquals("54", menu().slotSprites[0].name);
        Game.action(Game.RIGHT);
        Game.action(Game.FIRE);
        assertEquals("53", menu().lookId);
        // The name input's markup is an emptied literal: its reply "<name..." is given here.
        Game.receive("<name阿强");
        assertTrue(Game.serverGot("recv: <create>53:阿强"));
        Game.until(() -> ServerMenu.screenState == 80 && "[0153:阿强".equals(menu().itemKeys[0]));
        Game.receive("<r>create");
        assertEquals(60, ServerMenu.screenState);
    }

    @Test
    public void f_lineAndRegionChoiceRules() throws Exception {
        // Known city: its entry of the server list is found by the first three characters; a line
        // code "" has no line to choose and connects.
        MainCanvas.cityId = "s0a9";
        Game.receive("<r>finish_getua");
        // "s0a" matches the s0a1 entry; its line code "" connects without a choice.
        assertTrue(Game.serverGot("recv: <login>s0a9:1"));
        // selectLine n puts line n as a base-36 digit into char 3 of the city id, then connects.
        String[][] lines = {{"3", "s0a3"}, {"10", "s0aa"}, {"11", "s0ab"}};
        for (String[] line : lines) {
            Game.receive("selectLine" + line[0]);
            assertEquals(line[1], MainCanvas.cityId);
            assertTrue(Game.serverGot("recv: <login>" + line[1] + ":1"));
        }
        Game.receive("selectM");
        // Logs on again to the current city with ":2".
        assertTrue(Game.serverGot("recv: <login>s0ab:2"));
        Game.receive("selectW");
        Game.receive("sendData2");
        assertEquals(1, ServerMenu.loginType);
    }

    @Test
    public void g_settingsAreKeptInTheRecordStore() throws Exception {
        StringBuffer kept = new StringBuffer();
        // false: opens the store without creating it, so a missing store fails the test.
        RecordStore rs = RecordStore.openRecordStore("settings", false);
        for (RecordEnumeration e = rs.enumerateRecords(null, null, false); e.hasNextElement(); ) {
            kept.append(new String(e.nextRecord(), "UTF-8")).append('\n');
        }
        rs.closeRecordStore();
        String[] settings = {"cityID=s0ab", "server=电信一区", "line=11", "lastID=[0222:小红", "=pw12"};
        for (String s : settings) {
            // Each record is "key=value"; a setting matches at the start of a line or at the very
            // start.
            assertTrue(s, kept.indexOf("\n" + s) >= 0 || kept.indexOf(s) == 0);
        }
    }

    @Test
    public void z_exitAsksThenQuitsThroughTheSiteRequest() throws Exception {
        MainCanvas.saveSetting("borough", null);
        Game.receive("back");
        // Item 4 asks before exiting.
        item(4);
        assertTrue(MainCanvas.panels.lastElement() instanceof ExitPrompt);
        // The right soft key closes the prompt without quitting.
        Game.key(-7);
        assertEquals(0, MainCanvas.panels.size());
        Game.action(Game.FIRE);
        // The left soft key confirms.
        Game.key(-6);
        assertTrue(MainCanvas.panels.lastElement() instanceof QuitScreen);
        // Quitting has not started yet.
        assertFalse(MainCanvas.exitRequested);
        // The second left soft key quits through the site request.
        Game.key(-6);
        assertTrue(Game.serverGot("http://games.example/td/cexitkd.jsp?ver=1.0.0"));
        // The game is gone after this, so this test must run last.
        Game.until(() -> MainCanvas.destroyed);
    }
}
