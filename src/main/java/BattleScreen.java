/*
 * Runs one turn-based battle scene: it reads server lines into combatants, animation records and
 * menu state, draws them each frame, and turns key and touch input into battle commands. Incoming
 * lines pass through takeMessages to parseCommand, which fills persons, queues RecordParser
 * records in actions and opens or closes the action menu. Each render call first runs the queued
 * records, which move persons, change hp and spawn FloatingLabel effects, and then draws bars,
 * bubbles, the menu and the countdown over them. handleKey and handlePointer share the menuIndex,
 * mode, selectedIndex and actionPrefix fields with parseCommand, and confirmed choices go out
 * through MainCanvas.sendCommand. Persons must arrive through "<r>person" lines before any record
 * or command that looks them up by id.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScreen implements Renderable {

    /**
     * SpriteCache entries in the order their "<r>person" lines arrived. selectedIndex is a
     * position in this list, while records and commands find entries by npcId through findPerson.
     */
    public Vector persons; // 参战者列表
    /**
     * RecordParser records queued by "<r>act" lines. runActions plays every record on each frame
     * until that record reports it is done.
     */
    public Vector actions; // 动作队列
    /**
     * Target kind that findTarget and matchesTarget test against, with -1 meaning no target
     * selection. Kinds 0, 1, 5 and 6 match persons, and kind 7 is sent straight to the first
     * person by the "<r>select" branch.
     */
    public byte mode; // 目标选择模式，-1 表示未选择
    /**
     * Set while the player is expected to act. render also uses it to make every hp bar animate
     * and show, not only the bars of selected persons.
     */
    public boolean active;
    /**
     * Index into persons of the current target. It is a byte, so it can only address the first 127
     * entries.
     */
    public byte selectedIndex; // 当前选择的目标索引
    /**
     * Command text that the chosen person's npcId is appended to when a target is confirmed, for
     * example "attack " followed by the id.
     */
    public String actionPrefix;
    /**
     * Frame countdown that opens the menu. Kind '9' records arm it at 6, render counts it down and
     * sets it to -1 after opening, and the value 0 leaves it idle.
     */
    public byte delayTimer;
    /**
     * npcId of the player's own person, taken from the "<r>combat" line that created this screen.
     * It selects target kind 5 and the two-row own-side bars.
     */
    public int combatId;
    public Image background; // 背景图片
    public int viewWidth;
    /**
     * FloatingLabel effects drawn every frame. Each one is removed once its drawAndAdvance returns
     * true.
     */
    public Vector effects;
    /**
     * Menu id of the player's skill list from "<r>skill". null makes the skill entry show a dialog
     * instead of a menu.
     */
    public String skillName;
    /**
     * Menu id of the pet's skill list from "<r>pets". null makes the pet skill entry show a dialog
     * instead.
     */
    public String petSkill;
    /**
     * npcId of the player's pet from "<r>ownpet". togglePetMenu only enters pet mode when this is
     * above 0.
     */
    public int ownPetId;
    //菜单切换时的变量
    public byte menuIndex = -1;
    /**
     * One row per menuIndex 0 to 4. Column 0 is the player's label, and pet mode takes each row's
     * last column, so rows with a single label show the same text in both modes.
     */
    public String[][] menuLabels = {
        {"普通攻击", "宠物攻击"},
        {"使用技能", "宠物技能"},
        {"使用物品"},
        {"进入自动战斗"},
        {"逃跑"}
    };
    /**
     * Once "<r>endfight" sets this, kind '9' records stop reopening the action menu.
     */
    public boolean fightEnded;
    /**
     * Seconds-like counter shown under the scene. render lowers it every 10th frame, and -1 hides
     * it.
     */
    public int countdown = 25; // 战斗选项倒计时
    public int viewHeight;
    // 进入下一场战斗时沿用的值
    public int retainedValue;
    public int retainedExtra;
    /**
     * True while the menu chooses the pet's action rather than the player's. togglePetMenu flips
     * it after each confirmed command.
     */
    public boolean petMode;
    /**
     * Menu id of the usable item list from "<r>item". null makes the item entry show a dialog.
     */
    public String itemName;
    /**
     * Starts true, so the first "<r>quake" line of each screen is ignored and only later ones
     * shake the view.
     */
    public boolean skipQuake = true;
    public Image autoImage;
    /**
     * Grid offsets and cell sizes shared by every instance because they are static. Each
     * constructor overwrites them, and getPosition reads them.
     */
    public static int marginX;
    public static int marginY;
    public static int cellWidth;
    public static int cellHeight;
    /**
     * Shared across screens. Kind '9' records send only the elements at even indices, joined by
     * commas.
     */
    public static Vector messages = new Vector(40);
    public static boolean loaded = false;

    /**
     * Splits the screen into a 22 by 26 grid and centres it. For example, 240 by 320 gives cells
     * of 10 by 12 with margins of (240-220)>>1 = 10 and (320-312)>>1 = 4.
     */
    public BattleScreen() {
        MainCanvas.hudOffsetX = 0;
        MainCanvas.hudOffsetY = 0;
        viewWidth = MainCanvas.screenWidth;
        viewHeight = MainCanvas.screenHeight;
        cellWidth = viewWidth / 22;
        cellHeight = viewHeight / 26;
        marginX = viewWidth - cellWidth * 22 >> 1; // 居中偏移
        marginY = viewHeight - cellHeight * 26 >> 1;
        MainCanvas.shakeY = -1;
        MainCanvas.shakeX = -1;
        MainCanvas.shakeOffsetX = 0;
        MainCanvas.shakeOffsetY = 0;
        // Matching entries are replaced by "" rather than removed, so the loop index and the queue
        // length stay valid during the scan.
        for (int i = 0; i < MainCanvas.messageQueue.size(); ++i) {
            String line;
            if ((line = (String) MainCanvas.messageQueue.elementAt(i)).startsWith("<pmg")) {
                MainCanvas.messageQueue.setElementAt("", i);
            }
        }
        this.persons = new Vector();
        this.actions = new Vector();
        this.effects = new Vector();
        this.mode = -1; // -1 表示未进行目标选择
        this.autoImage = MainCanvas.getImage("auto");
        // Clears open panels and unlocks input so that nothing from the previous screen keeps the
        // battle input blocked.
        MainCanvas.panels.removeAllElements();
        MainCanvas.active = false;
        MainCanvas.inputLocked = false;
        MainCanvas.loadingState = -1;
    }

    /**
     * Every path returns -1000. Digits come from the key code minus 48, and named actions come
     * from MainCanvas.mapKey.
     */
    public final int handleKey(int key) {
        if (key == -1000) {
            return -1000;
        } else if (key == 42) { //*
            // The mode command is only sent when no panel is open, so a '*' press over a panel
            // does nothing.
            if (MainCanvas.panels.size() == 0) {
                MainCanvas.sendCommand("\u001cfModeSet");
            }
            return -1000;
        } else {
            int digit = key - 48;
            int action = MainCanvas.mapKey(key);
            boolean wasAuto = MainCanvas.autoFight;
            // These digits are sent as commands at once, whatever the menu or target state.
            if (digit == 1 || digit == 3 || digit == 7) { //1或3或7
                MainCanvas.sendCommand("\u001cf" + String.valueOf(digit));
                return -1000;
            } else {
                // The local flag is flipped right away for the dialog text. A later "<r>auto" line
                // sets it explicitly, and turning auto off also closes the menu.
                if (digit == 9) { // 9 自动战斗
                    MainCanvas.sendCommand("f9");
                    MainCanvas.autoFight = !MainCanvas.autoFight;
                    MainCanvas.showDialog("<msg>正在" + (MainCanvas.autoFight ? "打开" : "关闭") + "自动战斗，请等待");
                    if (!MainCanvas.autoFight) {
                        this.menuIndex = -1; // 取消选中
                        this.active = false;
                    }
                } else if (this.menuIndex >= 0 && !wasAuto) { // 菜单已打开且未自动战斗
                    // Moving left from entry 0 wraps to 4, and moving right from entry 4 wraps to
                    // 0, covering the five menu rows.
                    if (action == 2) {
                        --this.menuIndex;
                        if (this.menuIndex < 0) {
                            this.menuIndex = 4;
                        }
                    } else if (action == 5) {
                        ++this.menuIndex;
                        if (this.menuIndex > 4) {
                            this.menuIndex = 0;
                        }
                    } else if (action == 8 || key == -6) { // 确定
                        // In pet mode, every choice closes the menu by setting menuIndex to -1 at
                        // the end. Escape and auto then also leave pet mode through togglePetMenu.
                        if (this.petMode) { //宠物
                            if (this.menuIndex == 0) { //普通攻击
                                this.mode = 1; //敌方
                                this.active = true;
                                this.selectedIndex = 0;
                                this.actionPrefix = "peta ";
                                this.findTarget(this.mode, true);
                            } else if (this.menuIndex == 2) { //使用物品
                                if (this.itemName == null) {
                                    MainCanvas.showDialog("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                                } else {
                                    // A non-null result from MainCanvas.lookupId is opened instead
                                    // of the raw name. Otherwise the name itself is passed to
                                    // createMenu.
                                    if (MainCanvas.lookupId(this.itemName) != null) {
                                        MainCanvas.createMenu(MainCanvas.lookupId(this.itemName), true);
                                    } else {
                                        MainCanvas.createMenu(this.itemName, true);
                                    }
                                }
                            } else if (this.menuIndex == 1) { //宠物技能
                                if (this.petSkill == null) {
                                    MainCanvas.showDialog("<pmg(g:z)>你的宠物还没有学会任何技能。");
                                } else {
                                    if (MainCanvas.lookupId(this.petSkill) != null) {
                                        MainCanvas.createMenu(MainCanvas.lookupId(this.petSkill), true);
                                    } else {
                                        MainCanvas.createMenu(this.petSkill, true);
                                    }
                                }
                            } else if (this.menuIndex == 4) { //逃跑
                                MainCanvas.sendCommand("pete");
                                this.togglePetMenu();
                            } else if (this.menuIndex == 3) {
                                MainCanvas.sendCommand("~f9");
                                this.togglePetMenu();
                            }
                            this.menuIndex = -1; //取消选中
                        } else {
                            if (this.menuIndex == 0) { //普通攻击
                                this.mode = 1; //敌方
                                this.active = true;
                                this.selectedIndex = 0;
                                this.actionPrefix = "attack ";
                                this.findTarget(this.mode, true);
                                this.menuIndex = -1;
                            } else if (this.menuIndex == 2) { //使用物品
                                if (this.itemName == null) {
                                    MainCanvas.showDialog("<pmg(g:z)>你查看了行囊，却发现里面没有什么好用的东西。");
                                } else {
                                    MainCanvas.createMenu(this.itemName, true);
                                }
                                this.menuIndex = -1;
                            } else if (this.menuIndex == 1) { //使用技能
                                if (this.skillName == null) {
                                    MainCanvas.showDialog("<pmg(g:z)>你当前没有可用的战斗技能。");
                                } else if (MainCanvas.lookupId(this.skillName) != null) {
                                    MainCanvas.createMenu(MainCanvas.lookupId(this.skillName), true);
                                } else {
                                    MainCanvas.createMenu(this.skillName, true);
                                }
                                this.menuIndex = -1;
                            } else if (this.menuIndex == 4) { //逃跑
                                MainCanvas.sendCommand("escape");
                                this.togglePetMenu();
                            } else if (this.menuIndex == 3) {
                                MainCanvas.sendCommand("~f9");
                            }
                            // Runs after every confirmed player choice, including attack, which
                            // has already moved on to target selection.
                            MainCanvas.recordMenu("<r>fmenu", 'a');
                        }
                    }
                } else if (this.mode >= 0 && !wasAuto) { //选取对象
                    if (action != 8 && key != -6) {
                        if (action == 1) {
                            this.findTarget(this.mode, false);
                        } else if (action == 6) {
                            this.findTarget(this.mode, true);
                        } else if (key == -7) { //放弃
                            this.active = false;
                            this.clearTargets();

                            // Cancelling puts the top of commandStack back onto messageQueue. When
                            // peek throws, for example on an empty stack, only the menu is closed.
                            try {
                                MainCanvas.messageQueue.addElement(MainCanvas.commandStack.peek());
                            } catch (Exception e) {
                                this.menuIndex = -1;
                            }
                            this.actionPrefix = "";
                        }
                    } else { //确认 发送指令
                        // Uses the person at selectedIndex as findTarget or a tap last left it.
                        // Its npcId completes actionPrefix into the command.
                        SpriteCache person = (SpriteCache) this.persons.elementAt(this.selectedIndex);
                        MainCanvas.sendCommand(this.actionPrefix + person.npcId);
                        this.clearTargets();
                        this.active = false;
                        MainCanvas.commandStack.removeAllElements();
                        // After the player's command this opens the pet's menu when a pet exists,
                        // and after the pet's command it leaves pet mode.
                        this.togglePetMenu();
                    }
                }
                return -1000;
            }
        }
    }

    /**
     * A non-null array is a press and null is a release. Every path returns null, and input is
     * forwarded to handleKey as key codes.
     */
    public final int[] handlePointer(int[] touch) {
        if (touch != null) { //触摸
            if (MainCanvas.isLeftSoftKeyTouched(touch)) { //确定
                this.handleKey(-6);
                return null;
            }
            if (MainCanvas.isRightSoftKeyTouched(touch)) { //返回
                this.handleKey(-7);
                return null;
            }
            if (this.menuIndex != -1) { //动作菜单
                // Must match drawActionBar, which draws five 34 px cells starting 3 px into a bar
                // at viewWidth/2-86. For example, with viewWidth 240, menuX is 37 and cell 2 spans
                // x 105 to 138.
                int menuX = viewWidth / 2 - 86 + 3;
                int menuY = MainCanvas.screenHeight * 3 / 4; //菜单Y
                for (int i = 0; i < 5; ++i) {
                    if (MainCanvas.hitTest(touch, menuX + i * 34, menuY, 34, 34)) {
                        // The first tap on a cell selects it, and a second tap on the same cell
                        // confirms, like pressing -6.
                        if (this.menuIndex != i) {
                            this.menuIndex = (byte) i;
                        } else {
                            this.handleKey(-6);
                        }
                        return null;
                    }
                }
            }
            // Tapping a person selects it when it fits the current target kind. Tapping the
            // already selected person confirms.
            if (this.mode >= 0 && !MainCanvas.autoFight) { //是否选择模式
                for (int i = 0; i < this.persons.size(); ++i) {
                    AnimatedSprite sprite = null;
                    int targetKind = 10000; // 不匹配任何模式
                    SpriteCache person;
                    if ((person = (SpriteCache) this.persons.elementAt(i)).title != null) {
                        sprite = SpriteCache.loadEntry(person.title);
                    }
                    // Persons without a loadable sprite use entry "54" only for the size of the
                    // hit box.
                    if (sprite == null) {
                        sprite = SpriteCache.loadEntry("54");
                    }
                    // The box uses column and row, the home pixel position from parsePerson, not
                    // the animated prevX and prevY. It is sprite-wide, centred on column+8, and
                    // reaches sprite height above row.
                    if (MainCanvas.hitTest(touch, person.column + 8 - sprite.width / 2, person.row - sprite.height, sprite.width, sprite.height)) {
                        // Checked in this order: standing side 0 gives 0, standing side 1 gives 1,
                        // the player gives 5, down side 0 gives 6. A tap only counts when its
                        // kind equals mode, or when matchesTarget accepts it as the keys do.
                        if (person.side == 0 && !person.isDown) {
                            targetKind = 0;
                        } else if (person.side == 1 && !person.isDown) {
                            targetKind = 1;
                        } else if (person.npcId == this.combatId) {
                            targetKind = 5;
                        } else if (person.side == 0 && person.isDown) {
                            targetKind = 6;
                        }
                        if (targetKind == this.mode || this.matchesTarget(this.mode, person)) {
                            // The previous target's cursor flag is cleared before the new one is
                            // set, so only one person shows the cursor.
                            if (this.selectedIndex != i) {
                                ((SpriteCache) this.persons.elementAt(this.selectedIndex)).isTargeted = false;
                                this.selectedIndex = (byte) i;
                                person.isTargeted = true;
                            } else {
                                this.handleKey(-6);
                            }
                            return null;
                        }
                    }
                }
            }
            // 点击自动战斗图标
            if (MainCanvas.autoFight && MainCanvas.hitTest(touch, MainCanvas.screenWidth / 2 - 52,
                   MainCanvas.fontHeight, 104, 13)) {
                this.handleKey(57); // 57 对应 '9' 键
                return null;
            }
            // Touches not handled above go to MainCanvas.routeTouch, which may consume them.
            if (MainCanvas.routeTouch(this)) {
                return null;
            }
        } else if (MainCanvas.pendingTouch != null) { //放手
            if (this.menuIndex != -1) { //动作菜单
                int menuX = viewWidth / 2 - 86 + 3;
                int menuY = MainCanvas.screenHeight * 3 / 4;
                for (int i = 0; i < 5; ++i) {
                    if (MainCanvas.hitTest(MainCanvas.pendingTouch, menuX + i * 34, menuY, 34, 34)
                            && MainCanvas.holdTicks > 7) {
                        this.handleKey(-6);
                        MainCanvas.pendingTouch = null;
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Walks lines in place. Entries that parseCommand handles are removed, unhandled ones are
     * kept, and the walk stops on a negative result.
     */
    public final byte takeMessages(Vector lines) {
        int i = 0;
        while (i < lines.size()) {
            byte result = 0;
            Object line;
            // Array entries are never parsed and stay in the list for other consumers.
            if (!(line = lines.elementAt(i)).getClass().isArray()) {
                result = this.parseCommand((String) line);
            }
            if (result != 0) {
                // A -2 result leaves its line in the list, so the screen that replaced this one
                // can read it too.
                if (lines.size() > i && result != -2) {
                    lines.removeElementAt(i);
                }
                // A negative result means MainCanvas.currentScreen now points elsewhere, so
                // remaining lines are left for the new screen.
                if (result < 0) {
                    return result;
                }
            } else {
                // i only advances on unhandled lines, because a removal shifts the next line into
                // position i.
                ++i;
            }
        }
        return 0;
    }

    /**
     * Draw order matters: background, persons, actions, effects, bars, menu label, bubbles, auto
     * icon, countdown, action bar and soft keys. Each later item paints over the earlier ones.
     */
    public final void render(Graphics g) {
        try {
            g.setColor(0); // 黑色
            g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

            // The menu opens only after the delay counts down, and not while auto fight is on. In
            // that case the timer waits until auto is turned off.
            if (this.delayTimer > 0 && !MainCanvas.autoFight) {
                --this.delayTimer;
                if (this.delayTimer == 0) {
                    this.menuIndex = 0;
                    this.countdown = 25;
                    this.active = true;
                    this.delayTimer = -1;
                }
            }

            // Clipping to the view keeps the background and persons inside viewWidth by
            // viewHeight.
            g.setClip(0, 0, this.viewWidth, this.viewHeight);
            g.drawImage(this.background, 0, 0, 20);
            paintPersons(g, this.persons);
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // visible is reset after painting and before runActions. Hiding done by '%' or '!'
            // markup therefore takes effect on the next frame and lasts only while the markup
            // keeps setting it.
            for (int i = 0; i < this.persons.size(); ++i) {
                SpriteCache person;
                (person = (SpriteCache) this.persons.elementAt(i)).visible = true;
            }
            // Actions run after persons are painted, so their position changes show on the next
            // frame.
            this.runActions(g);
            // Iterating from the end keeps lower indices valid while finished labels are removed.
            for (int i = this.effects.size() - 1; i >= 0; --i) { //文字效果
                FloatingLabel label;
                if ((label = (FloatingLabel) this.effects.elementAt(i)).drawAndAdvance(g, MainCanvas.frameTick)) {
                    this.effects.removeElementAt(i);
                }
            }

            for (int i = 0; i < this.persons.size(); ++i) {
                SpriteCache person;
                int barX = (person = (SpriteCache) this.persons.elementAt(i)).prevX;
                int barY = person.prevY;
                // target counts down from 15 set by addTextEffect. The number is drawn at y = step
                // + target, so it rises 1 px per frame across 14 px. total keeps summing hits
                // until the count reaches 0 and resets it.
                if (person.target > 0) { //显示伤害数字
                    this.drawDamage(g, person.mode, person.step + person.target, (person.total > 0 ? "+" : "") + person.total);
                    --person.target;
                } else {
                    person.total = 0;
                }
                // Each frame the shown hp (lineHeight) steps toward hp. After
                // reaching it, count frames of hold follow before isSelected ends the forced
                // display.
                if (this.active || person.isSelected) {
                    // isBusy marks a rising hp, where lineHeight climbs to hp. Otherwise
                    // lineHeight falls to hp. Stepping by lineStart can overshoot, for example 80
                    // toward 50 in steps of 8 goes 72, 64, 56, 48 and then stops.
                    if (person.isBusy) {
                        if (person.lineHeight < person.hp) {
                            person.lineHeight += person.lineStart;
                        } else if (person.count > 0) {
                            --person.count;
                        } else {
                            person.isSelected = false;
                        }
                    } else if (person.lineHeight > person.hp) {
                        person.lineHeight -= person.lineStart;
                    } else if (person.count > 0) {
                        --person.count;
                    } else {
                        person.isSelected = false;
                    }

                    // The bar shows for standing persons only. It appears when displayFlags[2] is
                    // set, or when the person is highlighted, just hit, or is the player or the
                    // player's pet.
                    if (!person.isDown
                            && (!MainCanvas.displayFlags[2] && person.isTargeted
                            || MainCanvas.displayFlags[2] || person.isSelected
                            || person.npcId == this.combatId || person.npcId == this.ownPetId)) {
                        // 画生命的条
                        if (person.npcId == this.combatId || person.npcId == this.ownPetId) { //我方
                            // Own-side bars have two rows, each 20 px wide: hp on top and speed
                            // below.
                            g.setColor(0);
                            g.drawRect(barX - 1, barY - 1, 21, 3);
                            g.setColor(6625330);
                            g.fillRect(barX, barY, 20, 2);
                            if (person.isBusy) {
                                g.setColor(16751923);
                                // Width is (value+4)/5, mapping 0 to 100 onto 0 to 20 px. For
                                // example, hp 57 gives 61/5 = 12 px.
                                g.fillRect(barX, barY, (person.lineHeight + 4) / 5, 2);
                            } else {
                                // When hp has fallen, the lagging lineHeight is drawn first and hp
                                // over it, so the lost amount shows as a trailing segment until
                                // lineHeight catches up.
                                g.setColor(16121944);
                                g.fillRect(barX, barY, (person.lineHeight + 4) / 5, 2);
                                g.setColor(16751923);
                                g.fillRect(barX, barY, (person.hp + 4) / 5, 2);
                            }
                            g.setColor(0);
                            g.drawRect(barX - 1, barY + 2, 21, 3);
                            g.setColor(4871423);
                            g.fillRect(barX, barY + 3, 20, 2);
                            g.setColor(2817023);
                            // The speed row uses the same (value+4)/5 scale as hp.
                            g.fillRect(barX, barY + 3, (person.speed + 4) / 5, 2);
                        } else {
                            // Other persons get a single 3 px hp bar with no speed row.
                            g.setColor(0); // 黑色
                            g.drawRect(barX - 1, barY - 1, 21, 4);
                            g.setColor(6625330);
                            g.fillRect(barX, barY, 20, 3);
                            if (person.isBusy) {
                                g.setColor(16751923);
                                g.fillRect(barX, barY, (person.lineHeight + 4) / 5, 3);
                            } else {
                                g.setColor(16121944);
                                g.fillRect(barX, barY, (person.lineHeight + 4) / 5, 3);
                                g.setColor(16751923);
                                g.fillRect(barX, barY, (person.hp + 4) / 5, 3);
                            }
                        }
                    }
                }
            }

            if (this.menuIndex >= 0) {
                int labelIndex;
                if (this.petMode) {
                    // In pet mode the last label of the row is used. For single-label rows that is
                    // index 0, the same as the player's.
                    labelIndex = this.menuLabels[this.menuIndex].length - 1; // 宠物模式文字
                } else {
                    labelIndex = 0;
                }
                g.setClip(0, 0, this.viewWidth, this.viewHeight);
                g.setColor(0);
                // Anchor 17 is HCENTER|TOP. The black copy at the given point and the white copy 1
                // px up and left form a drop shadow.
                g.drawString(this.menuLabels[this.menuIndex][labelIndex], this.viewWidth >> 1, this.viewHeight / 4, 17); //文字
                g.setColor(16777215);
                g.drawString(this.menuLabels[this.menuIndex][labelIndex], (this.viewWidth >> 1) - 1, this.viewHeight / 4 - 1, 17);
            }

            // segmentIndex is the number of frames the speech bubble still shows. A person at 0
            // drops its segments.
            for (int i = 0; i < this.persons.size(); ++i) {
                SpriteCache person;
                int top = (person = (SpriteCache) this.persons.elementAt(i)).prevY - 16; // 显示气泡文字在对象上方
                if (person.segments != null && person.segmentIndex > 0) {
                    int bubbleWidth = person.segments[0].lineWidth;
                    int bubbleX = person.prevX - bubbleWidth / 2 + 8;
                    // lastX above -1 pins the bubble where the "<r>emotion" line fixed it, instead
                    // of following the person.
                    if (person.lastX > -1) {
                        bubbleX = person.lastX;
                        top = person.lastY;
                    }
                    // Keeps the bubble between x 5 and screenWidth-width-9, leaving room for the 4
                    // px frame padding on each side.
                    if (bubbleX < 5) {
                        bubbleX = 5;
                    }
                    if (bubbleX > MainCanvas.screenWidth - bubbleWidth - 9) {
                        bubbleX = MainCanvas.screenWidth - bubbleWidth - 9;
                    }
                    --person.segmentIndex;

                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    int bubbleHeight;
                    // One segment uses its own height. Two segments use two fixed lines of
                    // fontHeight+4.
                    if (person.segments[1] == null) {
                        bubbleHeight = person.segments[0].lineHeight;
                    } else {
                        bubbleHeight = (MainCanvas.fontHeight + 4) * 2;
                    }
                    g.setColor(16777215);
                    // The box sits above the sprite's cached height, and its 4 px padding matches
                    // the text offsets below.
                    g.fillRoundRect(bubbleX - 4, top - person.cachedHeight - 0 - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
                    g.setColor(0);
                    g.drawRoundRect(bubbleX - 4, top - person.cachedHeight - 0 - bubbleHeight - 4, bubbleWidth + 8, bubbleHeight + 4, 8, 8);
                    int lineOffset = 0;
                    for (int k = 0; k < 2 && person.segments[k] != null; ++k) {
                        person.segments[k].drawText(g, 16777215, bubbleX, top - person.cachedHeight - 0 - bubbleHeight + lineOffset, false);
                        lineOffset += person.segments[k].lineHeight;
                    }
                    // The tail image points at the person's centre, prevX+8, but stays at least 20
                    // px inside both ends of the bubble.
                    int tailX = person.prevX + 8;
                    if (tailX < bubbleX + 20) {
                        tailX = bubbleX + 20;
                    } else if (tailX > bubbleX + bubbleWidth - 20) {
                        tailX = bubbleX + bubbleWidth - 20;
                    }
                    g.drawImage(MainCanvas.getImage("sa"), tailX, top - person.cachedHeight - 0, 17);
                } else {
                    person.segments = null;
                }
            }

            // In auto fight only the auto icon is drawn, and the return skips the countdown, menu,
            // soft keys and target prompt.
            if (MainCanvas.autoFight) { //自动战斗
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.drawImage(this.autoImage, MainCanvas.screenWidth / 2 - 52,
                        MainCanvas.fontHeight, 20);
                return;
            }

            // The counter cycles through four consecutive icon indices by frameTick. When it
            // passes below 0, any target selection is dropped.
            if (this.countdown >= 0) { //倒计时
                g.setClip(0, 0, viewWidth, viewHeight);
                MainCanvas.instance.drawIcon(g, viewWidth / 2 - 17, viewHeight - 16, 36 + MainCanvas.frameTick % 4, false);
                MainCanvas.instance.drawCounter(g, viewWidth / 2, viewHeight - 13, String.valueOf(this.countdown), 0, -1);
                if (MainCanvas.frameTick % 10 == 0) {
                    --this.countdown;
                }
                if (this.countdown < 0) {
                    this.clearTargets();
                }
            }
            // The action bar shows for menuIndex 0 to 4, and menuIndex -1 hides it.
            if (this.menuIndex >= 0 && this.menuIndex <= 4) {
                /**动作栏*/
                this.drawActionBar(g, viewWidth / 2 - 86, MainCanvas.screenHeight * 3 / 4, this.menuIndex);
                MainCanvas.softKeyLeft = 34;
                MainCanvas.instance.drawSoftKeys(g, "确定", null, false);
                if (this.petMode) {
                    MainCanvas.drawText(g, 0, 0, "选择宠物的动作", 16777215, 20); // 信息
                }
            }

            // Target mode adds the cancel soft key that handlePointer maps to -7.
            if (this.mode >= 0) {
                MainCanvas.softKeyLeft = 34;
                MainCanvas.softKeyRight = 35;
                MainCanvas.instance.drawSoftKeys(g, "确定", "返回", false);
            }

            if (this.mode == 1 || this.mode == 3) {
                MainCanvas.drawText(g, 0, 0, "请选择目标", 16777215, 20);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All records run before any is removed, so each index stays valid during the frame. Removal
     * then goes from the end so earlier indices do not shift.
     */
    private void runActions(Graphics graphics) {
        int count = this.actions.size();
        byte[] results = new byte[count];
        for (int i = 0; i < count; ++i) {
            results[i] = this.runAction(graphics, (RecordParser) this.actions.elementAt(i));
        }
        // 清理已完成的动作
        for (int i = count - 1; i >= 0; --i) {
            if (results[i] != 0) {
                this.actions.removeElementAt(i);
            }
        }
    }


    /**
     * "fmenu" is an atlas image: each cell is drawn by clipping to a small window and shifting the
     * atlas left so the wanted region falls inside it. Cells are 34 px apart, matching the hit
     * boxes in handlePointer.
     */
    private void drawActionBar(Graphics graphics, int x, int y, int selectedIndex) {
        Image getimg = MainCanvas.getImage("fmenu");
        graphics.setClip(x, y, 172, 30);
        graphics.drawImage(MainCanvas.getImage("tou7"), x, y, 20);
        graphics.drawImage(getimg, x - 212, y, 20); //菜单
        for (int i = 0; i < 5; ++i) {
            if (i == selectedIndex) { //选中
                // The selected cell gets a 32 by 29 background from the atlas, a 20 by 20 icon and
                // a selector drawn above it. Unselected cells show a 16 by 16 icon.
                graphics.setClip(x + 3 + i * 34, y + 1, 32, 29);
                graphics.drawImage(getimg, x + 3 + i * 34 - 180, y + 1, 20);
                graphics.setClip(x + 9 + i * 34, y + 6, 20, 20);
                graphics.drawImage(getimg, x + 9 + i * 34 - i * 20 - 80, y + 6, 20); //图标
                MainCanvas.instance.drawSelector(graphics, x + 19 + i * 34, y - 15, selectedIndex);
            } else {
                graphics.setClip(x + 12 + i * 34, y + 8, 16, 16);
                graphics.drawImage(getimg, x + 12 + i * 34 - i * 16, y + 8, 20);
            }
        }
        graphics.setClip(0, 0, viewWidth, viewHeight);
    }


    /**
     * Upper case gives a positive offset of 4 px per letter and lower case a negative one. For
     * example 'C' gives 8 and 'c' gives (97-99)*4 = -8, while other characters give 0.
     */
    private static int charOffset(char c) {
        if (c <= 'Z' && c >= 'A') {
            return (c - 65) * 4; // 'A'
        }
        // 处理小写字母
        if (c <= 'z' && c >= 'a') {
            return (97 - c) * 4; // 'a'
        }
        return 0;
    }


    /**
     * Returns 0 to keep the record for the next frame and a non-zero value when it is done.
     * Records whose start frame, record.index, is still ahead do nothing.
     */
    private byte runAction(Graphics graphics, RecordParser record) {
        if (MainCanvas.frameTick >= record.index) { // 判断时间
            int elapsed = MainCanvas.frameTick - record.index; // 计算时间差
            // Kind '0' is a hit. hp is set on every frame, and each label or bubble is added only
            // once because the add methods null the record field afterwards.
            if (record.kind == '0') {
                SpriteCache person = this.findPerson(record.value);
                person.hp = record.level;
                // During the first 2 frames the hit person is pushed 8 px per frame: left when it
                // faces right, right otherwise. From frame 4 the person sits at column -16 when it
                // faces left and column +16 when it faces right. Without markup the action
                // finishes after 2 frames.
                if (elapsed < 2) {
                    if (person.facesRight == 1) {
                        person.prevX -= 8;
                    } else {
                        person.prevX += 8;
                    }
                }
                if (record.firstLabel != null) {
                    this.addTextEffect(person, record);
                }
                if (record.secondLabel != null) {
                    this.addIconEffect(person, record);
                }
                if (record.text != null) {
                    this.addBubble(person, record);
                }
                if (elapsed >= 4) {
                    person.prevX = person.column + (person.facesRight * 2 - 1) * 16;
                    person.prevY = person.row;
                }
                if (record.name != null) {
                    if (this.drawMarkup(graphics, record, person.prevX, person.prevY, person.prevX, person.prevY, record.index, MainCanvas.frameTick) > 0) {
                        return 1;
                    }
                } else if (elapsed >= 2) {
                    return 1;
                }
            } else if (record.kind == '1') {
                SpriteCache attacker = this.findPerson(record.value);
                SpriteCache target = this.findPerson(record.level);
                // The attacker closes a quarter of the remaining gap on each of frames 0..3. It
                // then stands 4 px short on its own side, and after frame 4 it returns to column
                // +16 for side 0 or column -16 for side 1.
                if (elapsed < 4) {
                    attacker.prevX += (target.prevX - attacker.prevX) / 4;
                    attacker.prevY += (target.prevY - attacker.prevY) / 4;
                } else {
                    if (attacker.side == 0) {
                        attacker.prevX = target.prevX - 4;
                    } else {
                        attacker.prevX = target.prevX + 4;
                    }
                    attacker.prevY = target.prevY;
                }
                if (record.text != null) {
                    this.addMoveEffect(attacker, record);
                }
                if (elapsed > 4) {
                    attacker.prevX = attacker.column + (attacker.side * -2 + 1) * 16;
                    attacker.prevY = attacker.row;
                    return 1;
                }
            } else if (record.kind == '2') {
                SpriteCache person = this.findPerson(record.value);
                person.hp = record.level;
                if (record.text != null) {
                    this.addBubble(person, record);
                }

                if (elapsed > 2) {
                    if (record.firstLabel != null) {
                        this.addTextEffect(person, record);
                    }
                }
                if (record.secondLabel != null) {
                    this.addIconEffect(person, record);
                }
                if (this.drawMarkup(graphics, record, person.prevX, person.prevY, person.prevX, person.prevY, record.index, MainCanvas.frameTick) > 0) {
                    return 1;
                }
            } else if (record.kind == '3') {
                SpriteCache attacker = this.findPerson(record.value);
                int fromX = attacker.prevX;
                int fromY = attacker.prevY;
                int toX;
                int toY;
                if (record.level == -1) {
                    if (attacker.side == 0) {
                        toX = 32;
                    } else {
                        toX = this.viewWidth - 32;
                    }
                    toY = fromY = this.viewHeight / 2;
                } else if (record.level == 0) {
                    if (attacker.side == 0) {
                        toX = this.viewWidth - 32;
                    } else {
                        toX = 32;
                    }
                    toY = fromY = this.viewHeight / 2;
                } else {
                    SpriteCache target = this.findPerson(record.level);
                    toX = target.prevX;
                    toY = target.prevY;
                }

                if (record.text != null) {
                    this.addMoveEffect(attacker, record);
                }
                if (this.drawMarkup(graphics, record, fromX, fromY, toX, toY, record.index, MainCanvas.frameTick) > 0) {
                    return 1;
                }
            } else {
                // Kinds '4' and '5' set or clear the down flag at once, which changes target
                // matching and draws the down icon.
                if (record.kind == '4') {
                    SpriteCache person = this.findPerson(record.value);
                    person.isDown = true;
                    return 1;
                } else if (record.kind == '5') {
                    SpriteCache person = this.findPerson(record.value);
                    person.isDown = false;
                    return 1;
                } else if (record.kind == '6') {
                    SpriteCache person;
                    if ((person = this.findPerson(record.value)) != null) {
                        person.prevX = person.column + 16 * (person.side * 2 - 1);
                    }
                    return 1;
                } else {
                    // Kinds '7' and '8' finish on their first frame. One shows a popup and the
                    // other forwards the text to messageQueue.
                    if (record.kind == '7') { // popup
                        this.addPopup(record);
                        record.text = null;
                        return 1;
                    } else if (record.kind == '8') {
                        MainCanvas.messageQueue.addElement(record.text);
                        record.text = null;
                        return 1;
                    } else if (record.kind == '9') {
                        int count = this.persons.size();
                        for (int i = 0; i < count; ++i) {
                            SpriteCache person;
                            (person = (SpriteCache) this.persons.elementAt(i)).prevX = person.column;
                            person.prevY = person.row;
                        }
                        if (!this.fightEnded) {
                            this.delayTimer = 6; // 延迟显示菜单
                            this.active = true;
                        }
                        StringBuffer sb = new StringBuffer();
                        sb.append("eft ");
                        for (int i = 0; i < messages.size(); i += 2) {
                            sb.append((String) messages.elementAt(i) + ",");
                        }
                        MainCanvas.sendCommand(sb.toString());
                        return 2;
                    } else if (record.kind == 'a') { // 铺满屏幕的特效
                        int columns = MainCanvas.screenWidth / record.extra;
                        int rowCount = MainCanvas.screenHeight / record.extra;
                        int originX = MainCanvas.screenWidth - columns * record.extra >> 1;
                        int originY = MainCanvas.screenHeight - rowCount * record.extra >> 1;
                        int result = 0;
                        for (int c = 0; c < columns; ++c) {
                            for (int r = 0; r < rowCount; ++r) {
                                result |= this.drawMarkup(graphics, record, originX + c * record.extra,
                                        originY + r * record.extra + record.extra,
                                        originX + c * record.extra,
                                        originY + r * record.extra + record.extra,
                                        record.index,
                                        MainCanvas.frameTick);
                            }
                        }
                        // All tiles share the same record and frames, so they report done
                        // together, and OR-ing their results ends the action.
                        if (result > 0) {
                            return 1;
                        }
                    } else if (record.kind == 'b') {
                        if (MainCanvas.frameTick == record.index) {
                            int[] position = this.getPosition(record.minValue, record.maxValue);
                            record.minValue = position[0];
                            record.maxValue = position[1];
                        }
                        if (this.drawMarkup(graphics, record, record.minValue, record.maxValue, record.minValue, record.maxValue, record.index, MainCanvas.frameTick) > 0) {
                            return 1;
                        }
                    } else if (record.kind == 'c') {
                        return 1;
                    } else if (record.kind == 's') { // 在指定位置显示文字
                        int[] position = this.getPosition(record.minValue, record.maxValue);
                        this.addEffectAt(record, position[0], position[1]);
                        return 1;
                    } else if (record.kind == 'z') {
                        this.findPerson(record.value);
                        int separator;
                        if ((separator = record.text.indexOf("\u001e")) > 0) {
                            record.text.substring(0, separator);
                            Integer.parseInt(record.text.substring(separator + 1), 16);
                        }
                        return 1;
                    } else if (record.kind == 'x') {
                        SpriteCache mover = this.findPerson(record.value);
                        int[] position = this.getPosition(record.minValue, record.maxValue);
                        AnimatedSprite entry;
                        if ((entry = SpriteCache.loadEntry(mover.title)) != null) {
                            mover.cachedWidth = entry.width;
                            mover.cachedHeight = entry.height;
                        } else {
                            mover.cachedWidth = 0;
                            mover.cachedHeight = 0;
                        }
                        // The same anchoring as parsePerson, so a moved person lines up like one
                        // placed at that cell.
                        position[0] = position[0] + mover.cachedWidth / 2 - 8;
                        position[1] += (mover.cachedHeight + 1) / 2;
                        if (record.index == MainCanvas.frameTick) {
                            mover.timer = (position[0] - mover.prevX) / record.extra2;
                            mover.offset = (position[1] - mover.prevY) / record.extra2;
                        }
                        // data starting with a non-letter is parsed as the facing number. The
                        // letters d, l, r and u set a facing only when the sprite loaded.
                        if (record.data.charAt(0) < 'a' || record.data.charAt(0) > 'z') {
                            mover.facing = (byte) Integer.parseInt(record.data); // 方向
                        } else if (entry != null) { // 方向
                            switch (record.data.charAt(0)) {
                                case 'd' -> mover.facing = 1;
                                case 'l' -> mover.facing = 5;
                                case 'r' -> mover.facing = 7;
                                case 'u' -> mover.facing = 3;
                                default -> { }
                            }
                        }

                        if (MainCanvas.frameTick >= record.index + record.extra2) {
                            mover.prevX = position[0];
                            mover.prevY = position[1];
                            mover.facing--;
                            return 1;
                        } else {
                            mover.prevX += mover.timer;
                            mover.prevY += mover.offset;
                        }
                    } else if (record.kind == 'r') { // 回到原位
                        Vector movers;
                        (movers = new Vector()).removeAllElements();
                        if (record.value > -1) {
                            movers.addElement(this.findPerson(record.value));
                        } else {
                            movers = this.persons;
                        }

                        for (int i = 0; i < movers.size(); ++i) {
                            SpriteCache person = (SpriteCache) movers.elementAt(i);
                            if (record.index == MainCanvas.frameTick) {
                                person.timer = (person.column - person.prevX) / record.extra2;
                                person.offset = (person.row - person.prevY) / record.extra2;
                                if (SpriteCache.loadEntry(person.title) != null) {
                                    person.facing++;
                                }
                            }
                            if (MainCanvas.frameTick >= record.index + record.extra2) {
                                person.prevX = person.column;
                                person.prevY = person.row;
                                person.facing = (byte) person.index;
                                if (i + 1 < movers.size()) {
                                    continue;
                                }
                                return 1;
                            }
                            person.prevX += person.timer;
                            person.prevY += person.offset;
                        }
                    } else if (record.kind == 'y') {
                        SpriteCache person;
                        (person = this.findPerson(record.value)).hp = record.level;
                        if (record.firstLabel != null) {
                            this.addTextEffect(person, record);
                        }
                        if (record.secondLabel != null) {
                            this.addIconEffect(person, record);
                        }
                        return 1;
                    } else if (record.kind == 'q') {
                        MainCanvas.shakeX = 0;
                        MainCanvas.shakeY = record.minValue;
                        return 1;
                    } else if (record.kind == 'e') {
                        MainCanvas.messageQueue.addElement("<r>emotion " + record.text);
                        return 1;
                    } else if (record.kind == 'h') {
                        SpriteCache person = this.findPerson(record.value);
                        if (record.text != null && !record.text.equals("")) {
                            person.statusIcon = record.text;
                        } else {
                            person.statusIcon = null;
                        }
                        return 1;
                    }
                }
            }
        }
        // 如果时间未到
        return 0;
    }

    /**
     * record.name is a script of stages separated by '$', and each frame draws the stage after the
     * (frame offset + 1)th '$'. It returns -1 before the start, 1 once the offset passes the stage
     * count, and 0 while drawing.
     */
    private byte drawMarkup(Graphics graphics, RecordParser record, int startX, int startY, int endX, int endY, int actionIndex, int frameDuration) {
        if (record.name == null) {
            return 0;
        }
        AnimatedSprite e = null;
        StringBuffer s = new StringBuffer("");
        boolean reading = false;
        boolean useOwnSprite = false;
        int digits = 0;
        int remaining;
        if ((remaining = frameDuration - actionIndex) < 0) {
            return -1;
        }
        // '$' 分隔的段数
        int stages = 0;
        // The number of '$' characters equals the number of stages. Text before the first '$' is
        // never drawn.
        for (int i = 0; i < record.name.length(); ++i) {
            if (record.name.charAt(i) == '$') {
                ++stages;
            }
        }
        if (remaining > stages) {
            return 1;
        }
        int x;
        int y;
        // Moves from start toward end as the offset grows. For example, with 4 stages the offset 0
        // sits a quarter of the way, offset 2 halfway, and offset 4 at the end.
        if (remaining != stages) {
            x = (endX - startX) / (stages - remaining) + startX;
            y = (endY - startY) / (stages - remaining) + startY;
        } else {
            x = endX;
            y = endY;
        }
        int ownFrame = 0;
        for (int i = 0; i < record.name.length(); ++i) {
            char c = record.name.charAt(i);
            // Skips stage texts until enough '$' characters have been passed to reach the current
            // stage.
            if (remaining > -1) {
                // 跳过已经播放过的段
                if (c == '$') {
                    --remaining;
                }
            } else if (c == '_') {
                // "*name_" loads the acting person's sprite instead of a named one. Its frame
                // comes from lastCell: 128 and above gives (c-128)*2+1, below gives c*2. For
                // example 130 gives 5 and 3 gives 6.
                if (useOwnSprite) {
                    if ((e = SpriteCache.loadEntry(this.findPerson(record.value).title)) != null) {
                        int lastCell;
                        if ((lastCell = e.lastCell) >= 128) {
                            ownFrame = (lastCell - 128) * 2 + 1;
                        } else {
                            ownFrame = lastCell * 2;
                        }
                    }
                    useOwnSprite = false;
                } else {
                    s.toString();
                    e = SpriteCache.loadEntry(s.toString());
                }
                digits = 0;
                reading = true;
                s.delete(0, s.length());
            } else if (c == '|') {
                reading = false;
                s.delete(0, s.length());
            } else if (c == '*') {
                useOwnSprite = true;
            } else {
                // A '$' after drawing has started ends the current stage.
                if (c == '$') {
                    return 0;
                }
                // '%' hides the actor and '!' hides everyone else. Both only take effect when
                // render paints the next frame.
                if (c == '%') {
                    this.findPerson(record.value).visible = false;
                } else if (c == '!') { // 隐藏其他人
                    for (int k = 0; k < this.persons.size(); ++k) {
                        SpriteCache other;
                        if ((other = (SpriteCache) this.persons.elementAt(k)).npcId != record.value) {
                            other.visible = false;
                        }
                    }
                } else if (reading) {
                    s.append(c);
                    if (++digits == 4) {
                        String head;
                        int frame;
                        boolean own;
                        if ((head = s.toString().substring(0, 2)).equals("DQ")) {
                            frame = ownFrame;
                            own = true;
                        } else {
                            own = false;
                            frame = Integer.parseInt(head);
                        }
                        int offsetX = charOffset(s.toString().charAt(2)) + 8;
                        int offsetY = charOffset(s.toString().charAt(3));
                        s.delete(0, s.length());
                        digits = 0;
                        int drawX = x + offsetX;
                        int drawY = y + offsetY;
                        if (e != null) {
                            e.drawStep(graphics, drawX, drawY, frame, own);
                        }
                    }
                } else {
                    s.append(c);
                }
            }
        }
        return 0;
    }

    /**
     * Adds a number label and primes the person's hp bar animation and rising damage number.
     * firstLabel may be "value|path", where value must parse as an integer after an optional '+'.
     */
    private void addTextEffect(SpriteCache sprite, RecordParser record) {
        sprite.isSelected = true;
        FloatingLabel label;
        (label = new FloatingLabel()).anchor = 2;
        int separator;
        // 124 is '|'. Without it, the path index is chosen at random from 0 to 2.
        if ((separator = record.firstLabel.indexOf(124)) == -1) {
            label.imageKey = record.firstLabel;
            label.pathIndex = (byte) (Math.abs(MainCanvas.random.nextInt()) % 3);
        } else {
            label.imageKey = record.firstLabel.substring(0, separator);
            label.pathIndex = Byte.parseByte(record.firstLabel.substring(separator + 1, record.firstLabel.length()));
        }
        label.stepsLeft = 0;
        label.forward = sprite.side == 0;
        label.posX = sprite.prevX - 8;
        label.posY = sprite.prevY - sprite.cachedHeight - 8;
        label.targetY = label.posY - 4;
        label.targetX = label.posX;
        label.easing = 2;
        // isBusy records whether the new hp is above the shown value, which picks both the
        // direction and the bar drawing in render.
        if (sprite.hp > sprite.lineHeight) {
            sprite.isBusy = true;
        } else {
            sprite.isBusy = false;
        }
        sprite.count = 4;
        // The step lets the bar reach hp in about four frames. For example, a gap of 30 gives
        // (30+3)/4 = 8 per frame.
        sprite.lineStart = (Math.abs(sprite.lineHeight - sprite.hp) + 3) / 4;
        this.effects.addElement(label); // 文字集合
        // Clearing the field stops runAction from adding the same label again on later frames.
        record.firstLabel = null;

        sprite.target = 15; // 伤害显示时间
        if (label.imageKey.charAt(0) == '+') {
            label.imageKey = label.imageKey.substring(1); // 去掉+号
        }

        sprite.total = sprite.total + Integer.parseInt(label.imageKey);
        // mode and step store the position where render draws the damage number.
        sprite.mode = sprite.prevX;
        sprite.step = sprite.prevY - 30;
    }

    /**
     * Adds the second label above the person, parsed like addTextEffect, but with no effect on hp
     * or damage numbers.
     */
    private void addIconEffect(SpriteCache sprite, RecordParser record) {
        FloatingLabel label;
        (label = new FloatingLabel()).anchor = 1;
        int separator;
        if ((separator = record.secondLabel.indexOf(124)) == -1) {
            label.imageKey = record.secondLabel;
            label.pathIndex = (byte) (Math.abs(MainCanvas.random.nextInt()) % 3);
        } else {
            label.imageKey = record.secondLabel.substring(0, separator);
            label.pathIndex = Byte.parseByte(record.secondLabel.substring(separator + 1, record.secondLabel.length()));
        }
        label.stepsLeft = 0;
        label.forward = sprite.side == 0;
        label.posX = sprite.prevX - 8;
        label.posY = sprite.prevY - sprite.cachedHeight - 8;
        label.targetY = label.posY - 4;
        label.targetX = label.posX;
        label.easing = 2;
        this.effects.addElement(label);
        record.secondLabel = null;
    }

    /**
     * Places text at the person's head height on the person's side of the screen, for 4 steps, and
     * consumes record.text.
     */
    private void addBubble(SpriteCache sprite, RecordParser record) {
        FloatingLabel note = new FloatingLabel();
        note.text = record.text;
        note.measureWidth();
        // The bubble sits at the left edge for side 0, otherwise 10 px in from the right edge.
        if (sprite.side == 0) { // 放置在左侧
            note.posX = 0;
        } else {
            note.posX = MainCanvas.screenWidth - note.textWidth - 10;
        }
        note.posY = sprite.prevY - sprite.cachedHeight; // 放置在人物头上方
        note.stepsLeft = 4;
        this.effects.addElement(note);
        record.text = null;
    }

    /**
     * Slides the text from one third of the view width to two thirds, in the direction away from
     * the actor's side, for 4 steps.
     */
    private void addMoveEffect(SpriteCache sprite, RecordParser record) {
        FloatingLabel float1 = new FloatingLabel();
        float1.text = record.text;
        float1.measureWidth();
        if (sprite.side == 0) {
            float1.posX = this.viewWidth / 3;
            float1.targetX = this.viewWidth / 3 * 2;
        } else {
            float1.posX = this.viewWidth / 3 * 2;
            float1.targetX = this.viewWidth / 3;
        }
        float1.easing = 3;
        float1.stepsLeft = 4;
        this.effects.addElement(float1);
        record.text = null;
    }

    /**
     * Centres the text at a quarter of the view height without movement, for extra2 steps.
     */
    private void addPopup(RecordParser record) {
        FloatingLabel float2 = new FloatingLabel();
        float2.text = record.text;
        float2.measureWidth();
        float2.posX = this.viewWidth / 2 - float2.textWidth / 2;
        float2.targetX = float2.posX; // 保持水平位置不变
        float2.posY = this.viewHeight / 4;
        float2.targetY = float2.posY;
        float2.easing = 0;
        float2.stepsLeft = record.extra2;
        this.effects.addElement(float2);
        record.text = null;
    }

    /**
     * Centres the text on the given point, for 4 steps.
     */
    private void addEffectAt(RecordParser record, int startX, int startY) {
        FloatingLabel label;
        (label = new FloatingLabel()).text = record.text;
        label.measureWidth(); // 对象居中
        label.posX = startX - (label.textWidth >> 1);
        label.posY = startY - (MainCanvas.fontHeight >> 1);
        label.targetX = label.posX; // 保持水平位置不变
        label.targetY = label.posY; // 保持垂直位置不变
        label.easing = 0;
        label.stepsLeft = 4;
        this.effects.addElement(label);
        record.text = null;
    }

    /**
     * Clears every cursor, then searches in the given direction from selectedIndex and wraps
     * around, ending on the current index. It returns null without moving selectedIndex when
     * nothing matches, and kind 7 returns null without clearing anything.
     */
    private SpriteCache findTarget(int kind, boolean forward) {
        if (kind == 7) {
            return null;
        } else {
            int size = this.persons.size();
            int i = 0;

            for (SpriteCache person; i < size; ++i) {
                (person = (SpriteCache) this.persons.elementAt(i)).isTargeted = false;
            }
            // For example, with 5 persons and index 3, a forward search checks 4, then 0 to 3, so
            // a lone match at the current index is kept.
            if (forward) {
                for (i = this.selectedIndex + 1; i < size; ++i) {
                    SpriteCache candidate;
                    if (this.matchesTarget(kind, candidate = (SpriteCache) this.persons.elementAt(i))) {
                        this.selectedIndex = (byte) i;
                        candidate.isTargeted = true;
                        return candidate;
                    }
                }
                for (i = 0; i <= this.selectedIndex; ++i) {
                    SpriteCache candidate;
                    if (this.matchesTarget(kind, candidate = (SpriteCache) this.persons.elementAt(i))) {
                        this.selectedIndex = (byte) i;
                        candidate.isTargeted = true;
                        return candidate;
                    }
                }
            } else {
                for (i = this.selectedIndex - 1; i >= 0; --i) {
                    SpriteCache candidate;
                    if (this.matchesTarget(kind, candidate = (SpriteCache) this.persons.elementAt(i))) {
                        this.selectedIndex = (byte) i;
                        candidate.isTargeted = true;
                        return candidate;
                    }
                }
                for (i = size - 1; i >= this.selectedIndex; --i) {
                    SpriteCache candidate;
                    if (this.matchesTarget(kind, candidate = (SpriteCache) this.persons.elementAt(i))) {
                        this.selectedIndex = (byte) i;
                        candidate.isTargeted = true;
                        return candidate;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Kind 0 matches any side 0 person, 1 a standing side 1 person, 5 the player, and 6 a down
     * side 0 person. Every other kind matches nothing.
     */
    private boolean matchesTarget(int kind, SpriteCache person) {
        // Unlike kind 1, kind 0 ignores the down flag.
        if (kind == 0) {
            if (person.side == 0) {
                return true;
            }
        } else if (kind == 1) {
            if (person.side == 1 && !person.isDown) {
                return true;
            }
        } else if (kind == 5) {
            if (person.npcId == this.combatId) {
                return true;
            }
        } else if (kind == 6 && person.side == 0 && person.isDown) {
            return true;
        }
        return false;
    }

    /**
     * Persons whose sprite does not load get no cursor, down icon or status icon, but their name
     * still draws when names are on.
     */
    private static void paintPersons(Graphics g, Vector v) {
        for (int i = 0; i < v.size(); ++i) {
            SpriteCache p;
            int x = (p = (SpriteCache) v.elementAt(i)).prevX; //人物
            int y = p.prevY;
            if (p.visible) {
                // The name is shown when displayFlags[0] is set. personIcon then stays non-null so
                // the status icon is raised above it.
                String personIcon = p.names[0];
                if (MainCanvas.displayFlags[0]) {
                    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight); // 人物的名字
                    g.setColor(0);
                    g.drawString(personIcon, x + 8 + 1, p.prevY - p.cachedHeight - MainCanvas.fontHeight + 1, 17);
                    g.setColor(p.colors[0]);
                    g.drawString(personIcon, x + 8, p.prevY - p.cachedHeight - MainCanvas.fontHeight, 17);
                } else { //不显示名字
                    personIcon = null;
                }
                AnimatedSprite sprite = null;
                if (p.title != null) {
                    sprite = SpriteCache.loadEntry(p.title);
                }
                if (sprite == null) {
                    continue;
                }
                sprite.drawFrameFor(g, p, x, y, MainCanvas.frameTick);
                // Down persons get an extra icon 16 px above their feet.
                if (p.isDown) {
                    MainCanvas.instance.drawIcon(g, x, y - 16, 32, false);
                }
                // The cursor sits 20 px in front of the person in the direction it faces, at half
                // its height.
                int markerX;
                if (p.facesRight == 1) {
                    markerX = x + 20;
                } else {
                    markerX = x - 20;
                }
                int markerY = y - p.cachedHeight / 2;
                g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                // isTargeted is the flag for the selection cursor and name, set by findTarget and
                // touch selection.
                if (p.isTargeted) { // 显示选择位置光标
                    markerY -= 2;
                    if (p.side == 0) {
                        if (p.facesRight == 1) {
                            MainCanvas.instance.drawIcon(g, markerX + 10, markerY, 40, false);
                        } else {
                            MainCanvas.instance.drawIcon(g, markerX + 10, markerY, 41, false);
                        }
                    } else if (p.facesRight == 0) {
                        MainCanvas.instance.drawIcon(g, markerX, markerY, 41, false);
                    } else {
                        MainCanvas.instance.drawIcon(g, markerX, markerY, 40, false);
                    }
                }
                if (p.isTargeted) { // 显示选中对象的名字
                    int nameX = p.prevX + 8;
                    int nameY = p.prevY - p.cachedHeight - MainCanvas.fontHeight;
                    // 为阴影添加偏移
                    MainCanvas.drawText(g, nameX + 1, nameY + 1, p.names[0], 0, 17);
                    MainCanvas.drawText(g, nameX, nameY, p.names[0], p.colors[0], 17);
                }
                // displayFlags[1] controls status icons.
                if (MainCanvas.displayFlags[1] && p.statusIcon != null) {
                    int iconY = p.prevY - p.cachedHeight;
                    if (personIcon != null && !"".equals(personIcon)) {
                        iconY -= MainCanvas.fontHeight;
                    }
                    AnimatedSprite icon;
                    if ((icon = SpriteCache.loadEntry(p.statusIcon)) != null) {
                        icon.drawFrame(g, p.prevX, iconY, 0, MainCanvas.frameTick);
                    }
                }
            }
        }
    }


    /**
     * "damage" is a strip of 13 by 16 glyphs: digits at indices 0 to 9, '+' at 10 and '-' at 11,
     * and other characters are skipped. The text is centred, so "+25" starts at x-19.
     */
    private void drawDamage(Graphics graphics, int startX, int startY, String text) {
        Image damageGfx = MainCanvas.getImage("damage"); // 显示伤害
        int currentX = startX - text.length() * 13 / 2;
        for (int i = 0; i < text.length(); ++i) {
            char character = text.charAt(i); // 支持0-9, -, +
            graphics.setClip(currentX, startY, 13, 16);
            if (character >= '0' && character <= '9') {
                graphics.drawImage(damageGfx, currentX - 13 * (character - '0'), startY, 20);
            } else if (character == '-') {
                graphics.drawImage(damageGfx, currentX - 13 * 11, startY, 20);
            } else if (character == '+') {
                graphics.drawImage(damageGfx, currentX - 13 * 10, startY, 20);
            }
            currentX += 13;
        }
        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
    }


    /**
     * After a player command the menu reopens at entry 0 for the pet when ownPetId is above 0.
     * After a pet command pet mode simply ends.
     */
    private void togglePetMenu() {
        if (this.petMode) {
            this.petMode = false;
        } else if (this.ownPetId > 0) {
            this.petMode = true;
            this.actionPrefix = null;
            this.menuIndex = 0;
        }
    }

    /**
     * Tokens start at offset 15: name text, look, npcId, hp, speed, down flag, column, row. The
     * side comes from the fixed character at 10 and facesRight from the one at 12, so the line
     * layout must keep those positions.
     */
    private SpriteCache parsePerson(String line) {
        SpriteCache person;
        (person = new SpriteCache()).visible = true;
        MainCanvas.instance.startTokens(line, 15, ",");
        String text = MainCanvas.instance.nextToken();
        int look;
        // A look ending in 0 names the sprite by look/10. Otherwise a letter is appended, so 123
        // gives "12c".
        if ((look = Integer.parseInt(MainCanvas.instance.nextToken())) % 10 == 0) {
            person.title = "" + look / 10;
        } else {
            person.title = "" + look / 10 + (char) (look % 10 - 1 + 97); // 数字加字母后缀
        }
        person.npcId = (short) Integer.parseInt(MainCanvas.instance.nextToken());
        person.hp = Integer.parseInt(MainCanvas.instance.nextToken());
        // Shown hp starts equal to hp so the bar does not animate on arrival.
        person.lineHeight = person.hp;
        person.speed = Integer.parseInt(MainCanvas.instance.nextToken());
        person.isDown = "1".equals(MainCanvas.instance.nextToken());
        int placed = 0;
        String columnText = MainCanvas.instance.nextToken();
        String rowText = MainCanvas.instance.nextToken();
        if (columnText != null && !"".equals(columnText) && !"0".equals(columnText)) {
            person.column = Integer.parseInt(columnText); //坐标X
        }

        // Only a non-empty, non-"0" row places the person. Otherwise side, facing and pixel
        // position keep their defaults.
        if (rowText != null && !"".equals(rowText) && !"0".equals(rowText)) {
            person.row = Integer.parseInt(rowText); //坐标Y
            placed = 1;
        }

        // names[0] comes from parseLines on the text token, and a leading ':' is dropped from it.
        person.parseLines(text, 1000);
        if (person.names[0].startsWith(":")) {
            person.names[0] = person.names[0].substring(1);
        }

        person.facesRight = (byte) (line.charAt(12) - 48);
        if (placed != 0) {
            if (line.charAt(10) == '0') {
                person.side = 0;
            } else {
                person.side = 1;
            }

            if (person.facesRight == 0) {
                person.facing = 10;
            } else {
                person.facing = 11;
            }

            person.index = person.facing;
            AnimatedSprite entry;
            if ((entry = SpriteCache.loadEntry(person.title)) != null) {
                person.cachedWidth = entry.width;
                person.cachedHeight = entry.height;
            } else {
                person.cachedWidth = 0;
                person.cachedHeight = 0;
            }

            // The grid cell is converted to a pixel anchor and written back into column and row.
            // After that, column and row hold the home pixel position used by return moves and hit
            // tests.
            person.prevX = this.getPosition(person.column, person.row)[0] + person.cachedWidth / 2 - 8;
            person.prevY = this.getPosition(person.column, person.row)[1] + (person.cachedHeight + 1) / 2;
            person.column = person.prevX;
            person.row = person.prevY;
        }

        return person;
    }

    /**
     * Returns 0 for lines this screen does not handle, 1 when the line was consumed, and -1 or -2 after
     * switching MainCanvas.currentScreen, so takeMessages stops feeding this instance.
     */
    private byte parseCommand(String line) {
        // Queues an animation record stamped with the current frame, closes the menu and
        // countdown, and drops any target selection.
        if (line.startsWith("<r>act")) {
            this.active = false;
            MainCanvas.loadingState = -1;
            this.menuIndex = -1;
            this.countdown = -1;
            RecordParser record;
            (record = new RecordParser()).parseRecord(line, MainCanvas.frameTick);
            this.actions.addElement(record); //聚集攻击动作
            if (this.mode != -1) {
                this.clearTargets();
            }
            return 1;
        } else if (line.equals("<r>fight")) {
            this.countdown = 25;
            if (!MainCanvas.autoFight) {
                this.menuIndex = 0; // 显示菜单
                this.active = true;
            }
            return 1;
        } else if (line.startsWith("<r>combat")) {
            BattleScreen next;
            (next = new BattleScreen()).background = this.background;
            next.retainedValue = this.retainedValue;
            next.retainedExtra = this.retainedExtra;
            MainCanvas.popup = null;
            next.combatId = (short) Integer.parseInt(line.substring(10));
            MainCanvas.currentScreen = next;
            MainCanvas.panels.removeAllElements();
            return -1;
        } else if (line.startsWith("<r>fmenu")) {
            if (!MainCanvas.autoFight) {
                this.menuIndex = 0;
                this.active = true;
            }
            MainCanvas.commandStack.removeAllElements();
            return 1;
        } else if (line.startsWith("<r>cnt")) {
            MainCanvas.inputLocked = false;
            MainCanvas.loadingState = -1;
            return 1;
        } else if (line.startsWith("<r>select")) {
            this.mode = (byte) (line.charAt(9) - 48); // 选择对象类型
            if (this.mode != 2 && this.mode != 3) {
                if (this.mode == 7) {
                    this.actionPrefix = line.substring(11) + " ";
                    this.active = true;
                    this.selectedIndex = 0;
                    SpriteCache person = (SpriteCache) this.persons.elementAt(this.selectedIndex);
                    MainCanvas.sendCommand(this.actionPrefix + person.npcId);
                    this.clearTargets();
                    this.active = false;
                    MainCanvas.commandStack.removeAllElements();
                    this.togglePetMenu();
                } else {
                    this.actionPrefix = line.substring(11) + " ";
                    this.active = true;
                    this.selectedIndex = 0;
                    // When no person matches, the menu reopens at entry 0 and a notice is queued.
                    if (this.findTarget(this.mode, true) == null) {
                        this.menuIndex = 0;
                        this.actionPrefix = null;
                        MainCanvas.messageQueue.addElement("<pmg>没有合适的对象");
                    }
                }
            } else {
                MainCanvas.sendCommand(line.substring(11));
                this.togglePetMenu();
            }
            return 1;
        } else if (line.startsWith("<r>step")) {
            SpriteCache person;
            if ((person = this.findPerson(Integer.parseInt(line.substring(8)))) != null) {
                person.prevX = person.column + 16 * (person.facesRight * 2 - 1);
            }
            return 1;
        } else if (line.startsWith("<r>lm")) {
            MainCanvas.instance.startTokens(line, 6, ",");
            SpriteCache person;
            if ((person = this.findPerson(Integer.parseInt(MainCanvas.instance.nextToken()))) != null) {
                person.hp = Integer.parseInt(MainCanvas.instance.nextToken());
                person.speed = Integer.parseInt(MainCanvas.instance.nextToken());
            }
            return 1;
        } else if (line.startsWith("<r>auto")) { //自动战斗
            if (line.charAt(8) == '1') { // 自动战斗开始
                MainCanvas.autoFight = true;
                MainCanvas.showDialog("<msg>开始自动战斗");
                this.menuIndex = -1;
                this.mode = -1;
                this.clearTargets();
            } else {
                MainCanvas.autoFight = false; // 自动战斗关闭
                MainCanvas.showDialog("<msg>自动战斗已经关闭");
            }
            return 1;
        } else if (line.startsWith("<r>walk") || line.startsWith("<r>follow")) {
            MainCanvas.currentScreen = new PixelCipher();
            System.gc();
            return -2;
        } else if (line.startsWith("<r>person")) {
            this.persons.addElement(this.parsePerson(line));
            return 1;
        } else if (line.startsWith("<r>skill")) {
            if (line.length() < 10) {
                this.skillName = null;
            } else {
                this.skillName = line.substring(9);
            }
            return 1;
        } else if (line.startsWith("<r>item")) {
            if (line.length() < 9) {
                this.itemName = null;
            } else {
                this.itemName = line.substring(8);
            }
            return 1;
        } else if (line.startsWith("<r>ownpet")) { // 宠物的id
            this.ownPetId = Integer.parseInt(line.substring(9));
            return 1;
        } else if (line.startsWith("<r>peti")) {
            if (line.length() >= 8) {
                line.substring(7);
            }
            return 1;
        } else if (line.startsWith("<r>pets")) { // 宠物的技能
            if (line.length() < 8) {
                this.petSkill = null;
            } else {
                this.petSkill = line.substring(7);
            }
            return 1;
        } else if (line.startsWith("<r>endfight")) { //结束战斗
            this.fightEnded = true;
            return 1;
        } else if (line.startsWith("<r>quake")) { //地震
            if (this.skipQuake) {
                this.skipQuake = false;
                return 1;
            }
            MainCanvas.instance.startTokens(line, 9, ",");
            MainCanvas.shakeX = Integer.parseInt(MainCanvas.instance.nextToken());
            MainCanvas.shakeY = Integer.parseInt(MainCanvas.instance.nextToken());
            return 1;
        } else if (line.startsWith("<r>dXYZ")) {
            // 设置人物的坐标
            MainCanvas.instance.startTokens(line, 8, ",");
            SpriteCache person = this.findPerson(Integer.parseInt(MainCanvas.instance.nextToken()));
            int column = Integer.parseInt(MainCanvas.instance.nextToken());
            int row = Integer.parseInt(MainCanvas.instance.nextToken());
            if (person != null) {
                person.column = this.getPosition(column, row)[0];
                person.row = this.getPosition(column, row)[1];
            }
            // The fourth token is optional. When it is not a number, the default facing is 11 for
            // side 0 and 10 otherwise.
            try {
                person.index = Integer.parseInt(MainCanvas.instance.nextToken());
            } catch (NumberFormatException e) {
                if (person.side == 0) {
                    person.index = 11;
                } else {
                    person.index = 10;
                }
            }
            return 1;
        } else if (line.startsWith("<r>emotion")) {
            MainCanvas.instance.startTokens(line, 11, ",");
            SpriteCache person;
            if ((person = this.findPerson(Integer.parseInt(MainCanvas.instance.nextToken()))) == null) {
                return 0;
            }
            person.segmentIndex = Integer.parseInt(MainCanvas.instance.nextToken());
            person.parseSegments(MainCanvas.instance.nextToken());
            if ("n".equals(MainCanvas.instance.nextToken())) { // 固定气泡位置
                person.lastX = person.prevX - person.segments[0].lineWidth / 2 + 8;
                person.lastY = person.prevY - 16;
            }
            return 1;
        } else {
            return 0;
        }
    }

    /**
     * Leaves target mode and removes every cursor, but keeps selectedIndex.
     */
    private void clearTargets() {
        this.mode = -1;
        int size = this.persons.size();
        int i = 0;
        while (i < size) {
            SpriteCache person;
            (person = (SpriteCache) this.persons.elementAt(i)).isTargeted = false;
            ++i;
        }
    }

    /**
     * Returns the first person with the id. When none matches it returns the last person in the
     * list, and null only when the list is empty.
     */
    private SpriteCache findPerson(int npcId) {
        SpriteCache targetPerson = null;
        int size = this.persons.size();
        for (int i = 0; i < size; ++i) {
            targetPerson = (SpriteCache) this.persons.elementAt(i);
            if (npcId == targetPerson.npcId) {
                return targetPerson;
            }
        }
        return targetPerson;
    }

    /**
     * Negative columns are relative to the person whose id is in row: -1 the head, -2 the chest,
     * others the feet. Columns 0 to 21 give a cell centre, 22 to 43 give the top-left corner of
     * cell (column-22, row-26), and larger values give 0, 0. For example, on a 240 by 320 screen,
     * cell 3, 5 gives 45, 70.
     */
    private int[] getPosition(int column, int row) {
        int[] position = new int[2];
        if (column < 0) { // 在指定角色身边
            SpriteCache target;
            position[0] = (target = this.findPerson(row)).prevX - target.cachedWidth / 2;
            if (column == -1) { // 在头上
                position[1] = target.prevY - target.cachedHeight;
            } else if (column == -2) { // 在胸部
                position[1] = target.prevY - target.cachedHeight / 2;
            } else { // 在脚下
                position[1] = target.prevY;
            }
        } else if (column < 22) {
            position[0] = marginX + cellWidth * column + (cellWidth >> 1);
            position[1] = marginY + cellHeight * row + (cellHeight >> 1);
        } else if (column < 44) {
            position[0] = marginX + cellWidth * (column - 22);
            position[1] = marginY + cellHeight * (row - 26);
        }
        return position;
    }
}
