/*
 * Runs the title screen and the character-selection flow: a five-entry main menu, a two-choice
 * creation picker and a character list of up to three slots, with the static screenState (0, 60,
 * 80) choosing between them. Keys and touches enter through handleKey and handlePointer. These
 * move the selection and, on confirm, either queue text on MainCanvas.messageQueue or send it with
 * MainCanvas.sendCommand. Replies come back as strings through takeMessages, and handleCommand
 * uses them to store login settings, build the character list, start creation and pick a server
 * line. render draws whichever screen screenState names, each frame. Line choice reads weighted
 * "|["-separated setting strings and can follow bracketed references into other settings.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ServerMenu implements Renderable {
    /**
     * Screen selector shared by input and drawing: 0 is the main menu, 60 the creation picker and
     * 80 the character list; render and handlePointer also test 110, which nothing in this class
     * sets.
     */
    public static int screenState;
    /**
     * One-based line number; selectLine turns it into the fourth character of MainCanvas.cityId.
     */
    public static int lineNumber;
    public static String serverHost;
    public static boolean connected;
    /**
     * Eight images named cover0 to cover7, loaded once in the constructor; index 0 is the
     * full-screen backdrop and the rest are drawn by drawBackground.
     */
    public Image[] coverImages;
    public String majorVersion;
    /**
     * Raw entry text per slot, parallel to slotSprites; an empty entry marks a slot whose confirm
     * starts creation instead of logging in.
     */
    public String[] itemKeys;
    /**
     * Slots shown on the list screen, never more than 3; it counts the extra blank creation slot
     * when fewer than three characters exist.
     */
    public int itemCount;
    /**
     * Cursor into the slots: 0 or 1 on the creation screen, 0 to itemCount-1 on the list.
     */
    public int selected;
    /**
     * Cycles 0 to 15, one step per fully rendered frame.
     */
    public int animFrame;
    /**
     * Filled front to back by addItem, so index i matches itemKeys[i] only when entries are added
     * in the same order.
     */
    public AnimatedSprite[] slotSprites;
    /**
     * Main-menu cursor, kept in 0 to 4 by wrapping in both directions.
     */
    public static int menuIndex;
    /**
     * When true, confirming on the creation screen sends lookId directly and returns to the main
     * menu instead of sending the other command.
     */
    public boolean created;
    /**
     * Set only when the checked stored setting exists and does not start with character 0x1f; it
     * changes how drawBackground lays out the menu.
     */
    public boolean hasAccount = false;
    public String playerName;
    public Random random = new Random();
    /**
     * Used by touch input: a first tap on an entry only selects it, and a second tap on the same
     * entry confirms it.
     */
    public int lastSelected = 0;
    /**
     * Last character-list reply, kept so the right soft key on the creation screen can rebuild the
     * list; cleared when leaving the list.
     */
    public String rawList;
    /**
     * Sprite name of the chosen creation option, later sent together with the typed name in a
     * "<create>" command.
     */
    public String lookId;
    public static final char[] lineChars = {};
    public static final String[] lineSuffixes = {
        "", "", "", "", ""
    };
    /**
     * Set to 2 by a "selectM" reply and to 1 by a "selectW" reply, each just before connecting.
     */
    public static int loginType = 1;
    /**
     * Counts down from 8 to 0, one step per main-menu frame; drawBackground derives slideX = 125 -
     * 30 * slideTimer, so entries slide in from x = -115 to x = 125.
     */
    public int slideTimer = 8;
    /**
     * Four rows of three random values, filled in the constructor; the first column uses bounds -4
     * and 4 and the other two use -25 and 25.
     */
    public int[][] sparkOffsets = new int[4][3];
    /**
     * Digit string with one character per selectable line; sortLineOrder replaces it with its
     * sorted form.
     */
    public static String lineCode;
    /**
     * Text inside the "(line:...)" tag of the matched setting, split on commas to pick lineCode.
     */
    public static String lineOptions;

    /**
     * Reads the version and last ID, loads tile data and cover images, decides hasAccount,
     * randomises sparkOffsets and starts on the main menu.
     */
    public ServerMenu() {
        if (majorVersion == null) {
            String raw = MainCanvas.readVersion(null);
            // Keeps the text before the first dot, so "3.12" gives majorVersion "3"; a version
            // without a dot makes substring throw.
            int endIdx = raw.indexOf(".");
            majorVersion = raw.substring(0, endIdx);
        }
        MainCanvas.lastId = MainCanvas.loadSetting("lastID");
        PixelCipher.loadTileData();
        if (coverImages == null) {
            coverImages = new Image[8];
            for (int i = 0; i < 8; i++) {
                coverImages[i] = MainCanvas.getImage("cover" + i);
            }
        }
        String savedName;
        // The setting must be present and must not begin with 0x1f for hasAccount to become true.
        if ((savedName = MainCanvas.loadSetting("")) != null && savedName.charAt(0) != 0x1f) {
            hasAccount = true;
        }
        for (int i = 0; i < sparkOffsets.length; i++) {
            sparkOffsets[i][0] = MainCanvas.randomInt(-4, 4);
            sparkOffsets[i][1] = MainCanvas.randomInt(-25, 25);
            sparkOffsets[i][2] = MainCanvas.randomInt(-25, 25);
        }
        slotSprites = new AnimatedSprite[3];
        screenState = 0;
        menuIndex = 0;
    }

    /**
     * Key -1000 is passed through untouched; every other key is consumed, and the method reports
     * that by returning -1000.
     */
    public final int handleKey(int key) {
        if (key == -1000) {
            return key;
        }
        // Main menu: mapped controls 1 and 2 move up, 5 and 6 move down, and control 8 or raw key
        // -6 confirms the entry at menuIndex.
        int control = MainCanvas.mapKey(key);
        if (screenState == 0) {
            if (control != 2 && control != 1) {
                if (control == 5 || control == 6) {
                    menuIndex++;
                    if (menuIndex > 4) {
                        menuIndex = 0;
                    }
                } else if (control == 8 || key == -6) {
                    if (menuIndex == 0) {
                        MainCanvas.cityId = null;
                        showConnectionInfo();
                    } else if (menuIndex == 1) {
                        MainCanvas.cityId = null;
                        String cmd = "<input2(x:\u001b<logon)(t:请输入)(24-0)(24-1)>您的帐号";
                        String user = MainCanvas.loadSetting("");
                        String pass = MainCanvas.loadSetting("");
                        if (user != null && user.charAt(0) != 0x1f) {
                            cmd = cmd + "" + user + "" + pass;
                        } else {
                            cmd = cmd + "";
                        }
                        cmd = cmd + "";
                        MainCanvas.messageQueue.addElement(cmd);
                    } else if (menuIndex == 2) {
                        byte[] inputBuf;
                        // The file's length, cut to its low byte, is the second argument to
                        // decodeBytes, e.g. 300 bytes gives 44; the bytes are then shown as
                        // trimmed UTF-8 text.
                        MainCanvas.decodeBytes(inputBuf = MainCanvas.readFile(""), (byte)(inputBuf.length & 0xFF));
                        try {
                            MainCanvas.showDialog("" + new String(inputBuf, "UTF-8").trim());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (menuIndex == 3) {
                        // Builds the network settings dialog, appending one "|[" option per entry
                        // of options, numbered from 0.
                        String cmd = "" + MainCanvas.connectionType + ")(x:\u001b<setting)>\u001b9请设置网络。尝试以下各种连接方式，无任何额外费用";
                        String[] options = {"", "", "", "", ""};
                        for (int i = 0; i < options.length; i++) {
                            cmd = cmd + "|[" + i + "" + options[i];
                        }
                        MainCanvas.showDialog(cmd);
                    } else if (menuIndex == 4) {
                        new ExitPrompt();
                    }
                }
            } else {
                menuIndex--;
                if (menuIndex < 0) {
                    menuIndex = 4;
                }
            }
        } else if (screenState == 60) {
            if (control != 2 && control != 5) {
                if (key == -7) {
                    if (rawList != null) {
                        loadCharacterList(rawList);
                    }
                } else if (key == -6 || control == 8) {
                    // The chosen option's sprite name becomes lookId and is used later when the
                    // name reply arrives.
                    lookId = slotSprites[selected].name;
                    if (created) {
                        MainCanvas.sendCommand(lookId);
                        screenState = 0;
                        MainCanvas.loadingState = 60;
                    } else {
                        MainCanvas.sendCommand("");
                    }
                }
            } else {
                selected = 1 - selected;
            }
        } else if (screenState == 80) {
            if (control == 2) {
                selected--;
                if (selected < 0) {
                    selected = itemCount - 1;
                }
            } else if (control == 5) {
                selected++;
                if (selected >= itemCount) {
                    selected = 0;
                }
            } else if (key == -7) {
                // Back leaves the list: the stored reply and status text are cleared before
                // returning to the main menu.
                rawList = null;
                MainCanvas.statusText = "";
                MainCanvas.statusCounter = 0;
                screenState = 0;
            } else if (key == -6 || control == 8) {
                // A filled slot is remembered as lastID and a one-entry menu for slot selected+1
                // is queued; a blank slot starts creation.
                if (itemKeys[selected] != null && !itemKeys[selected].equals("")) {
                    MainCanvas.saveSetting("lastID", itemKeys[selected]);
                    screenState = 80;
                    MainCanvas.messageQueue.addElement(
                        "<menu(s)(nonum)(g:a)(c)>|[sel  " + (selected + 1) + "" + (selected + 1) + "");
                } else {
                    startCreation();
                }
            }
        }
        return -1000;
    }

    /**
     * A non-null pos is a tap and is consumed, so null is returned. A null pos polls for a touch
     * that is being held.
     */
    public final int[] handlePointer(int[] pos) {
        if (pos != null) {
            if (screenState == 0) {
                int checkX = 0;
                if (MainCanvas.hitTest(pos, 180, 210, 180, 310)) {
                    // Turns the tap's y offset from 210 into 20-pixel rows, e.g. y = 255 gives row
                    // 2, then clamps the row to 4.
                    menuIndex = (pos[1] - 210) / 20;
                    if (menuIndex > 4) {
                        menuIndex = 4;
                    }
                    if (lastSelected != menuIndex) {
                        lastSelected = menuIndex;
                    } else {
                        handleKey(-6);
                    }
                }
                // The main menu returns here, so its taps never reach the soft-key checks below.
                return null;
            } else if (screenState != 60 && screenState != 110) {
                if (screenState == 80) {
                    for (int i = 0; i < itemCount; i++) {
                        // Slot hit boxes are 40 by 100 and centred on
                        // screenWidth/(itemCount+1)*(i+1), the same x that render uses for slot i.
                        if (MainCanvas.hitTest(pos, MainCanvas.screenWidth / (itemCount + 1) * (i + 1) - 20, 
                            MainCanvas.screenHeight / 2 - MainCanvas.screenHeight * 3 / 10, 40, 100)) {
                            menuIndex = selected = i;
                            if (lastSelected == i) {
                                handleKey(-6);
                            } else {
                                lastSelected = menuIndex;
                            }
                        }
                    }
                }
            } else {
                // The creation screen and state 110 use two slots placed at the thirds of the
                // screen width.
                for (int i = 0; i < 2; i++) {
                    if (MainCanvas.hitTest(pos, MainCanvas.screenWidth / 3 * (i + 1) - 20, 
                        MainCanvas.screenHeight / 2 - MainCanvas.screenHeight * 3 / 10, 40, 100)) {
                        menuIndex = selected = i;
                        if (lastSelected == i) {
                            handleKey(-6);
                        } else {
                            lastSelected = menuIndex;
                        }
                    }
                }
            }
            // Soft-key taps are turned into the keys -6 and -7, so they share handleKey's logic.
            if (MainCanvas.isLeftSoftKeyTouched(pos)) {
                handleKey(-6);
            } else if (MainCanvas.isRightSoftKeyTouched(pos)) {
                handleKey(-7);
            }
            return null;
        } else {
            // A held touch confirms the main-menu entry only after more than 7 hold ticks and only
            // while no panels are open; the touch state is then cleared so it fires once.
            if (MainCanvas.pendingTouch != null) {
                if (screenState == 0) {
                    int checkX = 0;
                    if (MainCanvas.hitTest(MainCanvas.pendingTouch, 3, 180, 82, 315) 
                        && MainCanvas.holdTicks > 7 
                        && MainCanvas.panels.size() == 0) {
                        handleKey(-6);
                        MainCanvas.pendingTouch = null;
                        MainCanvas.holdTicks = 0;
                    }
                }
                return null;
            }
        }
        return pos;
    }

    /**
     * Walks the vector with an index. A consumed string is removed and the index is not advanced,
     * so the next element shifts into place; array elements are skipped.
     */
    public final byte takeMessages(Vector msgList) {
        int idx = 0;
        Object itemObj = null;
        while (idx < msgList.size()) {
            Object currentItem = msgList.elementAt(idx);
            byte result;
            if (!currentItem.getClass().isArray()) {
                result = handleCommand((String) currentItem);
            } else {
                result = 0;
            }
            if (result != 0) {
                if (msgList.size() > idx) {
                    msgList.removeElementAt(idx);
                }
                // A negative result stops the scan and is returned at once.
                if (result < 0) {
                    return result;
                }
            } else {
                idx++;
            }
        }
        return 0;
    }

    /**
     * Returns 1 when the command is consumed and removed, and 0 to leave it in the queue.
     */
    private byte handleCommand(String cmd) {
        if (cmd.startsWith("back")) {
            menuIndex = 0;
            screenState = 0;
            return 1;
        } else if (cmd.startsWith("setted")) {
            connected = false;
            String user = MainCanvas.loadSetting("");
            String pass = MainCanvas.loadSetting("");
            if (user == null || pass == null) {
                MainCanvas.active = false;
                MainCanvas.panels.removeAllElements();
                MapTransitionScreen.transitioning = false;
                MainCanvas.showDialog("");
                MenuPanel panel;
                (panel = (MenuPanel) MainCanvas.panels.firstElement()).softKeys = null;
                TextUtil.display(0, null);
                MainCanvas.loadingState = 60;
            } else {
                try {
                    MainCanvas.cityId = MainCanvas.loadSetting("cityID");
                    serverHost = MainCanvas.loadSetting("server");
                    // A missing or non-numeric "line" setting throws; the catch queues a fallback
                    // message instead.
                    lineNumber = Integer.parseInt(MainCanvas.loadSetting("line"));
                    MainCanvas.messageQueue.addElement(
                        "<menu>选择服务器|[\u001bsendData2]上次登录的" + serverHost + lineNumber + "");
                } catch (Exception ex) {
                    MainCanvas.messageQueue.addElement("");
                }
            }
            return 1;
        } else if (cmd.startsWith("<logon")) {
            int sepIdx;
            if ((sepIdx = cmd.indexOf(30)) == -1) {
                screenState = 0;
                return 1;
            }
            String user = cmd.substring(6, sepIdx);
            String pass = cmd.substring(sepIdx + 1);
            // Both values are saved before the emptiness check, so an empty entry still overwrites
            // what was stored.
            MainCanvas.saveSetting("", user);
            MainCanvas.saveSetting("", pass);
            if (user.length() == 0 || pass.length() == 0) {
                screenState = 0;
                return 1;
            }
            // Marks a fresh login, which makes the later "<r>finish_getua" reply take the
            // connected branch.
            connected = true;
            MainCanvas.messageQueue.addElement("<getua>0");
            MainCanvas.loadingState = 60;
            return 1;
        } else if (cmd.startsWith("<r>charset")) {
            loadCharacterList(cmd);
            MainCanvas.loadingState = -1;
            return 1;
        } else if (cmd.startsWith("<r>finish_getua")) {
            if (MainCanvas.cityId != null) {
                chooseLine(MainCanvas.loadSetting("borough"), MainCanvas.cityId);
            } else {
                if (connected) {
                    String borough = MainCanvas.loadSetting("borough");
                    MainCanvas.messageQueue.addElement(borough);
                } else {
                    chooseLine(MainCanvas.loadSetting("borough"), null);
                    MainCanvas.sendCommand("\u001bselectLine" + lineNumber);
                }
            }
            return 1;
        } else if (cmd.startsWith("<r>create")) {
            startCreation();
            MainCanvas.loadingState = -1;
            if (cmd.indexOf("") > 0) {
                created = true;
            }
            return 1;
        } else if (cmd.startsWith("<name")) {
            // Text after the five-character prefix is the player name; a bare "<name" reopens the
            // creation picker.
            if (cmd.length() > 5) {
                playerName = cmd.substring(5);
                MainCanvas.sendCommand("<create>" + lookId + ":" + playerName);
                screenState = 60;
                MainCanvas.loadingState = 60;
            } else {
                startCreation();
            }
            return 1;
        } else if (cmd.startsWith("<r>cnt")) {
            MainCanvas.loadingState = -1;
            return 1;
        } else if (cmd.startsWith("selectM")) {
            loginType = 2;
            MainCanvas.connect();
            return 1;
        } else if (cmd.startsWith("selectW")) {
            loginType = 1;
            MainCanvas.connect();
            return 1;
        } else if (cmd.startsWith("sendData1")) {
            MainCanvas.connect();
            return 1;
        } else if (cmd.startsWith("sendData2")) {
            MainCanvas.connect();
            return 1;
        } else if (cmd.startsWith("selectLine")) {
            lineNumber = Integer.parseInt(cmd.substring(10));
            char lineSuffix;
            if (lineNumber >= 10) {
                lineSuffix = (char) (97 + lineNumber - 10);
            } else {
                lineSuffix = (char) (48 + lineNumber);
            }
            char[] chars = MainCanvas.cityId.toCharArray();
            // Overwrites index 3 of cityId, so cityId must be at least four characters long.
            chars[3] = lineSuffix;
            MainCanvas.cityId = new String(chars);
            String savedName = MainCanvas.loadSetting("");
            String pass = MainCanvas.loadSetting("");
            // Without a fresh login and with a stored value missing, a prompt is queued; otherwise
            // the client connects straight away.
            if (!connected && (savedName == null || pass == null)) {
                MainCanvas.messageQueue.addElement("" + serverHost + lineNumber + "");
            } else {
                MainCanvas.connect();
            }
            return 1;
        } else {
            // An "updateLine" reply updates the display but returns 0, so it stays in the queue
            // for other handlers.
            if (cmd.startsWith("updateLine")) {
                TextUtil.display(0, null);
                MainCanvas.loadingState = 1;
            }
            return 0;
        }
    }

    private void showConnectionInfo() {
        StringBuffer buf = new StringBuffer("");
        if (hasAccount) {
            buf.append("您当前的用户名是：\u001b3");
            buf.append(MainCanvas.loadSetting(""));
            buf.append("");
            buf.append(MainCanvas.loadSetting(""));
            buf.append("");
        }
        MainCanvas.saveSetting("", MainCanvas.loadSetting(""));
        MainCanvas.saveSetting("", MainCanvas.loadSetting(""));
        buf.append("您当前的连接方式是：\u001b3");
        String[] options = {"", "", "", ""};
        // A connectionType outside 0 to 3 is reset to 2 before it indexes options, so the lookup
        // stays in range.
        if (MainCanvas.connectionType < 0 || MainCanvas.connectionType > 3) {
            MainCanvas.connectionType = 2;
        }
        buf.append(options[MainCanvas.connectionType]);
        buf.append("\u001b0，如果此连接无法进入游戏，请在网络设置中尝试更换其他连接方式。");
        MainCanvas.messageQueue.addElement(buf.toString());
    }

    /**
     * Puts the loaded sprite into the first empty slot; if all three are filled, the sprite is
     * dropped.
     */
    private void addItem(String key) {
        AnimatedSprite slot = MainCanvas.loadSprite(key);
        for (int i = 0; i < slotSprites.length; i++) {
            if (slotSprites[i] == null) {
                slotSprites[i] = slot;
                return;
            }
        }
    }

    /**
     * Resets both arrays, offers sprites "54" and "53" as the two creation choices, and switches
     * to the creation screen.
     */
    private void startCreation() {
        slotSprites = new AnimatedSprite[3];
        itemKeys = new String[3];
        addItem("54");
        addItem("53");
        itemKeys[0] = "";
        itemKeys[1] = "";
        selected = 0;
        screenState = 60;
    }

    /**
     * Each token after offset 11, separated by "|[", is one character; its sprite ID is the text
     * from index 3 up to the first ':', e.g. "abc12:Name" gives "12".
     */
    private void loadCharacterList(String data) {
        rawList = data;
        itemKeys = new String[3];
        slotSprites = new AnimatedSprite[3];
        int idx = 0;
        MainCanvas.instance.startTokens(data, 11, "|[");
        String entry;
        while ((entry = MainCanvas.instance.nextToken()) != null) {
            itemKeys[idx] = entry;
            String slotId = entry.substring(3, entry.indexOf(":"));
            addItem(slotId);
            idx++;
        }
        // With fewer than three characters, a blank slot using sprite "22" is appended, e.g. one
        // character gives itemCount 2; confirming the blank slot starts creation.
        if (idx >= 3) {
            itemCount = 3;
        } else {
            itemCount = idx + 1;
            itemKeys[idx] = "";
            addItem("22");
        }
        selected = 0;
        screenState = 80;
    }

    public final void render(Graphics g) {
        // While panels are open, only the header is drawn, except on the list screen, which keeps
        // drawing under them.
        if (MainCanvas.panels.size() > 0 && screenState != 80) {
            drawHeader(g);
        } else {
            if (animFrame < 15) {
                animFrame++;
            } else {
                animFrame = 0;
            }
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if (screenState == 0) {
                drawBackground(g);
                MainCanvas.drawLabel(g, MainCanvas.screenWidth - 3, 2, 
                    "" + majorVersion, 24);
            } else {
                drawHeader(g);
                if (screenState != 60 && screenState != 110) {
                    if (screenState == 80) {
                        // posY works out to about a fifth of the height, e.g. screenHeight 320
                        // gives 160 - 96 = 64; the slot box below it is three fifths of the height
                        // tall.
                        int posY = MainCanvas.screenHeight / 2 - MainCanvas.screenHeight * 3 / 10;
                        MainCanvas.instance.drawBox(g, 3, posY - 30, MainCanvas.screenWidth - 6, 28);
                        MainCanvas.drawText(g, MainCanvas.screenWidth / 2, posY - 22, 
                            "", 16777215, 17);
                        MainCanvas.instance.drawArrow(g, MainCanvas.screenWidth / 2 - MainCanvas.charWidth / 2 * 3 - 16, posY - 22, 0);
                        MainCanvas.instance.drawArrow(g, MainCanvas.screenWidth / 2 + MainCanvas.charWidth / 2 * 3, posY - 22, 0);
                        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                        g.setColor(0);
                        g.fillRect(3, posY, MainCanvas.screenWidth - 6, MainCanvas.screenHeight * 3 / 5);
                        MainCanvas.instance.drawBox(g, 3, posY, MainCanvas.screenWidth - 6, MainCanvas.screenHeight * 3 / 5);
                        // Slot x is screenWidth/(itemCount+1)*(wi+1), e.g. width 240 with three
                        // slots gives 60, 120 and 180.
                        for (int wi = 0; wi < itemCount; wi++) {
                            String entryKey;
                            if ((entryKey = itemKeys[wi]) != null) {
                                // The text after ':' is the name shown under the selected slot and
                                // also picks which sprite frame set is drawn.
                                String suffix = entryKey.substring(entryKey.indexOf(":") + 1);
                                if (wi == selected) {
                                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                                    g.drawImage(MainCanvas.getImage("charback"), 
                                        MainCanvas.screenWidth / (itemCount + 1) * (wi + 1), posY + 1, 17);
                                    if (suffix.equals("")) {
                                        slotSprites[wi].drawFrame(g, 
                                            MainCanvas.screenWidth / (itemCount + 1) * (wi + 1) - 8, posY + 85, 0, MainCanvas.frameTick / 2);
                                    } else {
                                        slotSprites[wi].drawFrame(g, 
                                            MainCanvas.screenWidth / (itemCount + 1) * (wi + 1) - 8, posY + 85, 1, MainCanvas.frameTick / 2);
                                    }
                                    MainCanvas.drawText(g, 
                                        MainCanvas.screenWidth / (itemCount + 1) * (wi + 1), posY + 95, suffix, 16777215, 17);
                                } else if (suffix.equals("")) {
                                    slotSprites[wi].drawFrame(g, 
                                        MainCanvas.screenWidth / (itemCount + 1) * (wi + 1) - 8, posY + 80, 0, MainCanvas.frameTick / 2);
                                } else {
                                    // Unselected slots draw the cached sprite whose ID is the
                                    // slot's ID plus 7, e.g. "12" draws "19"; this needs a numeric
                                    // sprite name.
                                    SpriteCache.loadEntry((Integer.parseInt(slotSprites[wi].name) + 7) + "").drawFrame(g, 
                                        MainCanvas.screenWidth / (itemCount + 1) * (wi + 1) - 8, posY + 80, 0, MainCanvas.frameTick / 2);
                                }
                            }
                        }
                        MainCanvas.softKeyLeft = 34;
                        MainCanvas.softKeyRight = 35;
                        MainCanvas.instance.drawSoftKeys(g, "", "", false);
                    }
                } else {
                    // The creation screen reuses the list layout with exactly two slots placed at
                    // the thirds of the screen width.
                    int posY = MainCanvas.screenHeight / 2 - MainCanvas.screenHeight * 3 / 10;
                    MainCanvas.instance.drawBox(g, 3, posY - 30, MainCanvas.screenWidth - 6, 28);
                    MainCanvas.drawText(g, MainCanvas.screenWidth / 2, posY - 22, 
                        "", 16777215, 17);
                    MainCanvas.instance.drawArrow(g, MainCanvas.screenWidth / 2 - MainCanvas.charWidth / 2 * 3 - 16, posY - 22, 0);
                    MainCanvas.instance.drawArrow(g, MainCanvas.screenWidth / 2 + MainCanvas.charWidth / 2 * 3, posY - 22, 0);
                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    g.setColor(0);
                    g.fillRect(3, posY, MainCanvas.screenWidth - 6, MainCanvas.screenHeight * 3 / 5);
                    MainCanvas.instance.drawBox(g, 3, posY, MainCanvas.screenWidth - 6, MainCanvas.screenHeight * 3 / 5);
                    for (int i = 0; i < 2; i++) {
                        if (i == selected) {
                            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                            g.drawImage(MainCanvas.getImage("charback"), 
                                MainCanvas.screenWidth / 3 * (i + 1), posY + 1, 17);
                            slotSprites[i].drawFrame(g, 
                                MainCanvas.screenWidth / 3 * (i + 1) - 8, posY + 85, 1, MainCanvas.frameTick / 2);
                            MainCanvas.drawText(g, 
                                MainCanvas.screenWidth / 3 * (i + 1), posY + 95, itemKeys[i], 16777215, 17);
                        } else {
                            SpriteCache.loadEntry((Integer.parseInt(slotSprites[i].name) + 7) + "").drawFrame(g, 
                                MainCanvas.screenWidth / 3 * (i + 1) - 8, posY + 85, 0, MainCanvas.frameTick / 2);
                        }
                    }
                    MainCanvas.softKeyLeft = 34;
                    MainCanvas.softKeyRight = 35;
                    // The right soft key is labelled only when rawList exists, matching handleKey,
                    // which goes back on -7 only in that case.
                    if (rawList == null) {
                        MainCanvas.instance.drawSoftKeys(g, "", null, false);
                    } else {
                        MainCanvas.instance.drawSoftKeys(g, "", "", false);
                    }
                }
            }
        }
    }

    private void drawBackground(Graphics g) {
        // slideTimer only decreases, so the slide-in plays once per ServerMenu instance.
        if (slideTimer > 0) {
            slideTimer--;
        }
        int slideX = 125 - 30 * slideTimer;
        g.drawImage(coverImages[0], 0, 0, 20);
        if (slideTimer == 0) {
            // The cursor images are drawn only after the slide finishes, in 17-pixel rows starting
            // at y = 122.
            g.drawImage(coverImages[2], 119, 122 + menuIndex * 17, 20);
            g.drawImage(coverImages[1], 99, 122 + menuIndex * 17, 20);
        }
        if (hasAccount) {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.drawImage(coverImages[4], slideX, 124, 20);
            // The clip limits coverImages[5] to the 17-pixel row of the selected entry, so it
            // highlights only that row.
            g.setClip(0, 123 + menuIndex * 17, MainCanvas.screenWidth, 17);
            g.drawImage(coverImages[5], slideX, 124, 20);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        } else {
            // Without an account, the clip starts at y = 141, so the first 17-pixel row of
            // coverImages[4] is hidden and coverImages[7] or [6] fills that row instead.
            g.setClip(0, 141, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.drawImage(coverImages[4], slideX, 124, 20);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            if (menuIndex == 0) {
                g.drawImage(coverImages[7], slideX, 123, 20);
            } else {
                g.drawImage(coverImages[6], slideX, 123, 20);
                g.setClip(0, 123 + menuIndex * 17, MainCanvas.screenWidth, 17);
                g.drawImage(coverImages[5], slideX, 124, 20);
            }
        }
    }

    private void drawHeader(Graphics g) {
        g.drawImage(coverImages[0], 0, 0, 20);
        MainCanvas.drawLabel(g, MainCanvas.screenWidth - 3, 2, 
            "" + majorVersion, 24);
        MainCanvas.instance.drawTitle(g, "", 0, 0, 
            MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    // Picks an index at random, each digit of the string being that index's weight.
    private int pickWeightedIndex(String weights) {
        int pick = 0;
        if (weights != null) {
            int total = 0;
            for (int i = 0; i < weights.length(); i++) {
                total += weights.charAt(i) - 48;
            }
            // An all-zero weight string is given a total of 1 so the modulo cannot divide by zero;
            // the roll is then 0 and index 0 is returned.
            if (total == 0) {
                total = 1;
            }
            // Index i wins when the running sum first exceeds the roll, e.g. "132" has total 6, so
            // roll 0 gives 0, rolls 1 to 3 give 1, and rolls 4 to 5 give 2.
            int roll = Math.abs(random.nextInt() % total);
            int sum = 0;
            for (int i = 0; i < weights.length(); i++) {
                sum += weights.charAt(i) - 48;
                if (sum > roll) {
                    return i;
                }
            }
        }
        return pick;
    }

    /**
     * Splits the text after the first '>' on "|["; if the first part has ']' after index 0, parts
     * map to indices directly, otherwise the first part is a header and is skipped. A count other
     * than expectedCount returns null.
     */
    private static String pickSegment(String data, int index, int expectedCount) {
        String[] parts = MainCanvas.split(data.substring(data.indexOf(">") + 1), "|[");
        if (parts[0].indexOf(']') > 0) {
            if (expectedCount != parts.length) {
                return null;
            }
            return parts[index];
        }
        if (expectedCount != parts.length - 1) {
            return null;
        }
        return parts[index + 1];
    }

    /**
     * Returns the text between tag and the next ')', e.g. "(line:12,3)" with tag "(line:" gives
     * "12,3"; it returns null when the tag is missing or its value is empty.
     */
    private static String extractTag(String content, String tag) {
        int tagIdx = content.indexOf(tag);
        int closeIdx = content.indexOf(")", tagIdx);
        if (tagIdx < 0 || closeIdx <= tagIdx + tag.length()) {
            return null;
        }
        return content.substring(tagIdx + tag.length(), closeIdx);
    }

    /**
     * Picks a weighted segment; when the segment qualifies, the text from its second character up
     * to ']' names another setting, which is resolved recursively.
     */
    private String resolveLine(String data) {
        String weights = extractTag(data, "");
        int choice = pickWeightedIndex(weights);
        String segment = pickSegment(data, choice, weights.length());
        Object extra = null;
        if (segment.startsWith("")) {
            String nested = segment.substring(1, segment.indexOf(']'));
            return resolveLine(MainCanvas.loadSetting(nested));
        }
        return data;
    }

    /**
     * Collects the text between each opening marker and the ']' that follows it, stopping at the
     * first marker with no closing bracket.
     */
    private static String[] splitBrackets(String content) {
        int unused1 = 0;
        int unused2 = 0;
        Vector tokens = new Vector();
        int searchStart = 0;
        int openIdx;
        while ((openIdx = content.indexOf("", searchStart)) >= 0) {
            int closeIdx;
            if ((closeIdx = content.indexOf("]", openIdx)) < 0) {
                break;
            }
            tokens.addElement(content.substring(openIdx + 1, closeIdx));
            searchStart = closeIdx + 1;
        }
        String[] result = new String[tokens.size()];
        tokens.copyInto(result);
        return result;
    }

    /**
     * Succeeds when the first three characters of target appear after index 0; otherwise it
     * searches each bracketed reference depth-first and returns null if none matches.
     */
    private String findLine(String content, String target) {
        int matchIdx;
        if ((matchIdx = content.indexOf(target.substring(0, 3))) > 0) {
            return content;
        }
        String[] tokens = splitBrackets(content);
        for (int i = 0; i < tokens.length; i++) {
            String raw = MainCanvas.loadSetting(tokens[i]);
            String found;
            if ((found = findLine(raw, target)) != null) {
                return found;
            }
        }
        return null;
    }

    private void chooseLine(String borough, String targetLine) {
        int choice;
        // With no target, a weighted segment is picked, cityId is set to the text between index 1
        // and ']' and serverHost to the text after it, e.g. "xabc]srv" gives "abc" and "srv".
        if (targetLine == null) {
            String resolved = resolveLine(borough);
            String weights = extractTag(resolved, "");
            choice = pickWeightedIndex(weights);
            String segment = pickSegment(resolved, choice, weights.length());
            int bracketIdx = segment.indexOf(']');
            serverHost = segment.substring(bracketIdx + 1);
            MainCanvas.cityId = segment.substring(1, bracketIdx);
            String lineStr = extractTag(resolved, "(line:");
            String[] parts = MainCanvas.split(lineStr, ",");
            int count = parts[choice].length();
            lineNumber = Math.abs(random.nextInt() % count) + 1;
        } else {
            // With a target, choice is the part whose text from index 1 starts with the target's
            // first three characters, defaulting to 1, and it picks the entry of lineOptions whose
            // digits become lineCode.
            String found = findLine(borough, targetLine);
            int lineIdx = found.indexOf("(line:");
            lineOptions = found.substring(lineIdx + 6, found.indexOf(")", lineIdx));
            String[] parts = MainCanvas.split(found, "|[");
            String prefix = targetLine.substring(0, 3);
            choice = 1;
            for (int i = 0; i < parts.length; i++) {
                String slot = parts[i].substring(1);
                if (slot.startsWith(prefix)) {
                    choice = i;
                    break;
                }
            }
            if (!parts[0].startsWith("|[")) {
                choice--;
            }
            String[] optParts = MainCanvas.split(lineOptions, ",");
            lineCode = optParts[choice];
            queueLineSelection(lineCode);
        }
    }

    /**
     * An empty or null code connects directly; otherwise a menu is queued with one selectLine
     * entry per digit of the code.
     */
    public static void queueLineSelection(String code) {
        if (code == null || code.length() == 0) {
            MainCanvas.connect();
        } else {
            StringBuffer buf = new StringBuffer("" + serverHost);
            // sortLineOrder runs before the loop and sorts lineCode in place, so
            // lineCode.charAt(i) and order[i] refer to the same line inside the loop.
            int[] order = sortLineOrder();
            for (int i = 0; i < code.length(); i++) {
                buf.append("|[\u001bselectLine" + order[i] + "" + 
                    lineChars[lineCode.charAt(i) - 48] + order[i] + "" + lineSuffixes[lineCode.charAt(i) - 48] + ")");
            }
            buf.append("");
            MainCanvas.messageQueue.addElement(buf.toString());
        }
    }

    // Sorts the characters of lineCode ascending and returns their original 1-based positions.
    private static int[] sortLineOrder() {
        char[] chars = lineCode.toCharArray();
        int[] indices = new int[lineCode.length()];
        for (int i = 0; i < indices.length; i++) {
            indices[i] = i + 1;
        }
        for (int i = 0; i < chars.length; i++) {
            int limit = i;
            char minChar = chars[i];
            // minIdx is only read after limit has moved, and by then it already holds
            // indices[limit].
            int minIdx = 1;
            for (int j = i + 1; j < chars.length; j++) {
                if (chars[j] < minChar) {
                    limit = j;
                    minIdx = indices[j];
                    minChar = chars[j];
                }
            }
            // This is a selection sort: each pass swaps the smallest remaining character and its
            // position into i. For example, "312" becomes "123" with positions [2, 3, 1].
            if (limit != i) {
                char tmpChar = chars[i];
                chars[i] = chars[limit];
                chars[limit] = tmpChar;
                int tmpIdx = indices[i];
                indices[i] = minIdx;
                indices[limit] = tmpIdx;
            }
        }
        // The sorted string replaces the shared lineCode, so any later read sees the sorted order.
        lineCode = new String(chars);
        return indices;
    }
}
