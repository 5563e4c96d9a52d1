/*
 * Keeps a chat history split into channel tabs and draws it as a scrollable, selectable list.
 * addMessage wraps each incoming message into TextLayout lines and tags them with a per-channel id
 * and a global id. It appends them to a shared list and to their channel's list, and trims the
 * shared list to 200 lines. render draws the tabs and the visible rows of the current tab, and
 * records which row range is on screen and which line the cursor highlights. handleKey and
 * updateCursor then move the cursor or scroll using those recorded values, so their results depend
 * on the last render. loadChannels has to run first, since it sizes the per-channel arrays, and
 * tab 0 always shows every line.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ChatChannelMenu implements Renderable {
  public String[] channelNames;
  public String[] channelIds;
  public TextLayout infoLine = new TextLayout();
  /**
   * Selected tab. It is static, so it is shared by every instance and reset to 0 by the
   * constructor.
   */
  public static int currentIndex;
  /**
   * Per tab, the message id the cursor points at, not a row index. Every wrapped line of one
   * message carries the same id, so all of them highlight together.
   */
  public int[] cursors;
  /**
   * Next id to hand out per channel. Slot 0 counts messages across all channels, so latestIds[i]-1
   * is the newest id in channel i.
   */
  public int[] latestIds;
  /**
   * Per tab, the row index of the first row drawn.
   */
  public int[] scrollOffsets;
  /**
   * Per-channel line lists. render points slot 0 at allMessages, so tab 0 shows every line.
   */
  public Vector[] messageLists;
  public Vector allMessages = new Vector();
  /**
   * Rows one page step moves. Each render recomputes it as the rows it visited minus 2.
   */
  public int pageSize;
  /**
   * Per tab, the lowest id not yet trimmed away by addMessage.
   */
  public int[] oldestIds;
  public String selectedSender;
  public String selectedFriend;
  public int scrollStart;
  /**
   * Row index of the last row drawn by render. Paging and isCursorInView treat scrollOffset
   * through currentRow as the visible range.
   */
  public int currentRow;
  public int drawY;
  /**
   * Top edge of the list area, just below the tabs. The same value is the height reserved for the
   * hint strip at the bottom.
   */
  public int contentBottom = MainCanvas.fontHeight + 15;
  public int listBottom;
  /**
   * Set by render when a highlighted row was drawn. It gates the selection action in handleKey.
   */
  public boolean hasSelection;

  public ChatChannelMenu() {
    // Clears the shared TextLayout style flags so that state left by earlier encoding does not
    // carry into the hint. Width 1000 keeps the hint on one line.
    TextLayout.hasColorOverride = false;
    TextLayout.blinkLocked = false;
    currentIndex = 0;
    this.infoLine.clipWidth = MainCanvas.screenWidth;
    this.infoLine.encodeTextChunk("{info}<按左右翻页,按0换频道>{info}", 0, 1000, '1', '1');
  }

  public final int handleKey(int key) {
    // Returns -1000 on every path. mapKey turns the raw code into the action number used below,
    // while '0', '#' and -7 are checked on the raw key.
    int action = MainCanvas.mapKey(key);
    // '0' cycles the tab, wrapping from the last one back to 0.
    if (key == '0') {
      if (currentIndex < this.channelNames.length - 1) {
        ++currentIndex;
      } else {
        currentIndex = 0;
      }
    } else if (key == -7 || key == '#') {
      MainCanvas.panels.removeElement(this);
      MainCanvas.chatMode = 0;
    }

    // Action 1 moves the cursor to the previous id. If no visible row carries that id, the move is
    // undone and the view scrolls up one row instead.
    if (action == 1) {
      int[] values = this.cursors;
      values[currentIndex] -= 1;
      if (!this.isCursorInView()) {
        ++this.cursors[currentIndex];
        --this.scrollOffsets[currentIndex];
      }
    } else if (action == 6) {
      int[] values = this.cursors;
      values[currentIndex] += 1;
      if (!this.isCursorInView()) {
        values = this.cursors;
        values[currentIndex] -= 1;
        if (this.currentRow < this.messageLists[currentIndex].size() - 1) {
          values = this.scrollOffsets;
          values[currentIndex] += 1;
        }
      }
    } else if (action != 8 && key != -6 || !this.hasSelection) {
      int step;
      int[] values;
      if (action == 2) {
        // 左键：向上翻页
        if (this.scrollOffsets[currentIndex] == 0) {
          // 已在顶部时选中最早的一条
          this.cursors[currentIndex] = this.oldestIds[currentIndex];
        } else {
          // 向上翻一页
          step = this.pageSize < this.scrollOffsets[currentIndex] ? this.pageSize : this.scrollOffsets[currentIndex];
          // The step just computed is min(pageSize, scrollOffset): with pageSize 5 and offset 3,
          // the view moves 3 rows to the top. currentRow shifts by the same step so updateCursor
          // checks the new range before the next render.
          values = this.scrollOffsets;
          values[currentIndex] -= step;
          this.currentRow -= step;
          this.updateCursor();
        }
      } else if (action == 5) {
        // 右键：向下翻页
        if (this.currentRow == this.messageLists[currentIndex].size() - 1) {
          // 已在底部时选中最新的一条
          this.cursors[currentIndex] = this.latestIds[currentIndex] - 1;
        } else {
          // 向下翻一页
          step = this.pageSize < this.messageLists[currentIndex].size() - 1 - this.currentRow 
            ? this.pageSize 
            : this.messageLists[currentIndex].size() - 1 - this.currentRow;
          // The step is min(pageSize, rows below currentRow): with 20 rows, currentRow 12 and
          // pageSize 5, 7 rows remain, so the view moves 5.
          values = this.scrollOffsets;
          values[currentIndex] += step;
          this.currentRow += step;
          this.updateCursor();
        }
      }
    } else {
      String menu;
      // buildMenuText returns null when render found no selected row. Otherwise the menu text is
      // queued on MainCanvas.messageQueue.
      if ((menu = this.buildMenuText()) != null) {
        MainCanvas.messageQueue.addElement(menu);
      }
    }

    // Clamped because action 1 can scroll above the first row.
    if (this.scrollOffsets[currentIndex] < 0) {
      this.scrollOffsets[currentIndex] = 0;
    }

    return -1000;
  }

  /**
   * After a page step, moves the cursor onto the first row in the new page that has an id of 0 or
   * more. It uses the global id in tab 0 and the channel id elsewhere, and leaves the cursor alone
   * if its id is still in range.
   */
  private void updateCursor() {
    if (this.messageLists[currentIndex].size() == 0) {
      return;
    }

    if (!this.isCursorInView()) {
      // The scan stops before min(scrollOffset+pageSize, size-1), so the last row of the list is
      // not examined here.
      for(int row = this.scrollOffsets[currentIndex];
          row < (this.scrollOffsets[currentIndex] + this.pageSize < this.messageLists[currentIndex].size() - 1 
              ? this.scrollOffsets[currentIndex] + this.pageSize 
              : this.messageLists[currentIndex].size() - 1); 
          ++row) {
        TextLayout line = (TextLayout)this.messageLists[currentIndex].elementAt(row);
        if (currentIndex == 0) {
          if (line.prevY >= 0) {
            this.cursors[currentIndex] = line.prevY;
            return;
          }
        } else if (line.prevX >= 0) {
          this.cursors[currentIndex] = line.prevX;
          return;
        }
      }
    }
  }

  /**
   * Draws the frame and also rebuilds the state handleKey relies on: the selection, pageSize and
   * currentRow.
   */
  public final void render(Graphics g) {
    this.hasSelection = false;
    this.selectedSender = null;
    this.selectedFriend = null;
    this.scrollStart = this.scrollOffsets[currentIndex];
    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    MainCanvas.instance.drawBackground(g, "tou5", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    String name;
    int textWidth;
    int tabWidth;
    int extraWidth;
    // If the current name is wider than an equal share of screenWidth-10, the other tabs split
    // what the name leaves. Otherwise the width is split into n+1 parts and the current tab gets
    // the leftover. For screenWidth 176, 3 tabs and a 40-pixel name: 40 <= 55, so tabWidth is 41
    // and extraWidth 42, the current tab is 83 wide, and the row ends at x 170.
    if ((textWidth = MainCanvas.font.stringWidth(name = this.channelNames[currentIndex])) > (MainCanvas.screenWidth - 10) / this.channelNames.length) {
      tabWidth = (MainCanvas.screenWidth - 10 - textWidth) / this.channelNames.length;
      extraWidth = MainCanvas.screenWidth - 11 - tabWidth * this.channelNames.length;
    } else {
      tabWidth = (MainCanvas.screenWidth - 10) / (this.channelNames.length + 1);
      extraWidth = MainCanvas.screenWidth - 11 - tabWidth * this.channelNames.length;
    }

    int x = 5;
    int tabHeight = MainCanvas.fontHeight + 4;
    int row;
    for(row = 0; row < this.channelNames.length; ++row) {
      name = this.channelNames[row];
      if (currentIndex == row) {
        textWidth = MainCanvas.font.stringWidth(name);
        // The current tab shares the bottom edge of the others but reaches 5 pixels higher.
        MainCanvas.instance.drawBox(g, x, this.contentBottom - tabHeight - 6, tabWidth + extraWidth + 1, tabHeight + 5);
        g.setColor(16777215);
        g.setClip(x, this.contentBottom - tabHeight - 6, tabWidth + extraWidth, tabHeight + 5);
        g.drawString(name, x + (tabWidth + extraWidth - textWidth) / 2 + 2, this.contentBottom - tabHeight, 20);
        x += tabWidth + extraWidth;
      } else {
        textWidth = MainCanvas.font.stringWidth(name);
        MainCanvas.instance.drawBox(g, x, this.contentBottom - tabHeight - 1, tabWidth + 1, tabHeight);
        g.setClip(x, this.contentBottom - tabHeight - 1, tabWidth, tabHeight);
        g.drawString(name, x + (tabWidth - textWidth) / 2, this.contentBottom - tabHeight + 2, 20);
        x += tabWidth;
      }
    }

    MainCanvas.instance.drawBox(g, 5, this.contentBottom - 2, MainCanvas.screenWidth - 10, MainCanvas.screenHeight - this.contentBottom * 2 + 4);
    // Reassigned on every frame so that tab 0 always lists the combined history.
    this.messageLists[0] = this.allMessages;
    Vector messages = this.messageLists[currentIndex];
    this.drawY = 0;
    this.listBottom = MainCanvas.screenHeight - this.contentBottom;
    // pageSize counts every row visited, including the one that trips the height check before it
    // is drawn.
    this.pageSize = 0;

    for(row = this.scrollStart; row < messages.size(); ++row) {
      ++this.pageSize;
      // Stops once the next row would start below the list area, so currentRow keeps the last row
      // actually drawn.
      if (this.drawY > this.listBottom - this.contentBottom - MainCanvas.fontHeight) {
        break;
      }

      TextLayout line = (TextLayout)messages.elementAt(row);
      this.currentRow = row;
      // A row is highlighted when its id matches the cursor: prevX against the tab's cursor for
      // tabs above 0, prevY against cursors[0] for tab 0.
      if (line.prevX == this.cursors[currentIndex] && currentIndex > 0 || line.prevY == this.cursors[0] && currentIndex == 0) {
        g.setColor(11112142);
        g.fillRect(10, this.contentBottom + this.drawY, MainCanvas.screenWidth - 20, line.lineHeight);
        // rawText 由 ESC 分隔为两个名字
        int separator;
        // addMessage stores the sender and friend names joined by ESC.
        this.selectedSender = line.rawText.substring(0, separator = line.rawText.indexOf("\u001b"));
        this.selectedFriend = line.rawText.substring(separator + 1);
        this.hasSelection = true;
      }

      line.drawText(g, 48, 15, this.contentBottom + this.drawY, false);
      this.drawY += line.lineHeight;
    }

    MainCanvas.instance.drawBox(g, 5, this.listBottom + 2, MainCanvas.screenWidth - 10, this.contentBottom - 5);
    // The hint is centred, and the last argument is true only when it is wider than the screen.
    this.infoLine.drawText(g, 49, (MainCanvas.screenWidth - this.infoLine.lineWidth) / 2, this.listBottom + 5, this.infoLine.lineWidth > MainCanvas.screenWidth);
    // With no rows there are no arrows, and pageSize stays 0.
    if (this.messageLists[currentIndex].size() == 0) {
      return;
    }

    // The arrows bob with frameTick. The up arrow shows when rows lie above the first drawn row,
    // the down arrow when rows follow currentRow.
    if (this.scrollStart > 0) {
      MainCanvas.instance.drawArrow(g, MainCanvas.screenWidth - 15, this.contentBottom + 2 - MainCanvas.frameTick % 4, 2);
    }

    if (this.currentRow < this.messageLists[currentIndex].size() - 1) {
      MainCanvas.instance.drawArrow(g, MainCanvas.screenWidth - 15, MainCanvas.screenHeight - 20 + MainCanvas.frameTick % 4, 3);
    }

    // Trims two rows off the counted total, so 9 rows counted gives a page step of 7.
    this.pageSize -= 2;
  }

  /**
   * True when some row from scrollOffset through currentRow carries the cursor id. An empty list
   * counts as in view, so callers move nothing.
   */
  private boolean isCursorInView() {
    if (this.messageLists[currentIndex].size() == 0) {
      return true;
    }

    int row = this.scrollOffsets[currentIndex];

    while(true) {
      if (row >= this.currentRow + 1) {
        return false;
      }

      TextLayout line;
      if ((line = (TextLayout)this.messageLists[currentIndex].elementAt(row)).prevX == this.cursors[currentIndex] && currentIndex > 0 ||
          line.prevY == this.cursors[0] && currentIndex == 0) {
        return true;
      }

      ++row;
    }
  }

  /**
   * Returns null when the tap is consumed: either MainCanvas.isBlocked reports this panel, or the
   * tap hit one of the two 20x20 squares at the right edge, top and bottom, which replay as keys
   * '2' and '8'. Otherwise the point is passed back unchanged.
   */
  public final int[] handlePointer(int[] point) {
    if (point != null) {
      if (MainCanvas.isBlocked(this)) {
        return null;
      }

      if (MainCanvas.hitTest(point, MainCanvas.screenWidth - 20, 20 - MainCanvas.frameTick % 4, 20, 20)) {
        this.handleKey('2');
        return null;
      }

      if (MainCanvas.hitTest(point, MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20 + MainCanvas.frameTick % 4, 20, 20)) {
        this.handleKey('8');
        return null;
      }
    }

    return point;
  }

  /**
   * Takes nothing from the queue and always returns 0.
   */
  public final byte takeMessages(Vector queue) {
    return 0;
  }

  /**
   * Expects entries of the form name,id joined by '|'. For example, "A,1|B,7" gives names A and B
   * with ids "1" and "7".
   */
  public final void loadChannels(String channelData) {
    Vector parts = new Vector();
    int start = 0;

    for(int pos = 0; pos < channelData.length(); ++pos) {
      if (channelData.charAt(pos) == '|') {
        parts.addElement(channelData.substring(start, pos));
        start = pos + 1;
      }
    }

    // The text after the last '|' is the final entry, so a string with no '|' yields one channel.
    parts.addElement(channelData.substring(start));
    this.channelNames = new String[parts.size()];
    this.channelIds = new String[parts.size()];
    parts.copyInto(this.channelNames);

    int i;
    for(i = 0; i < this.channelNames.length; ++i) {
      this.channelIds[i] = this.channelNames[i].substring(this.channelNames[i].indexOf(',') + 1);
      this.channelNames[i] = this.channelNames[i].substring(0, this.channelNames[i].indexOf(','));
    }

    // Per-channel state is allocated only while MainCanvas.channelFlags is still null, so later
    // calls keep the existing ids, lists and cursors.
    if (MainCanvas.channelFlags == null) {
      MainCanvas.channelFlags = new boolean[this.channelNames.length];
      this.latestIds = new int[this.channelNames.length];
      this.oldestIds = new int[this.channelNames.length];
      this.scrollOffsets = new int[this.channelNames.length];
      this.messageLists = new Vector[this.channelNames.length];

      for(i = 0; i < this.messageLists.length; ++i) {
        this.messageLists[i] = new Vector();
      }

      this.cursors = new int[this.channelNames.length];
    }

    // Flags are then loaded and the channel list is saved under "channelSet".
    MainCanvas.loadChannelFlags();
    MainCanvas.saveSetting("channelSet", MainCanvas.serializeChannels());
  }

  /**
   * Reads the id between "chnl:" and the next ')' and returns the index of the matching channel.
   * Text without a "(chnl:" tag, no loaded channels, or an unknown id all give 0. With ids
   * {"1","7"}, "(chnl:7)" returns 1.
   */
  public final int parseChannelIndex(String text) {
    if (text.indexOf("(chnl:") == -1) {
      return 0;
    } else if (this.channelIds == null) {
      return 0;
    } else {
      String channelId = text.substring(text.indexOf("chnl:") + 5, text.indexOf(")", text.indexOf("chnl:")));
      int i = 0;

      while(true) {
        if (i >= this.channelIds.length) {
          return 0;
        }

        if (channelId.equals(this.channelIds[i])) {
          return i;
        }

        ++i;
      }
    }
  }

  /**
   * Builds a '|'-separated menu: whisper and add-friend entries when a friend name is present, and
   * an item-view entry when a sender is present. Returns null when render selected nothing.
   */
  private String buildMenuText() {
    if (this.selectedFriend == null && this.selectedSender == null) {
      return null;
    } else {
      String menu = "<menu(tou:5)>请选择操作";
      // The literal "null" appears when addMessage got a null name, because string concatenation
      // writes it out as text.
      if (this.selectedFriend != null && !"null".equals(this.selectedFriend)) {
        menu = menu + "|[\u001b<input(box)(t:你要对" + this.selectedFriend + "悄悄说什么？)(x:chatfb 1 " + this.selectedFriend + " )>请输入对话内容：]发悄悄话给" + this.selectedFriend + "|[chatfb 2 " + this.selectedFriend + "]加" + this.selectedFriend + "为好友";
      }

      if (this.selectedSender != null && !"null".equals(this.selectedSender)) {
        menu = menu + "|[chatfb 3 " + this.selectedSender + "]查看物品";
      }

      return menu;
    }
  }

  /**
   * Wraps the message at screenWidth-30 pixels. Each line continues in the style the previous line
   * ended with, and the first style is passed along as the base.
   */
  public final void addMessage(String message, char style, int channelIndex, String sender, String friend) {
    int maxWidth = MainCanvas.screenWidth - 30;
    int pos = 0;
    char initialStyle = style;
    TextLayout.hasColorOverride = false;
    TextLayout.blinkLocked = false;

    while (pos < message.length()) {
      TextLayout line = new TextLayout();
      pos = line.encodeTextChunk(message, pos, maxWidth, style, initialStyle);
      style = TextLayout.currentStyle;
      // Ids are stamped only after loadChannels, and only for messages with a sender or friend in
      // a channel above 0. Every line of one message gets the same channel id and global id.
      if (this.latestIds != null && channelIndex > 0 && (sender != null || friend != null)) {
        line.prevX = this.latestIds[channelIndex];
        line.prevY = this.latestIds[0];
      }

      line.rawText = sender + "\u001b" + friend;
      // Every line goes to allMessages. Channel-0 lines go nowhere else, since tab 0 shows
      // allMessages.
      this.allMessages.addElement(line);
      if (channelIndex > 0) {
        this.messageLists[channelIndex].addElement(line);
      }
    }

    // Counters advance once per message, not once per line, so wrapped lines keep sharing an id.
    if (this.latestIds != null && channelIndex > 0 && (sender != null || friend != null)) {
      int[] counters = this.latestIds;
      counters[channelIndex] += 1;
      counters = this.latestIds;
      counters[0] += 1;
    }

    // Keeps at most 200 lines. The oldest line is removed from each list holding it, and that
    // list's oldestIds moves past its id: a removed channel id of 7 sets oldestIds to 8 when it
    // was 7 or less. After a render, slot 0 is allMessages itself and advances by the global id.
    while(this.allMessages.size() > 200) {
      TextLayout oldest = (TextLayout)this.allMessages.elementAt(0);
      if (this.messageLists != null) {
        for(int i = 0; i < this.messageLists.length; ++i) {
          if (this.messageLists[i].contains(oldest)) {
            this.messageLists[i].removeElement(oldest);
            if (i == 0) {
              if (oldest.prevY >= this.oldestIds[0]) {
                this.oldestIds[0] = oldest.prevY + 1;
              }
            } else if (oldest.prevX >= this.oldestIds[i]) {
              this.oldestIds[i] = oldest.prevX + 1;
            }
          }
        }
      }

      this.allMessages.removeElement(oldest);
    }
  }
}
