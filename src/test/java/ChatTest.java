/*
 * Tests private messages and the public channel viewer by driving the running game through the
 * Game helpers. Setup starts the game once, deletes the message record store, installs one
 * ChatManager that the game and the tests share, and logs in. The tests run in name order and
 * build on each other's state: a opens and answers a thread, c reads the kept threads back, e and
 * f grow and then empty the list, g works in the channel panel and h checks paging in a
 * ScrollMenu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 8: private messages (ChatManager, kept in RMS "imkdjl02") and the public channel viewer
 * (ChatChannelMenu), with the stand-in server answering "fn im" and "fn chat" (login.txt).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChatTest {
    /**
     * The same instance the game fills, so later tests read the thread and unread counts that
     * earlier tests left behind.
     */
    static ChatManager im;

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        // Deleting the store before any ChatManager is built means the first test sees only what
        // the server sends; the exception for a missing store is ignored.
        try {
            RecordStore.deleteRecordStore("imkdjl02");
        } catch (Exception e) {
        }
        // Assigning it to TextUtil.chatManager makes incoming messages land in this instance.
        im = TextUtil.chatManager = new ChatManager();
        MainCanvas.cityId = "s0a1";
        MainCanvas.connect();
        assertTrue(Game.serverGot("recv: <login>s0a1"));
    }

    /**
     * Returns null on an empty panel stack instead of letting lastElement throw.
     */
    static Object top() {
        return MainCanvas.panels.size() == 0 ? null : MainCanvas.panels.lastElement();
    }

    static void reply(String text) throws InterruptedException {
        // Waits for an input form that has a screen, then one more frame so the form is ready
        // before its field is set.
        Game.until(() -> MainCanvas.activeInput != null && MainCanvas.activeInput.screen != null);
        Game.frames(1);
        SmileyInputForm form = MainCanvas.activeInput;
        if (form.useTextBox) {
            ((javax.microedition.lcdui.TextBox) form.screen).setString(text);
        } else {
            form.fields[0].setString(text);
        }
        form.commandAction(form.okCommand, form.screen);
        // Clearing it makes the next reply wait for a new form rather than reuse this one.
        MainCanvas.activeInput = null;
        Game.frames(2);
    }

    @Test
    public void a_messagesAreKeptCountedListedOpenedAndAnswered() throws Exception {
        MainCanvas.sendCommand("fn im");
        Game.until(() -> top() instanceof ListItem);
        // The server's answer holds two threads with three unread entries in total.
        assertEquals(2, im.threads.size());
        assertEquals(3, im.unreadTotal);
        Game.action(Game.DOWN);
        Game.action(Game.DOWN);
        Game.action(Game.FIRE);
        Game.action(Game.FIRE);
        assertTrue(top() instanceof ScrollMenu);
        assertEquals("小李", im.currentThread.playerName);
        // Opening the second thread marked its two unread entries as read, so 3 drops to 1.
        assertEquals(1, im.unreadTotal);
        // The left soft key opens the answer input that reply fills.
        Game.key(-6);
        reply("hello");
        assertTrue(Game.serverGot("recv: \\x16xxim 小李 say hello"));
        Vector entries = im.currentThread.entries;
        assertEquals("你回复道：hello", ((String[]) entries.lastElement())[1]);
        assertTrue(top() instanceof ScrollMenu);
    }

    @Test
    public void b_threadRequestsReachTheServer() throws Exception {
        // Each pair is an inbound line and the line the server must then receive; the last one has
        // an empty name between two spaces.
        String[][] requests = {{"<imAcc 阿紫 info", "~\\x16xximAcc 阿紫 info"}, {"<imAcc 阿紫 photo", "~\\x16xximAcc 阿紫 photo"},
            {"<imAcc 阿紫 fnd", "~\\x16xximAcc 阿紫 fnd"}, {"<imAcc  flist", "\\x1cxy_flist"}};
        for (String[] r : requests) {
            Game.receive(r[0]);
            assertTrue(r[1], Game.serverGot("recv: " + r[1]));
        }
    }

    @Test
    public void c_threadsAreStillThereAfterARestart() throws Exception {
        // A new manager reads the record store, so these counts prove that test a saved the
        // answered thread with 3 entries and score 0, and the other with 1 entry and score 1.
        ChatManager restarted = new ChatManager();
        assertEquals(2, restarted.threads.size());
        for (int i = 0; i < 2; i++) {
            ScoreRecords r = (ScoreRecords) restarted.threads.elementAt(i);
            assertEquals(r.playerName.equals("小李") ? 3 : 1, r.entries.size());
            assertEquals(r.playerName.equals("小李") ? 0 : 1, r.score);
        }
    }

    @Test
    public void d_recordLayoutRoundTrip() throws Exception {
        ScoreRecords r = new ScoreRecords();
        r.playerName = "小李";
        r.playerId = "10021";
        r.score = 1;
        r.note = "师兄";
        r.entries = new Vector();
        r.entries.addElement(new String[] {"-2", "你回复道：好", "0"});
        r.entries.addElement(new String[] {"1001", "hi", "1"});
        byte[] data = r.toBytes();
        // Each field is followed by a NUL: name, id, score, note, then the three fields of each
        // entry, all in UTF-8.
        assertArrayEquals("小李\00010021\0001\000师兄\000-2\000你回复道：好\0000\0001001\000hi\0001\000".getBytes("UTF-8"), data);
        ScoreRecords back = new ScoreRecords();
        back.load(data, 7);
        assertEquals("10021", back.playerId);
        assertEquals(1, back.score);
        assertEquals("师兄", back.note);
        assertArrayEquals(new String[] {"1001", "hi", "1"}, (String[]) back.entries.elementAt(1));
        // maxId and minId are the largest and smallest first field among the entries, 1001 and -2
        // here.
        assertEquals(1001, back.maxId);
        assertEquals(-2, back.minId);
    }

    @Test
    public void e_duplicatesAreDroppedAndTheThreadCountIsLimited() throws Exception {
        Game.receive("<imold(im:1003\u001d阿紫\u001d10045\u001d好友)>在吗？");
        Game.receive("<imold(im:1003\u001d小李\u001d10021\u001d同门师兄)>同一个编号，另一个人");
        // The threads had 1 and 3 entries and now have 1 and 4, so only one of the two lines
        // carrying id 1003 was kept.
        assertEquals(1, ((ScoreRecords) im.threads.elementAt(1)).entries.size());
        assertEquals(4, ((ScoreRecords) im.threads.elementAt(0)).entries.size());
        // The 22nd sender drops the oldest thread (小李), its record and its unread count.
        for (int i = 0; i < 20; i++) {
            // Twenty new senders, ids 2000 to 2019, each with an empty note field.
            Game.receive("<imold(im:" + (2000 + i) + "\u001d友" + i + "\u001d" + i + "\u001d)>你好");
        }
        // Two threads plus twenty senders would make 22; one thread is dropped, which leaves 21.
        assertEquals(21, im.threads.size());
        assertEquals("阿紫", ((ScoreRecords) im.threads.elementAt(0)).playerName);
        assertEquals(21, im.unreadTotal);
        // A new manager finds 21 as well, so the drop also reached the record store.
        assertEquals(21, new ChatManager().threads.size());
        // A loaded thread of maxEntries entries drops its oldest one.
        ScoreRecords big = (ScoreRecords) im.threads.elementAt(0);
        for (int i = 0; i < 22; i++) {
            big.entries.addElement(new String[] {"" + (3000 + i), "x", "0"});
        }
        ScoreRecords loaded = new ScoreRecords();
        loaded.load(big.toBytes(), 1);
        // The thread held 1 entry plus 22 added, 23 in all; loading keeps 22, and the first one
        // kept is 3000.
        assertEquals(22, loaded.entries.size());
        assertEquals("3000", ((String[]) loaded.entries.elementAt(0))[0]);
    }

    @Test
    public void f_deleteOneAndDeleteAllWithTheConfirmBox() throws Exception {
        // Deleting one sender's thread leaves 20, in memory and in the store.
        Game.receive("<imAcc 友0 dasel");
        assertEquals(20, im.threads.size());
        assertEquals(20, new ChatManager().threads.size());
        // Deleting everything asks first; the left soft key below confirms it.
        Game.receive("<imAcc  dall");
        assertTrue(top() instanceof MenuPanel);
        Game.key(-6);
        assertEquals(0, im.threads.size());
        assertEquals(0, new ChatManager().threads.size());
        // With no threads left, showing the list leaves chatMode at 0 and shows a MenuPanel, which
        // the next key closes.
        Game.receive("<imshow");
        assertEquals(0, MainCanvas.chatMode);
        assertTrue(top() instanceof MenuPanel);
        Game.key(-6);
    }

    @Test
    public void g_channelsTabsScrollingAndTheLineMenu() throws Exception {
        // An empty stack makes top() the channel panel once it opens.
        MainCanvas.panels.removeAllElements();
        MainCanvas.sendCommand("fn chat");
        ChatChannelMenu chat = TextUtil.chatLog;
        Game.until(() -> top() == chat && chat.allMessages.size() >= 9);
        assertArrayEquals(new String[] {"综合", "世界", "门派", "交易"}, chat.channelNames);
        // The channel setting as stored after the panel opens.
        assertEquals("0000", MainCanvas.loadSetting("channelSet"));
        Game.key('0');
        assertEquals(1, ChatChannelMenu.currentIndex);
        // Tab 1 (world) has five lines with a sender: ids 0..4; DOWN moves the cursor, RIGHT on
        // the last page selects the newest, LEFT on the first page the oldest.
        Game.action(Game.DOWN);
        assertEquals(1, chat.cursors[1]);
        Game.action(Game.RIGHT);
        assertEquals(4, chat.cursors[1]);
        Game.action(Game.LEFT);
        assertEquals(0, chat.cursors[1]);
        Game.action(Game.DOWN);
        Game.action(Game.FIRE);
        // FIRE on a line opens its ListItem menu; the second option sends request 2 with the
        // sender's name.
        assertTrue(top() instanceof ListItem);
        Game.action(Game.DOWN);
        Game.action(Game.FIRE);
        assertTrue(Game.serverGot("recv: chatfb 2 赵六"));
        // The stack is reset to the channel panel alone before each new line menu.
        MainCanvas.panels.removeAllElements();
        MainCanvas.panels.addElement(chat);
        Game.action(Game.FIRE);
        Game.action(Game.FIRE);
        reply("你好");
        assertTrue(Game.serverGot("recv: chatfb 1 赵六 你好"));
        Game.action(Game.FIRE);
        Game.action(Game.DOWN);
        Game.action(Game.DOWN);
        Game.action(Game.FIRE);
        assertTrue(Game.serverGot("recv: chatfb 3 10088"));
        MainCanvas.panels.removeAllElements();
        MainCanvas.panels.addElement(chat);
        // The right soft key closes the channel panel.
        Game.key(-7);
        assertTrue(top() != chat);
    }

    @Test
    public void h_conversationPagesUpWithoutSkippingRows() throws Exception {
        MainCanvas.panels.removeAllElements();
        ScrollMenu s = new ScrollMenu();
        StringBuffer b = new StringBuffer("<qmsg>");
        for (int i = 0; i < 40; i++) {
            b.append("第" + i + "行\u001a");
        }
        s.setContent(b.toString());
        MainCanvas.panels.addElement(s);
        Game.frames(2);
        int top = s.firstVisible;
        Game.action(Game.LEFT);
        // Paging up from firstVisible must end on the row right above it, so no row is skipped.
        assertEquals(top - 1, s.lastIndex);
        MainCanvas.panels.removeAllElements();
    }
}
