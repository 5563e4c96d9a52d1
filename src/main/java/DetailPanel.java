/*
 * Shows a scrollable list of numeric entries whose values the user raises or lowers by moving
 * points to and from a shared pool, then submits or cancels. loadLayout must run first. It parses
 * option tags, a title, header text and bracketed entries from one message string into the items
 * vector and sizes the panel. render then draws the title, the body frame, the header lines and as
 * many entry rows as fit, and records the row geometry (listTop, visibleCount, lastVisible) that
 * handlePointer and moveSelection read back. Key and touch input change selected, firstVisible and
 * each row's addedPoints, and both closing keys remove the panel from MainCanvas.panels.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class DetailPanel implements Renderable {
    /**
     * Holds headerCount header text layouts first, then one TextLayout per entry row; selected and
     * the submitted payload count rows from index headerCount.
     */
    public Vector items;
    /**
     * Top of the body area; loadLayout sets it to 10, and the first render that has a title moves
     * it down once by headerHeight.
     */
    public int slideY;
    public int bottomY;
    public int contentHeight;
    public int totalHeight;
    /**
     * Absolute item index of the first row to draw; render starts at headerCount when this is
     * lower.
     */
    public int firstVisible;
    /**
     * Item index of the last row fully drawn by the latest render; moveSelection scrolls against
     * this value.
     */
    public int lastVisible;
    /**
     * Row index relative to headerCount, so item headerCount + selected is the highlighted one.
     */
    public int selected;
    public int width;
    public int headerCount;
    public String[] buttonLabels;
    public String prefix = null;
    public char group;
    public int margin;
    /**
     * Chooses the frame style in render: 100 draws a filled rectangle, -3 the tou5 background with
     * no title box, -1 no frame, and any other value a drawn box.
     */
    public int status;
    public byte layoutMode;
    public TextLayout titleItem;
    public char align = 'm';
    public int headerHeight;
    public boolean headerShifted = false;
    public String backgroundImage;
    /**
     * Unspent pool; each point moved onto a row lowers it and each point taken back raises it.
     */
    public int points;
    public String pointsLabel = null;
    public int visibleCount;
    /**
     * Y of each drawn scroll arrow, or -1000 when that arrow was not shown in the latest frame.
     */
    public int upArrowY;
    public int downArrowY;
    public int listTop;

    public DetailPanel() {
        this.width = MainCanvas.screenWidth - 20;
        this.backgroundImage = null;
        this.items = new Vector();
    }

    public final void render(Graphics graphics) {
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        if (this.backgroundImage != null) {
            MainCanvas.instance.drawBackground(graphics, this.backgroundImage, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
        // Runs once per panel: the title sits in the headerHeight band above slideY, so the body
        // is pushed down by that band the first time a title exists.
        if (this.titleItem != null && !this.headerShifted) {
            this.slideY += this.headerHeight;
            this.headerShifted = true;
        }
        if (this.titleItem != null) {
            this.titleItem.scrollMode = 0;
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            int frameW = this.width;
            int frameX = this.margin;
            int textX = this.margin;
            // The frame defaults to the full width at margin, with text at margin ('m'). With
            // width 200, margin 10 and a title 80 wide: 'c' keeps the frame and moves the text to
            // 70; 'l' shrinks the frame to 80 at x 10; 'r' puts both the 80-wide frame and the
            // text at x 130.
            switch (this.align) {
                case 'c':
                    textX = this.margin + ((this.width - this.titleItem.lineWidth) / 2);
                    break;
                case 'l':
                    frameW = this.titleItem.lineWidth;
                    break;
                case 'r':
                    frameX = this.margin + (this.width - this.titleItem.lineWidth);
                    frameW = this.titleItem.lineWidth;
                    textX = this.margin + (this.width - this.titleItem.lineWidth);
                    break;
            }
            if (!((this.status == -1) || this.status == -3)) {
                MainCanvas.instance.drawBox(graphics, frameX - 5, (this.slideY - this.headerHeight) - 4, frameW + 10, this.headerHeight);
            }
            // A title wider than the panel is clipped to the panel width and drawn from the margin
            // with the last flag set, ignoring the alignment chosen above.
            if (this.titleItem.lineWidth > this.width) {
                this.titleItem.clipWidth = this.width;
                this.titleItem.drawText(graphics, 16777215, this.margin, this.slideY - this.headerHeight, true);
            } else {
                this.titleItem.clipWidth = frameW;
                this.titleItem.drawText(graphics, 16777215, textX, this.slideY - this.headerHeight, false);
            }
        }
        if (this.status == 100) {
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            graphics.setColor(5786911);
            graphics.fillRect(this.margin - 5, this.slideY - 2, this.width + 10, (this.bottomY - this.slideY) + 2);
            graphics.setColor(16710297);
            graphics.drawRect(this.margin - 5, this.slideY - 2, this.width + 10, (this.bottomY - this.slideY) + 2);
        } else if (this.status == -3) {
            MainCanvas.instance.drawBackground(graphics, "tou5", this.margin, this.slideY - 2, this.width, (this.bottomY - this.slideY) + 2);
        } else if (this.status != -1) {
            MainCanvas.instance.drawBox(graphics, this.margin - 5, this.slideY - 2, this.width + 10, ((this.bottomY - this.slideY) + 2) + 2);
        }
        // contentHeight is rebuilt each frame as the running y offset below slideY; the body clip
        // keeps lines inside slideY..bottomY.
        this.contentHeight = 0;
        graphics.setClip(this.margin, this.slideY, this.width, this.bottomY - this.slideY);
        this.visibleCount = 0;
        for (int index = 0; index < this.headerCount; index++) {
            TextLayout headerLayout = (TextLayout) this.items.elementAt(index);
            headerLayout.clipWidth = this.width;
            headerLayout.drawText(graphics, 0, this.margin, this.slideY + this.contentHeight, true);
            this.contentHeight += headerLayout.lineHeight;
        }
        int headerY = this.contentHeight;
        // Rows start at firstVisible but never inside the header block.
        int index2 = this.firstVisible < this.headerCount ? this.headerCount : this.firstVisible;
        // listTop keeps the y of the first row so handlePointer can hit-test rows with the same
        // offsets.
        this.listTop = this.slideY + this.contentHeight;
        while (this.contentHeight < this.bottomY - this.slideY) {
            if (index2 >= this.items.size()) {
                break;
            }
            TextLayout rowLayout = (TextLayout) this.items.elementAt(index2);
            rowLayout.clipWidth = this.width;
            // Only whole rows are drawn: a row whose bottom would pass bottomY ends the loop, so
            // visibleCount and lastVisible count fully shown rows only.
            if (this.slideY + this.contentHeight + rowLayout.lineHeight > this.bottomY) {
                break;
            }
            this.visibleCount++;
            graphics.setClip(this.margin, this.slideY, this.width, this.bottomY - this.slideY);
            TextLayout item = (TextLayout) this.items.elementAt(index2);
            // The selected row gets a highlight band. If it carries a ticker panel, that panel is
            // placed so its bottom sits 28 pixels above the screen bottom and is drawn there.
            if (index2 == this.headerCount + this.selected) {
                graphics.setColor(11112142);
                graphics.fillRect(this.margin, this.slideY + this.contentHeight, this.width, item.lineHeight);
                MenuPanel ticker = item.ticker;
                if (ticker != null) {
                    ticker.listTop = (MainCanvas.screenHeight - 28) - ticker.totalHeight;
                    ticker.listBottom = MainCanvas.screenHeight - 28;
                    ticker.render(graphics);
                }
            }
            // The label takes the left three quarters of the width minus 12 pixels, and the value
            // column starts at three quarters; with width 200 the label clip is 138 and the value
            // is drawn at x 150.
            item.clipWidth = ((this.width * 3) / 4) - 12;
            int rowY = this.slideY + this.contentHeight;
            item.drawText(graphics, 0, this.margin, this.slideY + this.contentHeight, index2 == this.headerCount + this.selected);
            this.contentHeight += item.lineHeight;
            graphics.setColor(0);
            // The value is drawn twice, in black offset by one pixel and then in white, for a
            // shadow; anchor 20 is TOP|LEFT, and the y centres the font in the row.
            graphics.drawString(item.rawText, (this.width * 3) / 4 + 1, (rowY + (item.lineHeight / 2)) - (MainCanvas.fontHeight / 2) + 1, 20);
            graphics.setColor(16777215);
            graphics.drawString(item.rawText, (this.width * 3) / 4, (rowY + (item.lineHeight / 2)) - (MainCanvas.fontHeight / 2), 20);
            graphics.setClip(0, 0, this.width, MainCanvas.screenHeight);
            // On adjustable rows, icon 43 at +15 appears only when the row holds points to take
            // back, and icon 44 at +30 only while the pool has points; handlePointer tests the
            // same two 15-pixel zones.
            if (item.adjustable) {
                if (item.addedPoints > 0) {
                    MainCanvas.instance.drawIcon(graphics, ((this.width * 3) / 4) + 15, (rowY + (item.lineHeight / 2)) - 9, 43, false);
                }
                if (this.points > 0) {
                    MainCanvas.instance.drawIcon(graphics, ((this.width * 3) / 4) + 30, (rowY + (item.lineHeight / 2)) - 9, 44, false);
                }
            }
            this.lastVisible = index2;
            index2++;
        }
        // Without a (b:) option the default label is set here, on the first draw.
        if (this.pointsLabel == null) {
            this.pointsLabel = "点数: ";
        }
        graphics.setColor(0);
        // Anchor 33 is BOTTOM|HCENTER, so the pool total sits centred on the bottom edge, shadowed
        // like the row values.
        graphics.drawString(new StringBuffer().append(this.pointsLabel).append(this.points).toString(), (MainCanvas.screenWidth / 2) + 1, MainCanvas.screenHeight - 1, 33);
        graphics.setColor(16777215);
        graphics.drawString(new StringBuffer().append(this.pointsLabel).append(this.points).toString(), MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 2, 33);
        // Arrows are hidden by default by moving their y to -1000; each frame redraws only the
        // ones that apply, and only when the content is taller than the body.
        this.upArrowY = -1000;
        this.downArrowY = -1000;
        if (this.totalHeight > this.bottomY - this.slideY) {
            // frameTick % 4 shifts the arrows by 0 to 3 pixels in a repeating cycle.
            int animOffset = MainCanvas.frameTick % 4;
            if (this.firstVisible > this.headerCount) {
                this.upArrowY = ((this.slideY + headerY) - animOffset) + 3;
                MainCanvas.instance.drawArrow(graphics, this.width, this.upArrowY, 2);
            }
            // The down arrow shows while rows remain past the last fully drawn one.
            if (this.lastVisible < this.items.size() - 1) {
                this.downArrowY = (this.bottomY - 12) + animOffset;
                MainCanvas.instance.drawArrow(graphics, this.width, this.downArrowY, 3);
            }
        }
        MainCanvas.instance.drawSoftKeys(graphics, this.buttonLabels[1], this.buttonLabels[3], this.layoutMode == 2);
        // Clears the shared TextLayout style flags after drawing.
        TextLayout.outlined = false;
        TextLayout.blinkEnabled = false;
    }

    /**
     * Routes one key code and always returns -1000. Code -7 closes without sending values, -6
     * sends them and closes, and any other code goes to moveSelection through MainCanvas.mapKey.
     */
    public final int handleKey(int cmdCode) {
        int action = MainCanvas.mapKey(cmdCode);
        // Cancel: when loadLayout left a menu group set, the choice is recorded under prefix
        // before "cl" is sent and the panel leaves the stack.
        if (cmdCode == -7) {
            if (this.group > 0) {
                MainCanvas.recordChoice(this.prefix, this.group);
            }
            MainCanvas.sendCommand("cl");
            MainCanvas.panels.removeElement(this);
            MainCanvas.active = false;
        } else if (cmdCode == -6) {
            // The payload is prefix, a space, then each row's addedPoints followed by a comma,
            // with header lines excluded; prefix ab with rows holding 2, 0 and 1 gives "ab
            // 2,0,1,".
            String sendPayload = new StringBuffer().append(this.prefix).append(" ").toString();
            for (int itemIndex = this.headerCount; itemIndex < this.items.size(); itemIndex++) {
                sendPayload = new StringBuffer().append(sendPayload).append(((TextLayout) this.items.elementAt(itemIndex)).addedPoints).append(",").toString();
            }
            MainCanvas.sendCommand(sendPayload);
            MainCanvas.panels.removeElement(this);
            MainCanvas.active = false;
        } else {
            // Passes the selected row so moveSelection can change its value; this needs at least
            // one row after the header lines.
            moveSelection(action, (TextLayout) this.items.elementAt(this.selected + this.headerCount));
        }
        return -1000;
    }

    /**
     * Returns null when the touch is consumed and otherwise hands the input back. With input, the
     * soft-key areas map to keys -6 and -7 and the list rows are hit-tested; with no input but a
     * pendingTouch, only the icon zones of the selected row are checked.
     */
    public final int[] handlePointer(int[] inputArray) {
        if (inputArray != null) {
            if (MainCanvas.isLeftSoftKeyTouched(inputArray)) {
                MainCanvas.pendingTouch = null;
                handleKey(-6);
                return null;
            } else if (MainCanvas.isRightSoftKeyTouched(inputArray)) {
                MainCanvas.pendingTouch = null;
                handleKey(-7);
                return null;
            } else {
                int rowY = 0;
                // baseOffset turns a position counted from headerCount into a row number.
                // Unscrolled it equals headerCount; with headerCount 1 and firstVisible 3 it is
                // -1, so visibleIndex 1 reads item 3 and selects row 2, the first row render drew.
                int baseOffset = this.headerCount == this.firstVisible ? this.headerCount : this.headerCount * 2 - this.firstVisible;
                int visibleIndex = this.headerCount;
                while (visibleIndex < this.headerCount + this.visibleCount) {
                    TextLayout panelLayout = (TextLayout) this.items.elementAt(visibleIndex - baseOffset + this.headerCount);
                    if (MainCanvas.hitTest(inputArray, 0, this.listTop + rowY, MainCanvas.screenWidth, panelLayout.lineHeight)) {
                        // A tap on another row only selects it. On the row already selected, the
                        // minus and plus zones from render press keys 52 and 54 (KEY_NUM4 and
                        // KEY_NUM6), both tested against MainCanvas.cursorPos.
                        if (this.selected != visibleIndex - baseOffset) {
                            this.selected = visibleIndex - baseOffset;
                            return null;
                        } else if (MainCanvas.hitTest(MainCanvas.cursorPos, ((this.width * 3) / 4) + 15, this.listTop + rowY, 15, 15)) {
                            handleKey(52);
                            return inputArray;
                        } else if (MainCanvas.hitTest(MainCanvas.cursorPos, ((this.width * 3) / 4) + 30, this.listTop + rowY, 15, 15)) {
                            handleKey(54);
                            return inputArray;
                        } else {
                            return inputArray;
                        }
                    } else {
                        rowY += panelLayout.lineHeight;
                        visibleIndex++;
                    }
                }
                return inputArray;
            }
        } else if (MainCanvas.pendingTouch != null) {
            int rowY = 0;
            int alternateIndex = this.headerCount;
            while (alternateIndex < this.items.size()) {
                TextLayout panelLayout = (TextLayout) this.items.elementAt(alternateIndex);
                if (this.selected == alternateIndex - this.headerCount) {
                    if (MainCanvas.hitTest(MainCanvas.pendingTouch, ((this.width * 3) / 4) + 15, this.listTop + rowY, 15, 15)) {
                        handleKey(52);
                    }
                    if (MainCanvas.hitTest(MainCanvas.pendingTouch, ((this.width * 3) / 4) + 30, this.listTop + rowY, 15, 15)) {
                        handleKey(54);
                    }
                }
                rowY += panelLayout.lineHeight;
                alternateIndex++;
            }
            return null;
        } else {
            return inputArray;
        }
    }

    /**
     * Actions 1 and 6 move the selection up and down with wrap-around: with 4 rows, up from row 0
     * goes to row 3 and down from row 3 goes to row 0.
     */
    private void moveSelection(int action, TextLayout item) {
        if (action == 1) {
            if (this.selected > 0) {
                this.selected--;
            } else {
                this.selected = (this.items.size() - this.headerCount) - 1;
            }
        } else if (action == 6) {
            if (this.selected < (this.items.size() - this.headerCount) - 1) {
                this.selected++;
            } else {
                this.selected = 0;
            }
        } else if (action == 2 || MainCanvas.moveLatch) {
            if (item.adjustable && item.addedPoints > 0) {
                item.addedPoints--;
                this.points++;
                item.rawText = new StringBuffer().append("").append(Integer.parseInt(item.rawText) - 1).toString();
            }
        } else if (action == 5 || MainCanvas.selectLatch) {
            if (item.adjustable && this.points > 0) {
                item.addedPoints++;
                this.points--;
                item.rawText = new StringBuffer().append("").append(Integer.parseInt(item.rawText) + 1).toString();
            }
        }
        // Scrolls so the selected row is on screen. When the row is above, firstVisible is pulled
        // back to it. When it lies below, firstVisible advances by that distance, using
        // lastVisible from the last render; with lastVisible 7 and the selected item at 9 it moves
        // down by 2.
        while (this.firstVisible > this.selected + this.headerCount) {
            this.firstVisible--;
        }
        int scrollCount = 0;
        while (this.lastVisible + scrollCount < this.selected + this.headerCount) {
            this.firstVisible++;
            scrollCount++;
        }
    }

    /**
     * Takes nothing from the queue and always reports 0.
     */
    public final byte takeMessages(Vector queue) {
        return (byte) 0;
    }

    /**
     * Splits rawText into wrapped TextLayout lines of width2 and appends them to items, carrying
     * the style left by each chunk (TextLayout.currentStyle) into the next. Each line's height is
     * added to totalHeight here and is also summed into the return value.
     */
    private int appendItems(String rawText, char styleCode, int width2) {
        TextLayout.outlined = false;
        TextLayout.blinkEnabled = false;
        char styleChar = styleCode;
        int chunkStart = 0;
        int totalHeight2 = 0;
        TextLayout.hasColorOverride = false;
        TextLayout.blinkLocked = false;
        while (chunkStart < rawText.length()) {
            TextLayout newLayout = new TextLayout();
            chunkStart = newLayout.encodeTextChunk(rawText, chunkStart, width2, styleChar, styleCode);
            styleChar = TextLayout.currentStyle;
            totalHeight2 += newLayout.lineHeight;
            this.totalHeight += newLayout.lineHeight;
            this.items.addElement(newLayout);
        }
        return totalHeight2;
    }

    /**
     * Builds the panel from one message: option tags in parentheses up to bodyStart, an optional
     * title ending at character 29, optional header text ending at character 30, then entries
     * split on '|' and '['. It sets the selection, the scroll start and the body height, and must
     * run before render.
     */
    public final void loadLayout(String rawText) {
        int bodyStart = TextUtil.measure(rawText);
        int scanPos = 5;
        // Each option has the form (k:value). After any tag, known or not, scanning jumps past the
        // next ')'; if no ')' follows, indexOf gives -1, scanPos becomes 0 and the loop ends.
        while (scanPos > 0 && scanPos < bodyStart) {
            if (rawText.startsWith("(c:", scanPos)) {
                // "(c:" options are ignored here
            } else if (rawText.startsWith("(x:", scanPos)) {
                this.prefix = rawText.substring(scanPos + 3, rawText.indexOf(41, scanPos));
            } else if (rawText.startsWith("(b:", scanPos)) {
                this.pointsLabel = rawText.substring(scanPos + 3, rawText.indexOf(41, scanPos));
            } else if (rawText.startsWith("(g:", scanPos)) {
                this.group = rawText.charAt(scanPos + 3);
            } else if (rawText.startsWith("(t:", scanPos)) {
                this.align = rawText.charAt(scanPos + 3);
            } else if (rawText.startsWith("(p:", scanPos)) {
                this.points = Integer.parseInt(rawText.substring(scanPos + 3, rawText.indexOf(41, scanPos)));
            } else if (rawText.startsWith("(tou:", scanPos)) {
                this.backgroundImage = rawText.substring(scanPos + 5, rawText.indexOf(")", scanPos));
                if ("3".equals(this.backgroundImage) || "5".equals(this.backgroundImage) || "7".equals(this.backgroundImage)) {
                    this.backgroundImage = new StringBuffer().append("tou").append(this.backgroundImage).toString();
                } else {
                    this.backgroundImage = null;
                }
            }
            scanPos = rawText.indexOf(")", scanPos) + 1;
        }
        // Group 0 clears the command stack, 'X' is reset to 0 so a cancel records nothing, and any
        // other group records this message under it.
        if (this.group == 0) {
            MainCanvas.commandStack.removeAllElements();
        } else if (this.group == 'X') {
            this.group = 0;
        } else {
            MainCanvas.recordMenu(rawText, this.group);
        }
        this.margin = 10;
        this.width = MainCanvas.screenWidth - (this.margin * 2);
        // The text from just after bodyStart up to character 29 is the title, laid out with width
        // 10000; its band is its height plus 5. Without a title, layoutMode becomes 1.
        int endIndex = rawText.indexOf(29, bodyStart);
        if (endIndex > -1) {
            this.titleItem = new TextLayout();
            this.titleItem.encodeTextChunk(rawText.substring(bodyStart + 1, endIndex), 0, 10000, '0', '0');
            this.headerHeight = this.titleItem.lineHeight + 5;
            this.totalHeight += this.headerHeight;
            bodyStart = endIndex;
        } else {
            this.layoutMode = (byte) 1;
        }
        // Header text up to character 30 is wrapped to the panel width and becomes the header
        // lines that headerCount counts.
        int headerEnd = rawText.indexOf("\u001e");
        if (headerEnd >= 0) {
            this.totalHeight += appendItems(rawText.substring(bodyStart + 1, headerEnd), '0', this.width);
            bodyStart = headerEnd;
        }
        // Entries are read from two characters past the last marker. A token such as
        // "[12]Power$More damage" gives value 12, label Power, and a ticker panel holding "More
        // damage".
        MainCanvas.instance.startTokens(rawText, bodyStart + 2, "|[");
        this.headerCount = this.items.size();
        this.firstVisible = this.headerCount;
        while (true) {
            String tokenText = MainCanvas.instance.nextToken();
            if (tokenText == null) {
                break;
            }
            TextLayout entry = new TextLayout();
            int closeBracket = tokenText.indexOf("]");
            entry.rawText = tokenText.substring(1, closeBracket);
            String tailText = tokenText.substring(closeBracket + 1);
            // A trailing character 31 marks a fixed row that shows a value but cannot take points.
            if (tailText.charAt(tailText.length() - 1) == 31) {
                tailText = tailText.substring(0, tailText.length() - 1);
                entry.adjustable = false;
            } else {
                entry.adjustable = true;
            }
            entry.addedPoints = 0;
            int tickerIndex = tailText.indexOf("$");
            if (tickerIndex != -1) {
                String tickerText = tailText.substring(tickerIndex + 1);
                tailText = tailText.substring(0, tickerIndex);
                entry.ticker = new MenuPanel();
                entry.ticker.contentWidth = MainCanvas.screenWidth - 14;
                entry.ticker.totalHeight += entry.ticker.appendItems(tickerText, '0', entry.ticker.contentWidth);
                entry.ticker.state = 0;
                entry.ticker.padding = 7;
            } else {
                entry.ticker = null;
            }
            // Rows are laid out with width 1000 and are never less than 20 pixels tall.
            entry.encodeTextChunk(tailText, 0, 1000, '0', '0');
            if (entry.lineHeight < 20) {
                entry.lineHeight = 20;
            }
            this.totalHeight += entry.lineHeight;
            this.items.addElement(entry);
        }
        this.selected = 0;
        this.slideY = 10;
        // The body height is slideY plus all content, clamped to between 60 and screenHeight - 25;
        // with screenHeight 320 and totalHeight 400, bottomY is 295 and the list scrolls.
        this.bottomY = this.slideY + this.totalHeight;
        if (this.bottomY < 60) {
            this.bottomY = 60;
        }
        if (this.bottomY > MainCanvas.screenHeight - 25) {
            this.bottomY = MainCanvas.screenHeight - 25;
        }
        this.buttonLabels = TextUtil.makeSoftKeys("[]{ok}确定", "[cl]{del}返回");
    }
}
