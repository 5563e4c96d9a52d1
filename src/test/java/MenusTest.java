import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The server-driven dialogs: markup lines on the inbound queue open them through the dispatcher,
 * keys and taps work them, and their replies go to the server queue or (ESC) back to the game.
 * The tests before the last run without a link, so what the game sends stays in pendingMessages.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    @Before
    public void reset() throws Exception {
        Game.start();
        Game.frames(2);
        MainCanvas.setCurrent(MainCanvas.instance);
        MainCanvas.panels.removeAllElements();
        MainCanvas.commandStack.removeAllElements();
        MainCanvas.sellMenu = null;
        MainCanvas.messageQueue.removeAllElements();
        MainCanvas.pendingMessages.removeAllElements();
    }

    static Object top() {
        return MainCanvas.panels.isEmpty() ? null : MainCanvas.panels.lastElement();
    }

    /** The commands sent to the server since the last call, joined by '|'. */
    static String sent() {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < MainCanvas.pendingMessages.size(); i++) {
            String s = (String) MainCanvas.pendingMessages.elementAt(i);
            if (!s.startsWith("#ch ")) {
                b.append(b.length() > 0 ? "|" : "").append(s);
            }
        }
        MainCanvas.pendingMessages.removeAllElements();
        return b.toString();
    }

    static String label(ListItem m, int row) {
        String s = ((TextLayout) m.items.elementAt(m.headerCount + row)).encodedText;
        return s.substring(3, s.length() - 1);
    }

    static Object field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** ListItem.itemsTop once the rows are laid out (render sets it below 0 until then, on the game thread). */
    static int rowsTop(ListItem m) throws Exception {
        int top = m.itemsTop;
        for (int i = 0; i < 120 && top < 0; i++) {
            Game.frames(1);
            top = m.itemsTop;
        }
        return top;
    }

    /** A tap released within one frame (a held pointer repeats on some dialogs). */
    static void tapQuick(int x, int y) throws Exception {
        MainCanvas.instance.pointerPressed(x, y);
        MainCanvas.instance.pointerReleased(x, y);
        Game.frames(2);
    }

    @Test
    public void a_numberedMenuDigitsArrowsTapsAndBack() throws Exception {
        Game.receive("<menu(x:go )>标题|[a]甲|[b]乙|[c]丙");
        ListItem m = (ListItem) top();
        assertEquals("1.甲", label(m, 0));
        Game.key('5');
        Game.key('0');
        assertSame(m, top());
        assertEquals("", sent());
        Game.action(Game.UP);
        assertEquals(2, m.selectedIndex);
        Game.key('2');
        assertEquals("go b", sent());
        assertNull(top());

        Game.receive("<menu(x:go )>标题|[a]甲|[b]乙|[c]丙");
        m = (ListItem) top();
        tapQuick(50, rowsTop(m) + 25);
        assertEquals(1, m.selectedIndex);
        assertEquals("", sent());
        tapQuick(50, rowsTop(m) + 25);
        assertEquals("go b", sent());

        Game.receive("<menu(x:go )>标题|[a]甲");
        Game.key(-7);
        assertEquals("go ?", sent());
        assertNull(top());
    }

    @Test
    public void b_pagingAndTheTenthRow() throws Exception {
        StringBuffer b = new StringBuffer("<menu(x:n)(l:\u001c1)(r:\u001c3)>长菜单");
        for (int i = 0; i < 30; i++) {
            b.append("|[" + i + "]第" + i + "项");
        }
        Game.receive(b.toString());
        ListItem m = (ListItem) top();
        Game.action(Game.RIGHT);
        assertTrue(m.pageSize > 5);
        assertEquals(m.pageSize, m.selectedIndex);
        assertEquals(m.pageSize + m.headerCount, m.firstIndex);
        Game.action(Game.DOWN);
        Game.action(Game.LEFT);
        assertEquals(1, m.selectedIndex);
        Game.action(Game.LEFT);
        assertEquals("\u001c1", sent());
        assertEquals("1", PixelCipher.lastInput);
        assertNull(top());

        b = new StringBuffer("<menu(x:n)>十项");
        for (int i = 0; i < 10; i++) {
            b.append("|[" + i + "]第" + i + "项");
        }
        Game.receive(b.toString());
        m = (ListItem) top();
        assertEquals("0.第9项", label(m, 9));
        Game.key('0');
        assertEquals("n9", sent());
    }

    @Test
    public void b_tapOnAPagedMenuWithHeaderLines() throws Exception {
        StringBuffer b = new StringBuffer("<menu(x:n)>长菜单\u001d说明");
        for (int i = 0; i < 30; i++) {
            b.append("|[" + i + "]第" + i + "项");
        }
        Game.receive(b.toString());
        ListItem m = (ListItem) top();
        Game.action(Game.RIGHT);
        int second = m.firstIndex - m.headerCount + 1;
        tapQuick(50, rowsTop(m) + 25);
        assertEquals(second, m.selectedIndex);
        tapQuick(50, rowsTop(m) + 25);
        assertEquals("n" + second, sent());
    }

    @Test
    public void c_optionPopup() throws Exception {
        Game.receive("<menu(x:fn )(c:[ use]使用|[ drop]丢弃|[ look]查看)>物品|[sell]出售|[item 1]丹\u0018z|[item 2]剑\u001802");
        ListItem m = (ListItem) top();
        assertEquals("操作", m.softKeys[1]);
        Game.key('3');
        assertEquals(2, m.popup.items.size());
        Game.key(-7);
        assertNull(m.popup);
        assertSame(m, top());
        Game.key('2');
        assertEquals(3, m.popup.items.size());
        Game.action(Game.DOWN);
        Game.key(-6);
        assertEquals("fn item 1 drop", sent());
        assertNull(top());
    }

    @Test
    public void d_optionLettersDefinitionsAndLookups() throws Exception {
        Game.receive("<def(k:a)>使用");
        assertEquals("使用", MainCanvas.lookupId("a"));
        Game.receive("<menu(g:a)(x:fn )>技能|[skill 1]火球\u0018ab;[learn]学习");
        Game.key('1');
        ListItem m = (ListItem) top();
        assertEquals('b', m.group);
        assertEquals("1.使用", label(m, 0));
        assertEquals("2.", label(m, 1));
        assertEquals("fn skill 1 a", ((TextLayout) m.items.elementAt(m.headerCount)).rawText);
        Game.key('3');
        assertEquals("fn skill 1 learn", sent());

        Game.receive("<def(k:a)>");
        assertNull(MainCanvas.lookupId("a"));
        Game.receive("<def(k:hi)>你好");
        Game.receive("<menu>问候|[hi]打招呼|[bye]再见");
        Game.key('1');
        assertEquals("你好", sent());
        assertEquals("bye", MainCanvas.transformText("bye"));
        Game.receive("<def(c:b)>16744448");
        assertEquals("16744448", MainCanvas.lookup("b"));
        assertNull(MainCanvas.lookupId("b"));
    }

    /** Issue 21: a text colour code letter draws in the colour the server defined for it. */
    @Test
    public void db_colourCodeLettersTakeTheServersColours() throws Exception {
        Game.receive("<def(c:b)>16744448");
        TextLayout t = new TextLayout();
        t.encodeTextChunk("\u001bb甲甲甲", 0, 200, '0', '0');
        Image image = Image.createImage(100, 40);
        t.drawText(image.getGraphics(), 0, 0, 10, false);
        int[] rgb = new int[100 * 40];
        image.getRGB(rgb, 0, 100, 0, 0, 100, 40);
        // 16744448 is orange (ff8000); the font's smoothing blends it, yet red stays far above blue.
        boolean orange = false;
        for (int p : rgb) {
            orange |= ((p >> 16) & 0xFF) - (p & 0xFF) > 0x80;
        }
        assertTrue(orange);
    }

    @Test
    public void e_groupsAndBack() throws Exception {
        Game.receive("<menu(g:a)(x:fn )>功能|[msg]消息");
        Game.key('1');
        assertEquals("fn msg", sent());
        Game.receive("<pmg(g:b)>完成");
        assertTrue(top() instanceof MenuPanel);
        Game.key('5');
        ListItem m = (ListItem) top();
        assertEquals('a', m.group);
        assertEquals(1, MainCanvas.commandStack.size());
        Game.key(-7);
        assertEquals("fn ?", sent());
        assertNull(top());

        Game.receive("<menu(g:a)>甲|[x]x");
        Game.receive("<pmg(g:X)>不记");
        assertEquals(1, MainCanvas.commandStack.size());
        Game.key('5');
        assertEquals(1, MainCanvas.panels.size());
        Game.receive("<pmg>清空");
        assertEquals(0, MainCanvas.commandStack.size());
    }

    @Test
    public void f_messageBoxes() throws Exception {
        Game.receive("<pmg>你好");
        MenuPanel p = (MenuPanel) top();
        assertEquals("按 5 键继续", p.footerText);
        Game.key('5');
        assertNull(top());

        Game.receive("<msg(x:q )(c:[yes]{ok}好|[no]{del}不)>标题\u001d正文");
        assertTrue(((MenuPanel) top()).header != null);
        Game.key('5');
        Game.key(-7);
        assertEquals("q no", sent());
        Game.receive("<smg(x:q )(c:[yes]{ok}好|[no]{del}不)>正文");
        Game.tap(10, MainCanvas.screenHeight - 5);
        assertEquals("q yes", sent());
        assertNull(top());

        Game.receive("<pmg(x:o )(cc:[a]看|[b]用)>剑");
        p = (MenuPanel) top();
        Game.key(-6);
        assertEquals(2, p.subMenu.items.size());
        Game.action(Game.DOWN);
        Game.key(-6);
        assertEquals("o b", sent());
        Game.receive("<pmg(x:o )(cc:[a]看|[b]用)>剑");
        Game.key(-7);
        assertEquals("o cl", sent());

        Game.receive("<pmg(a)>第一行慢慢显示出来\u001a第二行接着显示出来");
        Game.key('5');
        assertTrue(top() instanceof MenuPanel);
        Game.key('5');
        assertNull(top());
        StringBuffer t = new StringBuffer("<pmg>");
        for (int i = 0; i < 40; i++) {
            t.append("第" + i + "行\u001a");
        }
        Game.receive(t.toString());
        p = (MenuPanel) top();
        Game.action(Game.RIGHT);
        Game.action(Game.RIGHT);
        int first = p.firstVisible;
        Game.action(Game.LEFT);
        assertEquals(first - 1, p.lastVisible);
        Game.key('5');
        Game.receive("<pmg(l:\u001c9)>短");
        Game.action(Game.LEFT);
        assertEquals("\u001c9", sent());
        assertEquals("9", PixelCipher.lastInput);
    }

    @Test
    public void g_inputFormsAndFacePicker() throws Exception {
        Game.receive("<input2(x:say )(t:留言)(@)(20-0)(6-1)>内容\u001e署名\u001d小明\u001f提示");
        SmileyInputForm f = MainCanvas.activeInput;
        Game.frames(2);
        assertSame(f.screen, display().getCurrent());
        assertEquals("内容", f.fields[0].getLabel());
        assertEquals(6, f.fields[1].getMaxSize());
        assertEquals("小明", f.fields[1].getString());
        display().commandAction(f.faceCommand, f.screen);
        Game.frames(2);
        display().keyPressed('2');
        display().keyPressed('3');
        Game.frames(2);
        assertEquals("{" + MainCanvas.smileyCodes[11] + "}", f.fields[0].getString());
        display().commandAction(f.okCommand, f.screen);
        assertEquals("say {:-B}\u001e小明", sent());
        Game.frames(2);
        assertSame(MainCanvas.instance, display().getCurrent());
        TextLayout face = new TextLayout();
        face.encodeTextChunk("{:-B}", 0, 1000, '0', '0');
        assertTrue(face.encodedText.indexOf("\u000111") > 0);

        Game.receive("<input(x:give )(num)(3)>数量\u001d1");
        f = MainCanvas.activeInput;
        assertEquals(TextField.NUMERIC, f.fields[0].getConstraints());
        f.fields[0].setString("-5");
        f.commandAction(f.okCommand, f.screen);
        assertEquals("", sent());
        assertEquals("1", f.fields[0].getString());
        f.fields[0].setString("");
        f.commandAction(f.okCommand, f.screen);
        assertEquals("give ", sent());

        Game.receive("<input>名字");
        f = MainCanvas.activeInput;
        f.commandAction(f.okCommand, f.screen);
        assertEquals("?", sent());
        Game.receive("<input(x:chatfb 1 )>话");
        f = MainCanvas.activeInput;
        f.commandAction(f.okCommand, f.screen);
        assertEquals("", sent());

        Game.receive("<input(box)(x:n )(40)>备注\u001d晴");
        f = MainCanvas.activeInput;
        TextBox box = (TextBox) f.screen;
        assertEquals(40, box.getMaxSize());
        box.setString("晴{bad}");
        f.commandAction(f.okCommand, f.screen);
        assertEquals("n 晴{:-D}", sent());
    }

    /** Issue 21: a length before a "-N" directive, an escape inside braces, and digits in two number fields. */
    @Test
    public void gb_inputFormHeadersBodiesAndNumberFields() throws Exception {
        Game.receive("<input2(x:p )(8)(num-0)(num-1)(6-1)>甲{\u001b3x}乙\u001e丙");
        SmileyInputForm f = MainCanvas.activeInput;
        assertEquals(8, f.fields[0].getMaxSize());
        assertEquals(6, f.fields[1].getMaxSize());
        assertEquals("甲乙", f.fields[0].getLabel());
        f.fields[0].setString("12");
        f.fields[1].setString("3");
        f.commandAction(f.okCommand, f.screen);
        assertEquals("p 12\u001e3", sent());
    }

    @Test
    public void h_pointsAllocation() throws Exception {
        Game.receive("<attr(x:attr)(p:2)(g:X)(b:剩余:)>加点\u001d说明\u001e|[10]力量$力量影响攻击|[5]体质|[3]等级\u001f");
        DetailPanel d = (DetailPanel) top();
        assertEquals(1, d.headerCount);
        assertTrue(((TextLayout) d.items.elementAt(1)).ticker != null);
        for (int i = 0; i < 3; i++) {
            Game.action(Game.RIGHT);
        }
        assertEquals(0, d.points);
        assertEquals("12", ((TextLayout) d.items.elementAt(1)).rawText);
        for (int i = 0; i < 3; i++) {
            Game.action(Game.LEFT);
        }
        assertEquals(2, d.points);
        assertEquals("10", ((TextLayout) d.items.elementAt(1)).rawText);
        Game.action(Game.UP);
        Game.action(Game.RIGHT);
        assertEquals("3", ((TextLayout) d.items.elementAt(3)).rawText);
        tapQuick(50, d.listTop + 25);
        tapQuick(d.width * 3 / 4 + 35, d.listTop + 25);
        assertEquals("6", ((TextLayout) d.items.elementAt(2)).rawText);
        Game.key(-6);
        assertEquals("attr 0,1,0,", sent());
        assertNull(top());
        Game.receive("<attr(x:attr)(p:1)>|[1]甲");
        Game.key(-7);
        assertEquals("cl", sent());
    }

    @Test
    public void h_pointsTapBelowTheLastRow() throws Exception {
        Game.receive("<attr(x:attr)(p:1)>|[1]甲");
        DetailPanel d = (DetailPanel) top();
        int[] below = {50, d.listTop + 30};
        assertSame(below, d.handlePointer(below));
        assertEquals(0, d.selected);
    }

    @Test
    public void i_tableChooser() throws Exception {
        String table = "<table(cells:3*2)(x:t )(noFirst)>对手|名|级/|[7]甲|1/|乙|[9]2";
        Game.receive(table);
        Game.key(-6);
        assertEquals("t 7", sent());
        Game.receive(table);
        CellGrid g = (CellGrid) top();
        Game.action(Game.DOWN);
        Game.key(-6);
        assertSame(g, top());
        assertEquals("", sent());
        Game.action(Game.RIGHT);
        Game.action(Game.DOWN);
        assertEquals(Integer.valueOf(3), field(g, "selected"));
        Game.key(-7);
        assertEquals("t ?", sent());

        Game.receive("<table(cells:2*2)(x:r )(row)(noFirst)>|名|级/|甲|[5]1");
        g = (CellGrid) top();
        int x = (Integer) field(g, "scrollX") + 2, y = g.headerHeight + (Integer) field(g, "rowHeight") + 2;
        Game.tap(x, y);
        assertEquals("r 5", sent());

        Game.receive("<table(x:t )>|[1]a");
        Game.receive("<table(cells:0*3)>|[1]a");
        assertNull(top());
    }

    @Test
    public void i_tableTallerThanTheScreenShowsTheDownArrow() throws Exception {
        StringBuffer b = new StringBuffer("<table(cells:30*2)(x:t )>");
        for (int i = 0; i < 30; i++) {
            b.append("|[" + i + "]" + i + "|x/");
        }
        CellGrid g = new CellGrid();
        assertTrue(g.parseLayout(b.toString()));
        Image image = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        g.render(image.getGraphics());
        int[] arrow = new int[1];
        image.getRGB(arrow, 0, 1, MainCanvas.screenWidth - 6, MainCanvas.screenHeight - 29, 1, 1);
        assertEquals(0xffffff, arrow[0] & 0xffffff);
    }

    @Test
    public void j_selling() throws Exception {
        Game.receive("<sell(x:sell )>出售|[101]丹|[102]剑");
        ListItem m = (ListItem) top();
        Game.key('1');
        Game.key(-6);
        assertSame(m, top());
        assertEquals('3', label(m, 0).charAt(label(m, 0).indexOf('.') + 3));
        Game.key('2');
        Game.action(Game.DOWN);
        Game.key(-6);
        Game.frames(2);
        SmileyInputForm f = MainCanvas.activeInput;
        f.fields[0].setString("3");
        f.commandAction(f.okCommand, f.screen);
        Game.frames(2);
        assertArrayEquals(new int[] {-1, 3}, MainCanvas.sellMenu.itemCounts);
        Game.key('1');
        for (int i = 0; i < 3; i++) {
            Game.action(Game.DOWN);
        }
        Game.key(-6);
        Game.frames(2);
        assertTrue(top() instanceof MenuPanel);
        assertEquals("", sent());
        Game.key(-6);
        assertEquals("sell 101,-1;102,3", sent());
        assertNull(MainCanvas.sellMenu);

        Game.receive("<sell(x:sell )>出售|[101]丹");
        Game.key(-7);
        assertNull(MainCanvas.sellMenu);
        assertNull(top());
        assertEquals("", sent());
    }

    @Test
    public void k_luckyDraw() throws Exception {
        Game.receive("<lucky(tou:7)>抽奖|甲|乙|丙|丁|戊");
        LuckyDrawScreen l = (LuckyDrawScreen) top();
        assertEquals("tou7", l.background);
        Game.key('5');
        assertSame(l, top());
        Game.frames(20);
        assertEquals(3, l.position);
        Game.key('5');
        assertEquals("lucky over", sent());
        assertNull(top());
        Game.receive("<lucky>抽奖|甲|乙");
        assertNull(top());
    }

    @Test
    public void l_lineMenuExpandsFromASetting() throws Exception {
        MainCanvas.saveSetting("zz", "<menu(line:5,6)>|[1c5]五线|[1c6]六线");
        try {
            Game.receive("<menu(b)>线路|[\u001czz]展开|[\u001cnone]无");
            ListItem m = (ListItem) top();
            Game.key('1');
            assertEquals(4, m.items.size() - m.headerCount);
            assertEquals("-.五线", label(m, 1));
            Game.key('1');
            assertEquals(2, m.items.size() - m.headerCount);
            Game.key('2');
            assertEquals("\u001cnone", sent());
            Game.receive("<menu(b)>线路|[\u001czz]展开");
            Game.key(-7);
            assertNull(top());
            assertEquals("", sent());
        } finally {
            MainCanvas.saveSetting("zz", null);
        }
    }

    @Test
    public void l_lineMenuWithHeaderLinesExpandsBelowItsRow() throws Exception {
        MainCanvas.saveSetting("zz", "<menu(line:5,6)>|[1c5]五线|[1c6]六线");
        try {
            Game.receive("<menu(b)>线路\u001d说明|[\u001czz]展开|[\u001cnone]无");
            ListItem m = (ListItem) top();
            Game.key('1');
            assertEquals("1.展开", label(m, 0));
            assertEquals("-.五线", label(m, 1));
            assertEquals("2.无", label(m, 3));
            Game.key('1');
            assertEquals(2, m.items.size() - m.headerCount);
            Game.key('2');
            assertEquals("\u001cnone", sent());
        } finally {
            MainCanvas.saveSetting("zz", null);
        }
    }

    @Test
    public void m_flagsOfMenus() throws Exception {
        ListItem m = MainCanvas.createMenu("<menu(x:p)(sel:2)(g:X)(s)(nonum)(t:c)(tou:5)(l:L)(r:R)(line:1,2)(c:[a]A|[b]B)>T|[1]a|[2]b|[3]c", false);
        assertEquals("p", m.prefix);
        assertEquals(2, m.selectedIndex);
        assertEquals(0, m.group);
        assertEquals(31, m.mode);
        assertEquals('c', m.textAlign);
        assertEquals("tou5", m.backgroundImage);
        assertEquals("L|R|1,2", m.leftLabel + "|" + m.rightLabel + "|" + m.lineText);
        assertArrayEquals(new String[] {"[a]A", "[b]B"}, m.menuOptions);
        assertEquals("a", label(m, 0));
        assertEquals(0, MainCanvas.commandStack.size());
        m = MainCanvas.createMenu("<menu(g:c)(b)(c)(bg)(mm)(u)(tou:9)>T\u001d头|[1]a", false);
        assertTrue(m.hasBack && m.isClosable && m.showMascot && m.showTabs);
        assertEquals(-1, m.highlightMode);
        assertNull(m.backgroundImage);
        assertEquals(1, m.headerCount);
        assertEquals("\u001bback", m.softKeys[2]);
        assertEquals(1, MainCanvas.commandStack.size());
        m = MainCanvas.createMenu("<menu(ran)>|[1]a|[2]b", false);
        assertTrue(label(m, 0).equals("a") || label(m, 0).equals("b"));
    }

    @Test
    public void n_flagsOfMessageBoxes() throws Exception {
        MenuPanel p = new MenuPanel();
        p.parseFlags("<pmg(i)(mm)(x:P)(g:X)(t:r)(a)(tou:3)(u)(l:L)(r:R)(c:a|b|[x]c)>H\u001d正文");
        assertEquals(0, p.layoutType);
        assertTrue(p.showMascot && p.keepSelection);
        assertEquals("P", p.prefixText);
        assertEquals(0, p.groupCode);
        assertEquals('r', p.align);
        assertEquals("tou3", p.touName);
        assertEquals("L|R", p.leftTarget + "|" + p.rightTarget);
        assertArrayEquals(new String[] {"", "a|b", "x", "c"}, p.softKeys);
        assertTrue(p.header != null);
        assertNull(p.footerText);
        p = new MenuPanel();
        p.parseFlags("<msg(w)(_)(tou:4)(c:[x]{ok}好)(cc:[1]甲|[2]乙)>正文");
        assertTrue(p.scrolling);
        assertNull(p.touName);
        assertArrayEquals(new String[] {"", "操作", "cl", "返回"}, p.softKeys);
        assertArrayEquals(new String[] {"[1]甲", "[2]乙"}, p.menuNames);
        assertEquals(1, p.layoutType);
        p = new MenuPanel();
        p.parseFlags("<pmg(c:[x]{ok}好)>正文");
        assertNull(p.softKeys[3]);
    }

    @Test
    public void o_flagsOfOtherDialogs() throws Exception {
        DetailPanel d = new DetailPanel();
        d.loadLayout("<attr(c:x)(x:X)(b:B)(g:X)(t:r)(p:7)(tou:5)>|[1]甲");
        assertEquals("X|B|r|7|tou5", d.prefix + "|" + d.pointsLabel + "|" + d.align + "|" + d.points + "|" + d.backgroundImage);
        assertEquals(0, d.group);

        CellGrid g = new CellGrid();
        assertTrue(g.parseLayout("<table(cells:2*3)(sel:9)(align:c)(spl:1*6)(noFocus)(noline)(bg)(c:[a]好|[b]坏)>|[1]x"));
        assertEquals(Integer.valueOf(5), field(g, "selected"));
        assertEquals(Character.valueOf('c'), field(g, "align"));
        assertEquals(3 * MainCanvas.charWidth, ((int[]) field(g, "colWidths"))[1]);
        assertEquals(Boolean.TRUE, field(g, "noFocus"));
        assertEquals(Boolean.FALSE, field(g, "showLines"));
        assertArrayEquals(new String[] {"a", "好", "b", "坏"}, g.buttons);
        assertNull(field(g, "header"));
        assertFalse(new CellGrid().parseLayout("<table(x:t)>|[1]x"));

        SmileyInputForm f = new SmileyInputForm();
        f.parseTemplate("<input3(x:X)(t:T)(@)(num-1)(phone-2)(9-0)>a\u001eb\u001ec");
        assertEquals("X", f.prefix);
        assertTrue(f.faceMode && f.numericOnly);
        assertEquals(TextField.NUMERIC, f.fields[1].getConstraints());
        assertEquals(TextField.PHONENUMBER, f.fields[2].getConstraints());
        assertEquals(9, f.fields[0].getMaxSize());
        assertEquals("T", f.screen.getTitle());
        f.parseTemplate("<input(box)(phone)(num)(12)>b");
        assertTrue(f.screen instanceof TextBox);
        assertEquals(TextField.PHONENUMBER, ((TextBox) f.screen).getConstraints());
        assertEquals(12, ((TextBox) f.screen).getMaxSize());
        MainCanvas.setCurrent(MainCanvas.instance);
    }

    /** Last: with the link open, the server's function menus and dialogs answer the game's commands. */
    @Test
    public void z_functionMenusFromTheServer() throws Exception {
        Game.receive("selectW");
        assertTrue(Game.serverGot("recv: <login>"));
        PixelCipher.lastInput = "3";
        MainCanvas.sendCommand("\u001c3");
        assertTrue(Game.serverGot("recv: \\x1c3"));
        Game.frames(5);
        ListItem m = (ListItem) top();
        assertTrue(m.showTabs);
        Game.action(Game.RIGHT);
        assertTrue(Game.serverGot("recv: \\x1c7"));
        assertEquals("7", PixelCipher.lastInput);
        Game.frames(5);
        tapQuick(20, ((ListItem) top()).scrollY - 10);
        assertTrue(Game.serverGot("recv: \\x1c1"));
        assertEquals("1", PixelCipher.lastInput);
        Game.frames(5);
        Game.key('1');
        assertTrue(Game.serverGot("recv: fn attr"));
        Game.frames(5);
        assertTrue(top() instanceof DetailPanel);
        Game.action(Game.RIGHT);
        Game.key(-6);
        assertTrue(Game.serverGot("recv: attr 1,0,0,0,0,"));
        Game.frames(5);
        assertTrue(top() instanceof MenuPanel);
        Game.key('5');
        m = (ListItem) top();
        assertTrue(m.showTabs);
        assertEquals('a', m.group);
    }
}
