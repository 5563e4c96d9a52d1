/*
 * Shows a menu or message panel that is built from a markup string. parseFlags reads the
 * "(name:value)" options, splits the header and item text into TextLayout rows through
 * appendItems, and sets listTop, listBottom and totalHeight. render then draws the panel on each
 * frame from those bounds. It also records lastVisible, contentHeight and the arrow positions,
 * which handleKey and handlePointer use for paging and hit tests. The panel closes by removing
 * itself from MainCanvas.panels and clearing MainCanvas.active, either directly or by sending a
 * command or recording a choice first.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuPanel implements Renderable {
    /**
     * Holds the TextLayout rows built by appendItems; render, handleKey and the page-up walk cast
     * each element back to TextLayout.
     */
    public Vector items;
    public byte layoutType;
    public String[] menuNames;
    public char groupCode;
    public String footerText;
    /**
     * Sum of headerHeight and every row height, built in parseFlags and appendItems. Arrows and
     * line scrolling apply only when it exceeds listBottom - listTop.
     */
    public int totalHeight;
    public ListItem subMenu;
    /**
     * Index of the first row drawn when not in reveal mode; handleKey moves it by lines or pages.
     */
    public int firstVisible;
    /**
     * -1000 marks an arrow that render has not drawn, and handlePointer hit-tests an arrow only
     * when its value is 0 or more.
     */
    public int upArrowY = -1000;
    public int downArrowY = -1000;
    public int contentWidth;
    public TextLayout header = null;
    /**
     * Top edge of the row area; render moves it down by headerHeight once so the header sits just
     * above the rows.
     */
    public int listTop;
    public int listBottom;
    public int contentHeight;
    /**
     * Index of the last row fully drawn, written by render and read by handleKey to decide whether
     * more rows follow.
     */
    public int lastVisible;
    public int headerHeight;
    public String[] softKeys;
    /**
     * Only 'l', 'c' and 'r' change header placement in render; any other value, including the
     * constructor's 'm', keeps the header at padding with full width.
     */
    public char align;
    /**
     * Set by "(a)": appendItems marks each row with scrollMode 2, and any key press clears the
     * flag.
     */
    public boolean keepSelection = false;
    /**
     * Set by "(w)": render reveals rows from the top one at a time until all are shown or a key
     * cancels it.
     */
    public boolean scrolling = false;
    public int scrollCounter = 2;
    public int visibleCount;
    public String buttonName;
    /**
     * Static, so a sprite loaded by one panel is reused by every later panel.
     */
    public static AnimatedSprite okIcon;
    /**
     * render treats 100, -3 and -1 as distinct box styles, and any other value as the default box.
     */
    public int state;
    /**
     * Prepended to every command this panel sends or records.
     */
    public String prefixText = "";
    public String touName;
    /**
     * Guards the one-time shift of listTop by headerHeight in render.
     */
    public boolean headerAdded;


    /**
     * Sent when paging past the last row (rightTarget) or above the first row (leftTarget); the
     * text minus its first character goes to PixelCipher.lastInput.
     */
    public String rightTarget;
    public String leftTarget;

    public int padding;

    public boolean showMascot;


    /**
     * The drawing order is background, mascot, header, list box, rows, arrows, footer and soft
     * keys, with the submenu last so it lies on top. The static TextLayout.outlined and
     * blinkEnabled flags are cleared at the end so they do not leak into other drawing.
     */
    public final void render(Graphics g) {
        int dy = 0;

        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (touName != null) {
            MainCanvas.instance.drawBackground(g, touName, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
        if (header != null && !headerAdded) {
            listTop += headerHeight;
            headerAdded = true;
        }

        // dy is the mascot's top. Example: with listTop 200 and listBottom 290 the height is 90,
        // which is not over 100, so dy = 290 - 176 = 114. It is clamped to 0 for short screens.
        if (listBottom - listTop > 100) {
            dy = listTop - 74;
        } else {
            dy = listBottom - 176;
        }
        if (dy < 0) {
            dy = 0;
        }


        if (showMascot) {
            // Hours 6 to 17 use the "mm1" set and other hours use "mm2". The overlay image shows
            // only while frameTick % 50 is 0, 1 or 2, which is 3 ticks out of every 50.
            if (MainCanvas.timeOfDay >= 6 && MainCanvas.timeOfDay < 18) {
                g.drawImage(MainCanvas.getImage("mm1"), contentWidth + padding - 136, dy, Graphics.TOP | Graphics.LEFT);
                if (MainCanvas.frameTick % 50 < 3) {
                    g.drawImage(MainCanvas.getImage("mmy1"), contentWidth + padding - 136 + 58, dy + 42, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                g.drawImage(MainCanvas.getImage("mm2"), contentWidth + padding - 136, dy, Graphics.TOP | Graphics.LEFT);
                if (MainCanvas.frameTick % 50 < 3) {
                    g.drawImage(MainCanvas.getImage("mmy2"), contentWidth + padding - 136 + 52, dy + 39, Graphics.TOP | Graphics.LEFT);
                }
            }
        }


        if (header != null) {
            header.scrollMode = 0;
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            int drawWidth = contentWidth;
            int boxX = padding;
            int textX = padding;
            // Example: with contentWidth 224 and lineWidth 100, 'c' puts the text at padding + 62
            // in a full-width box, and 'r' puts both box and text at padding + 124 with a box 100
            // wide.
            switch (align) {
                case 'l':
                    boxX = padding;
                    textX = padding;
                    drawWidth = header.lineWidth;
                    break;
                case 'c':
                    boxX = padding;
                    textX = padding + ((contentWidth - header.lineWidth) / 2);
                    drawWidth = contentWidth;
                    break;
                case 'r':
                    boxX = padding + (contentWidth - header.lineWidth);
                    textX = padding + (contentWidth - header.lineWidth);
                    drawWidth = header.lineWidth;
                    break;
            }

            // States -1 and -3 draw the header text with no box behind it.
            if (state != -1 && state != -3)
                MainCanvas.instance.drawBox(g, boxX - 5, listTop - headerHeight - 4, drawWidth + 10, headerHeight);

            // A header wider than the content is clipped to contentWidth and drawn from padding
            // with the last drawText argument set to true. A header that fits uses the aligned
            // position and false.
            if (header.lineWidth > contentWidth) {
                header.clipWidth = contentWidth;
                header.drawText(g, 0xFFFFFF, padding, listTop - headerHeight, true);
            } else {
                header.clipWidth = drawWidth;
                header.drawText(g, 0xFFFFFF, textX, listTop - headerHeight, false);
            }


        }
        // 100 draws a filled rectangle with a border, -3 tiles the "tou5" background, -1 draws no
        // box, and any other state uses drawBox.
        if (state == 100) {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(5786911);
            g.fillRect(padding - 5, listTop - 2, contentWidth + 10, listBottom - listTop + 2);
            g.setColor(16710297);
            g.drawRect(padding - 5, listTop - 2, contentWidth + 10, listBottom - listTop + 2);

        } else if (state == -3)
            MainCanvas.instance.drawBackground(g, "tou5", padding, listTop - 2, contentWidth, listBottom - listTop + 2);
        else if (state != -1) {
            MainCanvas.instance.drawBox(g, padding - 5, listTop - 2, contentWidth + 10, listBottom - listTop + 4);

        }
        int lineIndex = 0;

        // contentHeight is rebuilt on every frame from the rows actually drawn. handleKey reads it
        // afterwards to limit page-down scrolling.
        contentHeight = 0;

        // scrollCounter is incremented before the test and then reset to 0, so visibleCount grows
        // by one on each frame until it reaches items.size(), when reveal mode ends.
        if (scrolling) {

            scrollCounter++;
            if (scrollCounter >= 0) {
                if (visibleCount < items.size()) {
                    if (contentHeight <= listBottom - listTop) {
                        visibleCount++;
                    }
                } else {
                    scrolling = false;
                }
                scrollCounter = 0;
            }
            // Reveal mode always starts at row 0 and ignores firstVisible. It stops at the first
            // row that would overflow the list area. lastVisible is forced to the last index, so
            // no down arrow shows while rows are appearing.
            for (int i = 0; i < visibleCount; i++) {
                TextLayout item = (TextLayout) items.elementAt(i);
                item.scrollMode = 1;
                item.revealWidth = 1000;
                item.clipWidth = contentWidth;
                if (contentHeight + item.lineHeight > listBottom - listTop)
                    break;
                item.drawText(g, 0, padding, listTop + contentHeight, false);
                contentHeight += item.lineHeight;
            }
            lastVisible = items.size() - 1;
        } else {
            // playMode records whether a drawn row is already in scrollMode 1. The first mode-2
            // row met while it is false is promoted to mode 1, so at most one row is promoted per
            // frame. If no drawn row ends in mode 1, keepSelection is cleared.
            boolean playMode = false;
            if (lineIndex < firstVisible) {
                lineIndex = firstVisible;
            }
            // Rows are drawn from firstVisible until the items run out or the next row would cross
            // listBottom, so lastVisible ends on the last row that fully fits.
            while (contentHeight <= listBottom - listTop && lineIndex != items.size()) {
                TextLayout item = (TextLayout) items.elementAt(lineIndex);
                if (!keepSelection)
                    item.scrollMode = 0;
                if (item.scrollMode == 1)
                    playMode = true;
                if (item.scrollMode == 2 && !playMode) {
                    playMode = true;
                    item.scrollMode = 1;
                }
                if (listTop + contentHeight + item.lineHeight > listBottom)
                    break;
                // Each row is clipped to the list rectangle so wide text cannot spill past the
                // box.
                g.setClip(padding, listTop, contentWidth, listBottom - listTop);
                item.clipWidth = contentWidth;
                item.drawText(g, 0, padding, listTop + contentHeight, false);
                contentHeight += item.lineHeight;
                lastVisible = lineIndex;
                lineIndex++;
            }
            if (!playMode)
                keepSelection = false;
        }

        // arrowOffset makes the arrows bob by 0 to 3 pixels. Example: with listTop 100 and
        // frameTick 6 the offset is 2, so upArrowY = 101, and the down arrow moves the opposite
        // way.
        if (totalHeight > listBottom - listTop) {
            int arrowOffset = MainCanvas.frameTick % 4;
            if (firstVisible > 0) {
                upArrowY = listTop - arrowOffset + 3;
                MainCanvas.instance.drawArrow(g, contentWidth, upArrowY, 2);
            }
            if (lastVisible < items.size() - 1) {
                downArrowY = listBottom - 12 + arrowOffset;
                MainCanvas.instance.drawArrow(g, contentWidth, downArrowY, 3);
            }
        }
        if (footerText != null) {
            MainCanvas.instance.drawBox(g, padding - 5, listBottom - 1, contentWidth + 10, MainCanvas.fontHeight + 6);
            g.setColor(0xd85f7e);
            g.fillRect(padding, listBottom + 2, contentWidth, MainCanvas.fontHeight);
            g.setColor(0xffffff);
            g.drawString(footerText, MainCanvas.screenWidth / 2, listBottom + 2, Graphics.TOP | Graphics.HCENTER);

            // buttonName comes from the "button" setting, or "15" when that is empty. Because
            // okIcon is static and is loaded only while it is null, a later change to the setting
            // does not replace the sprite already loaded.
            buttonName = MainCanvas.loadSetting("button");
            if (buttonName == null || "".equals(buttonName)) {
                buttonName = "15";
            }
            // On the first frame with a footer the sprite is only loaded and nothing is drawn; it
            // appears from the next frame.
            if (okIcon == null) {
                okIcon = SpriteCache.loadEntry(buttonName);
            } else {
                okIcon.drawFrame(g, MainCanvas.screenWidth - 33, 12 + listBottom + 2, 0, MainCanvas.frameTick);
            }
        }

        // Entries 1 and 3 of softKeys are the labels shown; handleKey runs entries 0 and 2.
        if (softKeys != null)
            MainCanvas.instance.drawSoftKeys(g, softKeys[1], softKeys[3], (layoutType == 2));
        if (subMenu != null) {
            subMenu.render(g);
        }
        TextLayout.outlined = false;
        TextLayout.blinkEnabled = false;
    }

    /**
     * Reads the option groups written as "(name:value)" that follow the first four characters of
     * braceContent, up to the text length that TextUtil.measure reports. It then sets up the
     * header, the items and the vertical bounds of the list. The loop stops when no closing ')' is
     * left, because indexOf returns -1 and the next position becomes 0.
     */
    public final void parseFlags(String braceContent) {
        int contentLength = TextUtil.measure(braceContent);
        int idx = 0;
        for (int brace = 4; brace > 0 && brace < contentLength; brace = braceContent.indexOf(')', brace) + 1) {
            // "(cc:" is not caught here because its third character is 'c', not ':'.
            if (braceContent.startsWith("(c:", brace)) {
                String subContent = braceContent.substring(brace + 3, braceContent.indexOf(')', brace));
                int pipe1 = subContent.indexOf('|');
                // The soft keys split at the first '|' only when '[' follows it; otherwise they
                // split at the next '|'. Example: "a|b|[x]" gives left "a|b" and right "[x]". A
                // '|' at position 0 does not count, so the whole text goes left.
                if (pipe1 > 0) {
                    if (pipe1 < subContent.length() - 1 && subContent.charAt(pipe1 + 1) != '[')
                        pipe1 = subContent.indexOf('|', pipe1 + 1);
                    softKeys = TextUtil.makeSoftKeys(subContent.substring(0, pipe1), subContent.substring(pipe1 + 1));
                } else {
                    softKeys = TextUtil.makeSoftKeys(subContent, "");
                }
            } else if (braceContent.startsWith("(i)", brace)) {
                layoutType = 0;
                state = 0;
            } else if (braceContent.startsWith("(mm)", brace)) {
                // "(mm)" and "(_)" set idx to 1, which turns off the vertical centring below and
                // turns on the footer clamp.
                showMascot = true;
                idx = 1;
            } else if (braceContent.startsWith("(x:", brace)) {
                prefixText = braceContent.substring(brace + 3, braceContent.indexOf(')', brace));
            } else if (braceContent.startsWith("(g:", brace)) {
                groupCode = braceContent.charAt(brace + 3);
            } else if (braceContent.startsWith("(im:", brace)) {
                // The whole markup string, not just this option, is handed to the chat manager.
                TextUtil.chatManager.receiveMessage(braceContent, true);
            } else if (braceContent.startsWith("(_)", brace)) {
                idx = 1;
            } else if (braceContent.startsWith("(t:", brace)) {
                align = braceContent.charAt(brace + 3);
            } else if (braceContent.startsWith("(a)", brace)) {
                keepSelection = true;
            } else if (braceContent.startsWith("(w)", brace)) {
                scrolling = true;
                visibleCount = 0;
            } else if (braceContent.startsWith("(tou:", brace)) {
                // Only "3", "5" and "7" are kept, as "tou3", "tou5" and "tou7"; any other value
                // clears the background.
                touName = braceContent.substring(brace + 5, braceContent.indexOf(")", brace));
                if ("3".equals(touName) || "5".equals(touName) || "7".equals(touName))
                    touName = "tou" + touName;
                else
                    touName = null;
            } else if (braceContent.startsWith("(u)", brace)) {
                // "(u)" is accepted but changes nothing here
            } else if (braceContent.startsWith("(l:", brace)) {
                leftTarget = braceContent.substring(brace + 3, braceContent.indexOf(')', brace));
            } else if (braceContent.startsWith("(r:", brace)) {
                rightTarget = braceContent.substring(brace + 3, braceContent.indexOf(')', brace));
            } else if (braceContent.startsWith("(cc:", brace)) {
                // Each token from MainCanvas.nextToken becomes a submenu name. The soft keys are
                // replaced with a fixed pair, and the left key later opens the submenu built from
                // menuNames.
                String optionText = braceContent.substring(brace + 4, braceContent.indexOf(')', brace));
                Vector options = new Vector();
                MainCanvas.instance.startTokens(optionText, 0, "|[");
                String optionName;
                while ((optionName = MainCanvas.instance.nextToken()) != null) {
                    options.addElement(optionName);
                }
                if (options.size() > 0) {
                    menuNames = new String[options.size()];
                    options.copyInto(menuNames);
                }
                softKeys = TextUtil.makeSoftKeys("[]{ok}操作", "[cl]{del}返回");
            }
        }


        // groupCode 0 clears MainCanvas.commandStack, 'X' records nothing and resets it to 0, and
        // any other code records the whole markup with MainCanvas.recordMenu.
        if (groupCode == 0) {
            MainCanvas.commandStack.removeAllElements();
        } else if (groupCode == 'X') {
            groupCode = 0;
        } else {
            MainCanvas.recordMenu(braceContent, groupCode);
        }

        // This replaces the constructor's provisional width. Example: a 240-pixel screen gives
        // contentWidth 240 - 16 = 224.
        padding = 8;
        contentWidth = MainCanvas.screenWidth - padding * 2;
        // character 29 separates the header text from the item text
        int delimiterIndex = braceContent.indexOf(29, contentLength);
        // The header runs from one character past contentLength up to the delimiter. headerHeight
        // adds 5 pixels of spacing, and contentLength moves to the delimiter so the item text
        // starts after it. Without a delimiter there is no header and layoutType becomes 1.
        if (delimiterIndex > -1) {

            header = new TextLayout();
            header.encodeTextChunk(braceContent.substring(contentLength + 1, delimiterIndex), 0, 10000, '0', '0');
            headerHeight = header.lineHeight + 5;
            totalHeight += headerHeight;
            TextUtil.chatLog.addMessage(braceContent.substring(1 + contentLength, delimiterIndex), '9', 0, null, null);
            contentLength = delimiterIndex;
        } else {
            header = null;
            layoutType = 1;
        }

        String menuContent = braceContent.substring(contentLength + 1);
        totalHeight += appendItems(menuContent, '0', contentWidth);
        TextUtil.chatLog.addMessage(menuContent, '9', 0, null, null);
        // listBottom leaves one font line plus 9 pixels at the bottom for the soft keys. The area
        // is at least three font lines tall, plus the header when there is one.
        listBottom = MainCanvas.screenHeight - MainCanvas.fontHeight - 9;
        if (totalHeight > MainCanvas.fontHeight * 3) {
            listTop = listBottom - totalHeight;
        } else {
            listTop = listBottom - MainCanvas.fontHeight * 3;
            if (header != null) {
                listTop -= headerHeight;
            }
        }
        // extra is the free space below screenHeight - 30, reduced by a font line when a footer
        // will be drawn. Example: with screenHeight 320 and fontHeight 16, listBottom is 295.
        // totalHeight 80 gives extra 210, or 194 without soft keys, so both edges move up 97.
        int extra = (MainCanvas.screenHeight - 30) - (listBottom - listTop);
        if (softKeys == null) {
            footerText = "按 5 键继续";
            extra -= MainCanvas.fontHeight;
        }
        if (idx == 0 && extra > 0) {
            listTop -= extra / 2;
            listBottom -= extra / 2;
        }
        // With "(mm)" or "(_)" and a footer, listBottom is capped at screenHeight - 2 * fontHeight
        // - 5 and listTop moves by the same amount. Example: with 320 and 16 the cap is 283, so
        // both edges rise 12.
        if (idx == 1 && footerText != null && listBottom > (MainCanvas.screenHeight - 2 * MainCanvas.fontHeight) - 5) {
            listTop -= listBottom - ((MainCanvas.screenHeight - 2 * MainCanvas.fontHeight) - 5);
            listBottom = (MainCanvas.screenHeight - 2 * MainCanvas.fontHeight) - 5;
        }
        // The minimum height is three font lines, plus the header line and a footer line where
        // present. A shorter area grows upward to the minimum; otherwise listTop is reset to
        // exactly totalHeight above listBottom. Because totalHeight includes headerHeight,
        // render's later shift of listTop leaves room for exactly the rows.
        int minHeight = MainCanvas.fontHeight * 3;
        if (header != null) {
            minHeight += header.lineHeight;
        }
        if (softKeys == null) {
            minHeight += MainCanvas.fontHeight;
        }
        if (listBottom - listTop < minHeight) {
            listTop = listBottom - minHeight;
        } else {
            listTop = listBottom - totalHeight;
        }
        if (listTop < 10) {
            listTop = 10;
        }
    }


    /**
     * Splits content into TextLayout rows and adds them to items. It returns the height added and
     * also adds that height to totalHeight. A caller's "totalHeight += appendItems(...)" still
     * counts it once, because Java reads the left operand before the call. A style carries over
     * from one chunk to the next through TextLayout.currentStyle.
     */
    public final int appendItems(String content, char style, int wrapWidth) {
        // The static TextLayout flags are reset so styles from earlier text do not carry into
        // these rows.
        TextLayout.outlined = false;
        TextLayout.blinkEnabled = false;
        int i = 0;
        int addedHeight = 0;
        char baseStyle = style;
        TextLayout.hasColorOverride = false;
        TextLayout.blinkLocked = false;
        while (i < content.length()) {
            TextLayout item = new TextLayout();
            // encodeTextChunk returns the index where the next row starts, and the loop ends once
            // that index reaches the content length.
            i = item.encodeTextChunk(content, i, wrapWidth, style, baseStyle);
            style = TextLayout.currentStyle;
            addedHeight += item.lineHeight;
            totalHeight += item.lineHeight;
            // Mode 2 lets render promote one of these rows to mode 1 while keepSelection holds.
            if (keepSelection)
                item.scrollMode = 2;
            items.addElement(item);
        }
        return addedHeight;
    }

    /**
     * A lone ESC character records the choice under prefixText and groupCode instead of sending
     * anything. Other text is transformed and sent only when something is left. Either way the
     * panel closes.
     */
    private void runCommand(String cmd) {
        if (cmd.equals("\u001b")) {
            MainCanvas.recordChoice(prefixText, groupCode);
        } else {
            String cleaned = MainCanvas.transformText(cmd);
            if (cleaned.length() > 0)
                MainCanvas.sendCommand(cleaned);
        }
        MainCanvas.active = false;
        MainCanvas.panels.removeElement(this);


    }


    /**
     * Example: names {"A","B"} give "<menu(s)(nonum)>|A|B", which handleKey passes to
     * MainCanvas.createMenu. The caller checks that menuNames is not null.
     */
    private String buildMenuText() {
        StringBuffer menuText = new StringBuffer("<menu(s)(nonum)>");
        for (int i = 0; i < menuNames.length; i++) {
            menuText.append('|');
            menuText.append(menuNames[i]);
        }
        return menuText.toString();
    }


    /**
     * Ignores the queue and always returns 0.
     */
    public final byte takeMessages(Vector queue) {
        return 0;
    }


    /**
     * contentWidth here is provisional, because parseFlags sets it again from padding.
     */
    public MenuPanel() {
        align = 'm';
        headerAdded = false;
        contentWidth = MainCanvas.screenWidth - 20;
        touName = null;
        items = new Vector();
    }

    /**
     * Always returns -1000. A key first only cancels keepSelection or reveal mode; otherwise an
     * open submenu takes the key. Action 1 scrolls up a line, 6 down a line, 2 pages up or fires
     * leftTarget, and 5 pages down or fires rightTarget; any other action uses the soft keys or
     * closes the panel.
     */
    public final int handleKey(int key) {
        int action;
        // Both latches are cleared before the key is mapped, so earlier presses do not carry into
        // this one.
        MainCanvas.moveLatch = false;
        MainCanvas.selectLatch = false;
        action = MainCanvas.mapKey(key);

        int menuStatus = -1000;
        if (keepSelection) {
            keepSelection = false;
        } else if (scrolling) {
            scrolling = false;
        } else if (subMenu != null) {

            // -7 closes only the submenu. -6 or FIRE sends prefixText plus the transformed text of
            // the chosen row and closes the whole panel. Other keys move the selection.
            if (key == -7) {
                subMenu = null;
            } else if ((key == -6) || (action == Canvas.FIRE)) {
                StringBuffer strBuf = new StringBuffer();
                strBuf.append(prefixText);
                ListItem item = subMenu;
                // The chosen option index is selectedIndex plus headerCount in the submenu.
                TextLayout selectedItem = (TextLayout) (item).items.elementAt((item).selectedIndex + item.headerCount);
                selectedItem.rawText = MainCanvas.transformText(selectedItem.rawText);
                strBuf.append(selectedItem.rawText);
                MainCanvas.sendCommand(strBuf.toString());
                subMenu = null;
                MainCanvas.active = false;
                MainCanvas.panels.removeElement(this);

            } else {
                subMenu.moveSelection(subMenu, action);
            }

        } else if (action == 1) {

            // Line scrolling works only when the content overflows the area, and the line-down
            // branch also stops once the last row has been drawn.
            if (totalHeight > listBottom - listTop && firstVisible > 0) {
                firstVisible--;
            }

        } else {
            if (action == 6) {

                if (totalHeight > listBottom - listTop && lastVisible < items.size() - 1) {
                    firstVisible++;
                }

            } else {
                if (action == 2) {

                    // Page up walks back from the row before firstVisible, adding row heights
                    // until they pass the area height. Example: rows 20 tall, an area of 50 and
                    // firstVisible 5 give 4 (20), 3 (40), 2 (60), so firstVisible becomes 3.
                    // Reaching row 0 sets it to 0.
                    if (firstVisible > 0) {
                        lastVisible = firstVisible - 1;
                        int usedHeight = 0;

                        while (true) {
                            if (lastVisible < 0) {
                                return menuStatus;
                            }

                            TextLayout layout = (TextLayout) items.elementAt(lastVisible);
                            usedHeight += layout.lineHeight;
                            if (usedHeight > listBottom - listTop) {
                                firstVisible = lastVisible + 1;
                                return menuStatus;
                            }

                            --lastVisible;
                            if (lastVisible < 0) {
                                firstVisible = 0;
                                return menuStatus;
                            }
                        }
                    }

                    // leftTarget fires only when the list is already at the top, and it is cleared
                    // so it is sent once.
                    if (leftTarget != null) {
                        PixelCipher.lastInput = leftTarget.substring(1);
                        MainCanvas.sendCommand(leftTarget);
                        leftTarget = null;
                        MainCanvas.panels.removeElement(this);
                        MainCanvas.active = false;

                    }

                } else {
                    if (action == 5) {

                        // Example: 10 rows with rows 0 to 3 drawn gives pageRows 4 and
                        // firstVisible 4; if rows 4 to 7 are drawn next, firstVisible 8 is capped
                        // at 10 - 4 = 6. Each press relies on lastVisible from the latest render.
                        if (lastVisible < items.size() - 1) {
                            // Page down keeps the last page full: it holds as many rows as the
                            // page just drawn.
                            int pageRows = lastVisible - firstVisible + 1;
                            firstVisible = lastVisible + 1;
                            if (firstVisible > items.size() - pageRows) {
                                firstVisible = items.size() - pageRows;
                            }
                        } else {

                            // rightTarget fires only when the last row is already shown.
                            if (rightTarget != null) {

                                PixelCipher.lastInput = rightTarget.substring(1);
                                MainCanvas.sendCommand(rightTarget);
                                rightTarget = null;
                                MainCanvas.panels.removeElement(this);
                                MainCanvas.active = false;
                            }

                        }

                    } else {

                        // Without soft keys, the panel that shows the footer prompt, any other key
                        // closes the panel and records the choice when a group code is set. With
                        // soft keys, -6 opens the submenu or runs entry 0, and -7 runs entry 2.
                        if (softKeys == null) {
                            if (groupCode > 0) {
                                MainCanvas.recordChoice(prefixText, groupCode);
                            }
                            MainCanvas.panels.removeElement(this);
                            MainCanvas.active = false;

                        } else {

                            if (softKeys != null) {
                                if ((softKeys[1] != null) && (key == -6)) {
                                    if (menuNames != null) {

                                        subMenu = MainCanvas.createMenu(buildMenuText(), false);

                                    } else {
                                        runCommand(new StringBuffer().append(prefixText).append(softKeys[0]).toString());
                                    }

                                }

                                if ((softKeys[3] != null) && (key == -7)) {
                                    runCommand(new StringBuffer().append(prefixText).append(softKeys[2]).toString());

                                }
                            }

                        }
                    }
                }
            }
        }
        return menuStatus;
    }

    /**
     * A touch on a soft key, an arrow or, with no submenu, anywhere else becomes a key press. With
     * a submenu, the first tap on a row selects it and a second tap confirms it. A null touch
     * checks for a long press on a submenu row. The touch is returned only when it is null and no
     * touch is pending; otherwise the result is null.
     */
    public final int[] handlePointer(int[] touch) {
        if (touch != null) {

            if (MainCanvas.isLeftSoftKeyTouched(touch)) {
                MainCanvas.pendingTouch = null;
                handleKey(-6);
                return null;

            }

            if (MainCanvas.isRightSoftKeyTouched(touch)) {

                MainCanvas.pendingTouch = null;
                handleKey(-7);
                return null;
            }


            // The arrow hit boxes are 40 pixels wide at the right edge and start 10 pixels above
            // the arrow. The up box is 28 tall and the down box 38, and the same key codes feed
            // handleKey's page-up and page-down paths.
            if ((upArrowY >= 0) && MainCanvas.hitTest(touch, MainCanvas.screenWidth - 40, upArrowY - 10, 40, 28)) {
                handleKey(MainCanvas.instance.getKeyCode(2));
                MainCanvas.pendingTouch = null;
                return null;

            }

            if ((downArrowY >= 0) && MainCanvas.hitTest(touch, MainCanvas.screenWidth - 40, downArrowY - 10, 40, 38)) {
                handleKey(MainCanvas.instance.getKeyCode(5));
                MainCanvas.pendingTouch = null;
                return null;

            }

            if (subMenu == null) {
                // 53 is the key code of the digit 5, so a tap anywhere does what that key does.
                handleKey(53);
                return null;
            }


            if (subMenu != null) {
                int lineIndex = 0;
                // Row rectangles are stacked from subMenu.itemsTop by adding each row's
                // lineHeight, and every item takes part, from index 0.
                for (int i = 0; i < subMenu.items.size(); i++) {
                    TextLayout item = (TextLayout) subMenu.items.elementAt(i);
                    if (MainCanvas.hitTest(touch, 0, subMenu.itemsTop + lineIndex, subMenu.contentWidth, item.lineHeight)) {
                        if (subMenu.selectedIndex != i)
                            subMenu.selectedIndex = i;
                        else {
                            handleKey(-6);
                        }

                        return null;

                    }
                    lineIndex += item.lineHeight;
                }
            }
            if (MainCanvas.routeTouch(this)) {
                return null;

            }

            return null;

        } else {
            // Holding on a submenu row for more than 7 ticks confirms it as the left soft key
            // would.
            if (MainCanvas.pendingTouch != null) {
                if (subMenu != null) {
                    int lineIndex = 0;
                    for (int i = 0; i < subMenu.items.size(); i++) {
                        TextLayout item = (TextLayout) subMenu.items.elementAt(i);
                        if (MainCanvas.hitTest(MainCanvas.pendingTouch, 0, subMenu.itemsTop + lineIndex, subMenu.contentWidth, item.lineHeight) &&
                                MainCanvas.holdTicks > 7) {
                            handleKey(-6);
                            MainCanvas.pendingTouch = null;
                            return null;
                        }
                        lineIndex += item.lineHeight;
                    }
                }
                return null;
            }
            return touch;
        }
    }

}
