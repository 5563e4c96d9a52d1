/*
 * Builds and runs a scrollable, selectable list panel from a description string. parseOptions
 * reads the flags, an optional title with header lines, and the entries into TextLayout rows, then
 * fixes the list's size and position. render draws the frame, the title or tab row, the mascot,
 * the window of rows from firstIndex, the scroll arrows, the soft keys and any popup, and it
 * records layout values (itemsTop, visibleCount, lastIndex, arrow positions, tab widths).
 * handleKey and handlePointer read those values to move the selection, page, expand an entry's
 * submenu in place, or turn a choice into a command for MainCanvas, usually removing the panel
 * from MainCanvas.panels afterwards. A second ListItem can sit on top as popup and takes the keys
 * until it is chosen or closed. parseOptions must run before render, and pointer hit tests rely on
 * the values of the last render.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListItem implements Renderable {
   /**
    * Rows in display order: the header lines first (headerCount of them), then one TextLayout per
    * entry, with an expanded submenu's rows inserted right after the entry that opened it.
    */
   public Vector items;
   /**
    * Text put before an entry's raw text whenever a command is built; set by the (x:...) flag.
    */
   public String prefix = "";
   /**
    * Set by (g:c). 0 means no group; 'X' is read and then reset to 0 by parseOptions; any other
    * value makes parseOptions record the whole menu string.
    */
   public char group;
   public int x;
   /**
    * Top and bottom y of the row area; render moves scrollY down by titleHeight once, so the title
    * sits above the rows.
    */
   public int scrollY;
   public int bottomY;
   /**
    * The bottomY saved before a submenu expansion grew the list; restored when that submenu
    * collapses.
    */
   public int collapsedBottomY;
   /**
    * Behaviour switch: 3 and 31 take digit, move and fire keys, 8 handles touch spots beside the
    * selected row, 50 is the mode of submenu lists built by selectItem and is drawn without chrome
    * or arrows, 6 never shows scroll arrows, and 5 ignores soft-key touches.
    */
   public byte mode;
   public boolean isClosable;
   public boolean hasBack;
   public boolean showMascot;
   public boolean isSubmenu;
   /**
    * Counts entries only, so the selected row's position in items is selectedIndex + headerCount.
    */
   public int selectedIndex;
   public int headerCount;
   /**
    * Item positions, headers counted, of the first row shown and of the last row that render
    * managed to draw.
    */
   public int firstIndex;
   public int lastIndex;
   public TextLayout titleItem;
   /**
    * Guards the one-time shift of scrollY by titleHeight in render.
    */
   public boolean titleAnimated;
   public int titleHeight;
   public String backgroundImage;
   public String[] softKeys;
   public String leftLabel;
   public String rightLabel;
   public String lineText;
   public boolean showTabs;
   // Item position (header lines included) of the expanded row, or -1.
   public int subMenuStart = -1;
   public ListItem childMenu;
   public char textAlign;
   /**
    * Rows counted by the last render; handlePointer hit-tests only these.
    */
   public int visibleCount;
   public int totalHeight;
   /**
    * Next number for an entry label. After exactly ten numbered entries it is 11, which handleKey
    * uses to map key '0' to the tenth entry.
    */
   public int itemNumber;
   public int itemOffset;
   /**
    * y of the first non-header row in the last render.
    */
   public int itemsTop;
   /**
    * y where render drew each scroll arrow, or -1000 when it is hidden; pointer hits test an arrow
    * only when its value is >= 0.
    */
   public int downArrowY;
   public int upArrowY;
   /**
    * Rows moved by a page step. moveSelection raises it to at least the number of rows last shown
    * and never lowers it.
    */
   public int pageSize;
   public int contentWidth;
   /**
    * Computed by render and reused by handlePointer; extraWidth is the surplus given to the
    * current tab.
    */
   public int tabWidth;
   public int extraWidth;
   /**
    * Frame style: 100 fills and outlines the row area, -3 draws the tou5 background, -1 draws
    * neither frame nor title box, and other values draw a box.
    */
   public int highlightMode;
   public byte paintMode;
   /**
    * A list opened over this one. While it is set, it receives the move keys and is drawn after
    * this list.
    */
   public ListItem popup;
   /**
    * Options from (c:...). The characters after a 0x18 marker in an entry's encoded text pick
    * among them.
    */
   public String[] menuOptions;

   /**
    * Starts with an empty item list, align 'm' (which render handles as its default case), and
    * width screenWidth - 20, the same width parseOptions later caps to with x = 10.
    */
   public ListItem(byte menuMode) {
      this.mode = menuMode;
      this.titleItem = null;
      this.textAlign = 'm';
      this.titleAnimated = false;
      this.contentWidth = MainCanvas.screenWidth - 20;
      this.backgroundImage = null;
      this.items = new Vector();
   }

   /**
    * Draws the list in its current state and records the layout that the key and pointer handlers
    * read later. Mode 50 lists skip all chrome and stop after their rows.
    */
   public final void render(Graphics g) {
      if(this.mode != 50) {
         g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
         if(this.backgroundImage != null) {
            MainCanvas.instance.drawBackground(g, this.backgroundImage, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
         }

         // The title area is reserved only once; later frames keep the shifted scrollY.
         if(this.titleItem != null && !this.titleAnimated) {
            this.scrollY += this.titleHeight;
            this.titleAnimated = true;
         }

         int imageY;
         // The mascot is placed 74 px above the rows when the list is over 100 px tall, otherwise
         // 176 px above its bottom, and never above 0. Example: scrollY 150 and bottomY 291 give
         // 141 > 100, so imageY = 76.
         if(this.bottomY - this.scrollY > 100) {
            imageY = this.scrollY - 74;
         } else {
            imageY = this.bottomY - 176;
         }

         if(imageY < 0) {
            imageY = 0;
         }

         if(this.showMascot) {
            // Hours 6 to 17 use mm1 and its overlay; other hours use mm2. The overlay shows for 3
            // ticks out of every 50. Anchor 20 is Graphics.TOP | Graphics.LEFT.
            if(MainCanvas.timeOfDay >= 6 && MainCanvas.timeOfDay < 18) {
               g.drawImage(MainCanvas.getImage("mm1"), this.x + this.contentWidth - 136, imageY, 20);
               if(MainCanvas.frameTick % 50 < 3) {
                  g.drawImage(MainCanvas.getImage("mmy1"), this.x + this.contentWidth - 136 + 58, imageY + 42, 20);
               }
            } else {
               g.drawImage(MainCanvas.getImage("mm2"), this.x + this.contentWidth - 136, imageY, 20);
               if(MainCanvas.frameTick % 50 < 3) {
                  g.drawImage(MainCanvas.getImage("mmy2"), this.x + this.contentWidth - 136 + 52, imageY + 39, 20);
               }
            }
         }

         if(this.titleItem != null) {
            this.titleItem.scrollMode = 0;
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            int panelWidth = this.contentWidth;
            int panelX = this.x;
            int txtX = this.x;
            // Alignment sets the box and text x. Example, centred: contentWidth 200 and lineWidth
            // 120 give txtX = x + 40. Any other value, such as the constructor's 'm', keeps box
            // and text at x with the full width.
            switch(this.textAlign) {
            case 'c':
               panelX = this.x;
               panelWidth = this.contentWidth;
               txtX = this.x + (this.contentWidth - this.titleItem.lineWidth) / 2;
               break;
            case 'l':
               panelX = this.x;
               panelWidth = this.titleItem.lineWidth;
               txtX = this.x;
               break;
            case 'r':
               panelX = this.x + (this.contentWidth - this.titleItem.lineWidth);
               panelWidth = this.titleItem.lineWidth;
               txtX = this.x + (this.contentWidth - this.titleItem.lineWidth);
               break;
            default:
               break;
            }

            if(!this.showTabs) {
               // The title box is skipped for the frameless styles -1 and -3.
               if(this.highlightMode != -1 && this.highlightMode != -3) {
                  MainCanvas.instance.drawBox(g, panelX - 5, this.scrollY - this.titleHeight - 4, panelWidth + 10, this.titleHeight);
               }

               // A title wider than the list is clipped to contentWidth and drawn from x with the
               // last drawText flag true. A title that fits uses the aligned position with the
               // flag false.
               if(this.titleItem.lineWidth > this.contentWidth) {
                  this.titleItem.clipWidth = this.contentWidth;
                  this.titleItem.drawText(g, 16777215, this.x, this.scrollY - this.titleHeight, true);
               } else {
                  this.titleItem.clipWidth = panelWidth;
                  this.titleItem.drawText(g, 16777215, txtX, this.scrollY - this.titleHeight, false);
               }
            } else {
               // tab row: the tab of the current input is drawn wider and raised
               int tabX = this.x - 5;
               String currentLabel = null;

               // Finds the label of the key equal to PixelCipher.lastInput; the first five labels
               // drop everything up to their first '-'.
               for(int key = 0; key < MainCanvas.keys.length; ++key) {
                  if(MainCanvas.keys[key].equals(PixelCipher.lastInput)) {
                     if(key < 5) {
                        currentLabel = MainCanvas.labels[key].substring(MainCanvas.labels[key].indexOf("-") + 1);
                     } else {
                        currentLabel = MainCanvas.labels[key];
                     }
                  }
               }

               int labelWidth;
               // Tab widths fill contentWidth + 10 with six normal tabs plus the current one.
               // Example with contentWidth 230: a 30 px label is not over 40, so tabWidth = 240 /
               // 7 = 34 and extraWidth = 239 - 204 = 35; a 60 px label gives tabWidth = 180 / 6 =
               // 30 and extraWidth = 59.
               if((labelWidth = MainCanvas.font.stringWidth(currentLabel)) > (this.contentWidth + 10) / 6) {
                  tabWidth = (this.contentWidth + 10 - labelWidth) / 6;
                  extraWidth = this.contentWidth + 9 - tabWidth * 6;
               } else {
                  tabWidth = (this.contentWidth + 10) / 7;
                  extraWidth = this.contentWidth + 9 - tabWidth * 6;
               }

               int tabHeight = MainCanvas.footerHeight + 4;

               for(int key = 0; key < MainCanvas.keys.length; ++key) {
                  String label;
                  if(key < 5) {
                     label = MainCanvas.labels[key].substring(MainCanvas.labels[key].indexOf("-") + 1);
                  } else {
                     label = MainCanvas.labels[key];
                  }

                  int w;
                  if(MainCanvas.keys[key].equals(PixelCipher.lastInput)) {
                     // The current tab shows its full label, the others the shortened one.
                     w = MainCanvas.font.stringWidth(MainCanvas.labels[key]);
                     MainCanvas.instance.drawBox(g, tabX, this.scrollY - tabHeight - 5, tabWidth + extraWidth + 1, tabHeight + 5);
                     g.setColor(16777215);
                     // Each tab's clip keeps a long label inside that tab.
                     g.setClip(tabX, this.scrollY - tabHeight - 5, tabWidth + extraWidth, tabHeight + 5);
                     g.drawString(MainCanvas.labels[key], tabX + (tabWidth + extraWidth - w) / 2 + 2, this.scrollY - tabHeight, 20);
                     tabX += tabWidth + extraWidth;
                  } else {
                     w = MainCanvas.font.stringWidth(label);
                     MainCanvas.instance.drawBox(g, tabX, this.scrollY - tabHeight, tabWidth + 1, tabHeight);
                     g.setClip(tabX, this.scrollY - tabHeight, tabWidth, tabHeight);
                     g.drawString(label, tabX + (tabWidth - w) / 2, this.scrollY - tabHeight + 2, 20);
                     tabX += tabWidth;
                  }
               }
            }
         }

         // The frame spans from 2 px above scrollY to bottomY and extends 5 px beyond each side.
         if(this.highlightMode == 100) {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(5786911);
            g.fillRect(this.x - 5, this.scrollY - 2, this.contentWidth + 10, this.bottomY - this.scrollY + 2);
            g.setColor(16710297);
            g.drawRect(this.x - 5, this.scrollY - 2, this.contentWidth + 10, this.bottomY - this.scrollY + 2);
         } else if(this.highlightMode == -3) {
            MainCanvas.instance.drawBackground(g, "tou5", this.x, this.scrollY - 2, this.contentWidth, this.bottomY - this.scrollY + 2);
         } else if(this.highlightMode != -1) {
            MainCanvas.instance.drawBox(g, this.x - 5, this.scrollY - 2, this.contentWidth + 10, this.bottomY - this.scrollY + 4);
         }
      }

      // itemOffset is the offset from scrollY of the next row to draw.
      this.itemOffset = 0;
      // -1000 means no rows were laid out yet. handlePointer hit-tests rows only when itemsTop >= 0.
      this.itemsTop = -1000;

      // header lines are drawn first and never scroll
      int index;
      TextLayout item;
      // Headers are drawn with their flag on when wider than their clip.
      for(index = 0; index < this.headerCount; ++index) {
         item = (TextLayout)this.items.elementAt(index);
         g.setClip(this.x, this.scrollY, this.contentWidth, this.bottomY - this.scrollY);
         item.drawText(g, 16777215, this.x, this.scrollY + this.itemOffset, item.lineWidth > item.clipWidth);
         this.itemOffset += item.lineHeight;
      }

      this.itemsTop = this.scrollY + this.itemOffset;
      // Rows resume at firstIndex; index never drops back below headerCount, so headers are not
      // drawn again.
      if(index < this.firstIndex) {
         index = this.firstIndex;
      }

      this.visibleCount = 0;
      boolean reachedEnd = false;
      // A child list clips to its own total height.
      if(this.mode == 50) {
         g.setClip(this.x, this.scrollY, this.contentWidth, this.totalHeight);
      }

      // After a row that fits, itemOffset is still within the area, so past the first row the loop
      // ends only by one of the two breaks: the end of the items, or a row that would cross
      // bottomY.
      while(this.itemOffset <= this.bottomY - this.scrollY) {
         if(index == this.items.size()) {
            reachedEnd = true;
            break;
         }

         // visibleCount is raised before the fit test, so a row that does not fit is counted once;
         // the decrement after the loop removes it when the end was not reached.
         ++this.visibleCount;
         item = (TextLayout)this.items.elementAt(index);
         if(this.scrollY + this.itemOffset + item.lineHeight > this.bottomY) {
            break;
         }

         g.setClip(this.x, this.scrollY, this.contentWidth, this.bottomY - this.scrollY);
         // The selected row gets a filled band in modes 3, 31, 8 and 50. Only modes 3, 8 and 50
         // also pass the flag for a selected row wider than its clip.
         if(index == this.selectedIndex + this.headerCount && (this.mode == 3 || this.mode == 31 || this.mode == 8 || this.mode == 50)) {
            g.setColor(11112142);
            g.fillRect(this.x, this.scrollY + this.itemOffset, this.contentWidth, item.lineHeight);
         }

         item.clipWidth = this.contentWidth;
         // Rows of an expanded submenu are indented 10 px, and their width test allows for that
         // indent.
         if(item.isChildRow) {
            item.drawText(g, 0, this.x + 10, this.scrollY + this.itemOffset, index == this.selectedIndex + this.headerCount && (this.mode == 3 || this.mode == 8 || this.mode == 50) && item.lineWidth > item.clipWidth - 10);
         } else {
            item.drawText(g, 0, this.x, this.scrollY + this.itemOffset, index == this.selectedIndex + this.headerCount && (this.mode == 3 || this.mode == 8 || this.mode == 50) && item.lineWidth > item.clipWidth);
         }

         this.itemOffset += item.lineHeight;
         // The last drawn row; moveSelection uses it for paging, and handlePointer uses the count
         // built alongside it.
         this.lastIndex = index;
         ++index;
      }

      // Mode 50 stops here: no arrows, soft keys, popup or style reset, and visibleCount keeps its
      // raw count.
      if(this.mode == 50) {
         return;
      }

      if(!reachedEnd) {
         --this.visibleCount;
      }

      this.upArrowY = -1000;
      this.downArrowY = -1000;
      // Arrows appear only when the content is taller than the row area and the mode is not 6.
      // Each bobs by frameTick % 4. Example: scrollY 40 and tick 6 give bounce 2 and upArrowY 41.
      if(this.totalHeight > this.bottomY - this.scrollY && this.mode != 6) {
         int bounce = MainCanvas.frameTick % 4;
         // Up shows only when entries above the first one are hidden; down only when rows remain
         // after lastIndex.
         if(this.firstIndex > this.headerCount) {
            this.upArrowY = this.scrollY + 0 - bounce + 3;
            MainCanvas.instance.drawArrow(g, this.contentWidth, this.upArrowY, 2);
         }

         if(this.lastIndex < this.items.size() - 1) {
            this.downArrowY = this.bottomY - 12 + bounce;
            MainCanvas.instance.drawArrow(g, this.contentWidth, this.downArrowY, 3);
         }
      }

      if(this.softKeys != null) {
         MainCanvas.instance.drawSoftKeys(g, this.softKeys[1], this.softKeys[3], this.paintMode == 2);
      }

      // Drawing the popup last puts it over the list.
      if(this.popup != null) {
         this.popup.render(g);
      }

      // Resets TextLayout's shared flags so they do not carry over to whatever draws next.
      TextLayout.outlined = false;
      TextLayout.blinkEnabled = false;
   }

   /**
    * Handles a raw key code and always returns -1000. -6 and -7 are the codes the left and right
    * soft-key touches send; a mapped 8 acts like -6. Keys go to the popup first when one is open;
    * otherwise only modes 3 and 31 act on them.
    */
   public final int handleKey(int key) {
      // Mode 8 keeps the move and select latches; every other mode clears both on each key.
      if(this.mode != 8) {
         MainCanvas.moveLatch = false;
         MainCanvas.selectLatch = false;
      }

      int translateKeyCode = MainCanvas.mapKey(key);
      TextLayout item;
      if(this.popup != null) {
         // -7 closes only the popup; the list stays open.
         if(key == -7) {
            this.popup = null;
         } else if(key != -6 && translateKeyCode != 8) {
            this.moveSelection(this.popup, translateKeyCode);
         } else {
            // Confirming builds prefix, plus the selected row's raw text in mode 3, plus the
            // chosen popup row's transformed raw text, sends it, and closes both popup and list.
            // The transformed text is written back into the popup row.
            String command = this.prefix;
            if(this.mode == 3) {
               item = (TextLayout)this.items.elementAt(this.selectedIndex + this.headerCount);
               command = command + item.rawText;
            }

            item = (TextLayout)this.popup.items.elementAt(this.popup.selectedIndex + this.popup.headerCount);
            item.rawText = MainCanvas.transformText(item.rawText);
            String c = command + item.rawText;
            MainCanvas.sendCommand(c);
            this.popup = null;
            MainCanvas.active = false;
            MainCanvas.panels.removeElement(this);
         }
      } else if(this.mode == 3 || this.mode == 31) {
         if(key == -7) {
            // The test reduces to !hasBack || group > 'a'. In that case a non-closable list
            // records prefix and group before closing; otherwise the list just closes.
            if(!this.isClosable && (!this.hasBack || this.hasBack && this.group > 'a')) {
               MainCanvas.recordChoice(this.prefix, this.group);
               MainCanvas.panels.removeElement(this);
            } else {
               MainCanvas.panels.removeElement(this);
            }
         } else if(key >= 48 && key <= 57) {
            int index;
            // Digits map to entries: '1' is 0 up to '9' is 8. '0' is 9 only when exactly ten
            // entries were numbered (itemNumber 11); otherwise it is -1, which selectItem ignores.
            if(this.itemNumber == 11 && key == 48) {
               index = 9;
            } else {
               index = key - 49;
            }

            // Positions past an expanded row skip its child rows. Example: headerCount 1, third
            // entry expanded (subMenuStart 3) with 4 children at positions 4 to 7; key '5' gives
            // index 4, and 4 + 1 > 3, so index becomes 8, position 9, the fifth entry.
            if(this.subMenuStart > -1 && index + this.headerCount > this.subMenuStart) {
               index += this.childMenu.items.size();
            }

            this.selectItem(index);
         } else if(key != -6 && translateKeyCode != 8) {
            this.moveSelection(this, translateKeyCode);
         } else {
            if(this.isClosable) {
               ServerMenu.screenState = 0;
               MainCanvas.loadingState = 60;
            }

            this.selectItem(this.selectedIndex);
         }
      }

      return -1000;
   }

   /**
    * With a touch, it is tested against tabs, soft keys, arrows and rows in that order, and the
    * first hit wins. With a null touch, a held MainCanvas.pendingTouch can fire a row. All hit
    * areas come from the last render.
    */
   public final int[] handlePointer(int[] touch) {
      if(touch != null) {
         if(this.showTabs) {
            int tabX = this.x - 5;
            // The tabs have the widths render gave them.
            int tabHeight = MainCanvas.footerHeight + 4;

            // The current tab is only stepped over; touching it does nothing here.
            for(int child = 0; child < MainCanvas.keys.length; ++child) {
               if(MainCanvas.keys[child].equals(PixelCipher.lastInput)) {
                  tabX += this.tabWidth + this.extraWidth;
               } else {
                  if(MainCanvas.hitTest(touch, tabX, this.scrollY - tabHeight, this.tabWidth, tabHeight)) {
                     MainCanvas.panels.removeElement(this);
                     MainCanvas.sendCommand("\u001c" + MainCanvas.keys[child]);
                     PixelCipher.lastInput = String.valueOf(MainCanvas.keys[child]);
                     return null;
                  }

                  tabX += this.tabWidth;
               }
            }
         }

         // Soft-key touches are ignored in mode 5.
         if(MainCanvas.isLeftSoftKeyTouched(touch) && this.mode != 5) {
            MainCanvas.pendingTouch = null;
            this.handleKey(-6);
            return null;
         }

         if(MainCanvas.isRightSoftKeyTouched(touch) && this.mode != 5) {
            MainCanvas.pendingTouch = null;
            this.handleKey(-7);
            return null;
         }

         // Arrow hit areas are the right 40 px, starting 10 px above the arrow, 28 px tall for up
         // and 38 px for down. They send the key codes for game actions 2 and 5, the page steps of
         // moveSelection.
         if(this.upArrowY >= 0 && MainCanvas.hitTest(touch, MainCanvas.screenWidth - 40, this.upArrowY - 10, 40, 28)) {
            this.handleKey(MainCanvas.instance.getKeyCode(2));
            MainCanvas.pendingTouch = null;
            return null;
         }

         if(this.downArrowY >= 0 && MainCanvas.hitTest(touch, MainCanvas.screenWidth - 40, this.downArrowY - 10, 40, 38)) {
            this.handleKey(MainCanvas.instance.getKeyCode(5));
            MainCanvas.pendingTouch = null;
            return null;
         }

         int yVal;
         TextLayout rowItem;
         if((this.mode == 3 || this.mode == 31 || this.mode == 8) && this.itemsTop >= 0 && this.popup == null) {
            yVal = 0;
            int indexBase;
            // indexBase turns a screen row into an item position: position = row - indexBase +
            // headerCount = row - headerCount + firstIndex, and the entry index is that minus
            // headerCount. Example: headerCount 1 and firstIndex 4 give indexBase -2, so screen
            // row 1 is position 4, entry 3. The first branch gives the same result when firstIndex
            // equals headerCount.
            if(this.headerCount == this.firstIndex) {
               indexBase = this.headerCount;
            } else {
               indexBase = this.headerCount * 2 - this.firstIndex;
            }

            for(int row = this.headerCount; row < this.headerCount + this.visibleCount; ++row) {
               rowItem = (TextLayout)this.items.elementAt(row - indexBase + this.headerCount);
               // Rows span the full screen width. A tap on an unselected row only selects it; a
               // tap on the selected row fires it, except in mode 8.
               if(MainCanvas.hitTest(touch, 0, this.itemsTop + yVal, MainCanvas.screenWidth, rowItem.lineHeight)) {
                  if(this.selectedIndex != row - indexBase) {
                     this.selectedIndex = row - indexBase;
                     return null;
                  }

                  if(this.mode != 8) {
                     this.handleKey(-6);
                     return null;
                  }

                  // In mode 8, the two 15 px spots to the right of three quarters of the width
                  // send '4' and '6'. They are tested at MainCanvas.cursorPos, not at the touch,
                  // and this case returns the touch instead of null.
                  if(MainCanvas.hitTest(MainCanvas.cursorPos, this.contentWidth * 3 / 4 + 15, this.itemsTop + yVal, 15, 15)) {
                     this.handleKey(52);
                  } else if(MainCanvas.hitTest(MainCanvas.cursorPos, this.contentWidth * 3 / 4 + 30, this.itemsTop + yVal, 15, 15)) {
                     this.handleKey(54);
                  }

                  return touch;
               }

               yVal += rowItem.lineHeight;
            }
         } else if(this.popup != null) {
            yVal = 0;

            // Popup rows are tested from position 0, headers included, against the popup's own
            // itemsTop and width. A first tap selects and a second fires through handleKey(-6).
            for(int row = 0; row < this.popup.items.size(); ++row) {
               rowItem = (TextLayout)this.popup.items.elementAt(row);
               if(MainCanvas.hitTest(touch, 0, this.popup.itemsTop + yVal, this.popup.contentWidth, rowItem.lineHeight)) {
                  if(this.popup.selectedIndex != row) {
                     this.popup.selectedIndex = row;
                  } else {
                     this.handleKey(-6);
                  }

                  return null;
               }

               yVal += rowItem.lineHeight;
            }
         }

         // Anything not hit above goes to MainCanvas.routeTouch; null is returned whatever it
         // answers.
         if(MainCanvas.routeTouch(this)) {
            return null;
         }

         return null;
      } else {
         // Without a touch, a held touch fires the row under it once holdTicks passes 7, and
         // pendingTouch is cleared so it fires only once.
         if(MainCanvas.pendingTouch != null) {
            int yVal;
            TextLayout rowItem;
            if((this.mode == 3 || this.mode == 31) && this.itemsTop >= 0 && this.popup == null) {
               yVal = 0;

               for(int row = this.headerCount; row < this.items.size(); ++row) {
                  rowItem = (TextLayout)this.items.elementAt(row);
                  if(MainCanvas.hitTest(MainCanvas.pendingTouch, 0, this.itemsTop + yVal, MainCanvas.screenWidth, rowItem.lineHeight) && MainCanvas.holdTicks > 7) {
                     this.handleKey(-6);
                     MainCanvas.pendingTouch = null;
                     return null;
                  }

                  yVal += rowItem.lineHeight;
               }
            } else if(this.popup != null) {
               yVal = 0;

               for(int row = 0; row < this.popup.items.size(); ++row) {
                  rowItem = (TextLayout)this.popup.items.elementAt(row);
                  if(MainCanvas.hitTest(MainCanvas.pendingTouch, 0, this.popup.itemsTop + yVal, this.popup.contentWidth, rowItem.lineHeight) && MainCanvas.holdTicks > 7) {
                     this.handleKey(-6);
                     MainCanvas.pendingTouch = null;
                     return null;
                  }

                  yVal += rowItem.lineHeight;
               }
            } else if(this.mode == 8) {
               yVal = 0;

               for(int child = this.headerCount; child < this.items.size(); ++child) {
                  rowItem = (TextLayout)this.items.elementAt(child);
                  if(this.selectedIndex == child - this.headerCount) {
                     if(MainCanvas.hitTest(MainCanvas.pendingTouch, this.contentWidth * 3 / 4 + 15, this.itemsTop + yVal, 15, 15)) {
                        this.handleKey(52);
                     }

                     if(MainCanvas.hitTest(MainCanvas.pendingTouch, this.contentWidth * 3 / 4 + 30, this.itemsTop + yVal, 15, 15)) {
                        this.handleKey(54);
                     }
                  }

                  yVal += rowItem.lineHeight;
               }
            }

            return null;
         }

         // With no touch and nothing held, the null is passed back.
         return touch;
      }
   }

   /**
    * Moves the selection and window of list, which is this list or its popup. 1 (up) and 6 (down)
    * wrap around; 2 and 5 page by pageSize, or, at the start or end, send this list's left or
    * right label instead. The final adjustment moves only firstIndex so the selected row is in
    * view.
    */
   public final void moveSelection(ListItem list, int moveDirection) {
      int visible = list.lastIndex - list.firstIndex + 1;
      // pageSize only grows: it becomes at least the number of rows shown last time.
      if(list.pageSize < visible) {
         list.pageSize = visible;
      }

      if(moveDirection == 1) {
         if(list.selectedIndex > 0) {
            --list.selectedIndex;
         } else {
            // Up from the first entry wraps to the last; down from the last wraps to the first.
            list.selectedIndex = list.items.size() - list.headerCount - 1;
         }
      } else if(moveDirection == 6) {
         if(list.selectedIndex < list.items.size() - list.headerCount - 1) {
            ++list.selectedIndex;
         } else {
            list.selectedIndex = 0;
         }
      } else if(moveDirection == 2) {
         // Paging back moves the window and selection together, then clamps firstIndex to
         // headerCount and the selection to 0. Example: headerCount 1, firstIndex 5, pageSize 6,
         // selectedIndex 6 give firstIndex -1, clamped to 1, and selectedIndex 0.
         if(list.firstIndex > list.headerCount) {
            list.firstIndex -= list.pageSize;
            list.lastIndex -= list.pageSize;
            list.selectedIndex -= list.pageSize;
            if(list.firstIndex < list.headerCount) {
               list.firstIndex = list.headerCount;
            }

            if(list.selectedIndex < 0) {
               list.selectedIndex = 0;
            }
         } else if(this.leftLabel != null) {
            PixelCipher.lastInput = this.leftLabel.substring(1);
            MainCanvas.sendCommand(this.leftLabel);
            this.leftLabel = null;
            MainCanvas.panels.removeElement(this);
         }
      } else if(moveDirection == 5) {
         // Paging forward clamps firstIndex to the last item and the selection to the last entry.
         // Example: 12 items, headerCount 1, firstIndex 7, lastIndex 10, pageSize 4, selectedIndex
         // 8 give firstIndex 11 and selectedIndex 12, and 12 - 1 - 1 - 12 = -2 brings the
         // selection to 10.
         if(list.lastIndex < list.items.size() - 1) {
            list.firstIndex += list.pageSize;
            list.lastIndex += list.pageSize;
            list.selectedIndex += list.pageSize;
            int overflow = list.items.size() - 1 - list.firstIndex;
            if(overflow < 0) {
               list.firstIndex += overflow;
            }

            overflow = list.items.size() - 1 - list.headerCount - list.selectedIndex;
            if(overflow < 0) {
               list.selectedIndex += overflow;
            }
         } else if(this.rightLabel != null) {
            PixelCipher.lastInput = this.rightLabel.substring(1);
            MainCanvas.sendCommand(this.rightLabel);
            this.rightLabel = null;
            MainCanvas.panels.removeElement(this);
         }
      }

      // If the selected position lies above the window, the window starts at it.
      while(list.firstIndex > list.selectedIndex + list.headerCount) {
         --list.firstIndex;
      }

      // If it lies below lastIndex, firstIndex advances by the difference. Example: lastIndex 5
      // and selected position 7 advance firstIndex by 2; render then recomputes lastIndex.
      for(int step = 0; list.lastIndex + step < list.selectedIndex + list.headerCount; ++step) {
         ++list.firstIndex;
      }

   }

   /**
    * Acts only when index names an existing entry, so -1 from key '0' does nothing. Depending on
    * the entry, it opens an options popup or queues a menu, chooses a line, expands or collapses a
    * submenu, or sends prefix plus raw text.
    */
   private void selectItem(int index) {
      if(index >= 0 && index + this.headerCount < this.items.size()) {
         this.selectedIndex = index;
         TextLayout item = (TextLayout)this.items.elementAt(this.selectedIndex + this.headerCount);
         // The raw text is replaced by its transformed form in the item itself, so later reads see
         // the transformed text.
         item.rawText = MainCanvas.transformText(item.rawText);
         // A 0x18 marker after the first character of the encoded text means the entry has
         // options.
         int selected = item.encodedText.indexOf(24);
         if(selected > 0) {
            // Without (c:...) options, a new menu string is queued instead and this list closes.
            if(this.menuOptions == null) {
               this.addMenuEntry(item, selected);
               MainCanvas.panels.removeElement(this);
               return;
            }

            StringBuffer submenuText = new StringBuffer("<menu(s)(nonum)>");
            char optionCode = item.encodedText.charAt(selected + 1);
            // 'z' after the marker lists every option; otherwise each character from there to the
            // end picks one.
            if(optionCode == 122) {
               for(selected = 0; selected < this.menuOptions.length; ++selected) {
                  submenuText.append('|').append(this.menuOptions[selected]);
               }
            } else {
               // each following character picks an option: '0'-'9' then 'a' onward
               for(selected = selected + 1; selected < item.encodedText.length(); ++selected) {
                  optionCode = item.encodedText.charAt(selected);
                  if(optionCode >= 97) {
                     // Example: 'c' gives 10 + 99 - 97 = 12 and '4' gives 4; codes outside 0 to 35
                     // are skipped.
                     optionCode = (char)(10 + optionCode - 97);
                  } else {
                     optionCode = (char)(optionCode - 48);
                  }

                  if(optionCode >= 0 && optionCode < 36) {
                     submenuText.append('|').append(this.menuOptions[optionCode]);
                  }
               }
            }

            // The popup takes the keys until it is chosen or closed; the list stays open
            // meanwhile.
            this.popup = MainCanvas.createMenu(submenuText.toString(), false);
            return;
         }

         if(this.hasBack) {
            if(item.rawText.charAt(0) == 49) {
               MainCanvas.cityId = item.rawText.substring(1);
               String lineCode;
               if(item.isChildRow) {
                  // Inserted child rows are marked by isChildRow, and their code is taken from the
                  // child's own list, counted from the row after subMenuStart.
                  lineCode = MainCanvas.split(this.childMenu.lineText, ",")[this.selectedIndex + this.headerCount - this.subMenuStart - 1];
               } else {
                  // For a normal row past an expanded one, the child rows are subtracted so the
                  // index matches this list's own line list. Example: subMenuStart 3 with 4
                  // children, and position 9 gives index 5.
                  if(this.subMenuStart != -1 && this.selectedIndex + this.headerCount > this.subMenuStart) {
                     selected = this.selectedIndex + this.headerCount - this.childMenu.items.size();
                  } else {
                     selected = this.selectedIndex + this.headerCount;
                  }

                  lineCode = MainCanvas.split(this.lineText, ",")[selected];
               }

               ServerMenu.lineCode = lineCode;
               // A line code of exactly "0" stays local and connects at once. Any other code is
               // sent, with the host taken from the text after the first '.'.
               if(lineCode.length() == 1 && lineCode.charAt(0) == 48) {
                  MainCanvas.pendingPrefix = this.prefix;
                  MainCanvas.fadeTimer = 200;
                  MainCanvas.connectDirect();
                  MainCanvas.panels.removeElement(this);
               } else {
                  ServerMenu.serverHost = item.encodedText.substring(item.encodedText.indexOf(".") + 1).trim();
                  ServerMenu.queueLineSelection(lineCode);
                  MainCanvas.panels.removeElement(this);
               }
            } else if(item.rawText.charAt(0) == 28 || item.rawText.charAt(0) == 27) {
               // A fresh mode 50 list is built on each such selection, even when the selection
               // only collapses the submenu.
               this.childMenu = new ListItem((byte)50);
               // The submenu text is loaded by the raw text without its first character; if
               // nothing is stored, the raw text is sent as a command instead.
               String menuChunk = MainCanvas.loadSetting(item.rawText.substring(1));
               if(menuChunk == null) {
                  MainCanvas.sendCommand(item.rawText);
                  MainCanvas.panels.removeElement(this);
                  return;
               }

               // collapse the submenu that is currently expanded
               if(this.subMenuStart != -1) {
                  this.bottomY = this.collapsedBottomY;
                  for(int pos = this.subMenuStart + 1; pos < this.items.size(); ++pos) {
                     TextLayout child = (TextLayout)this.items.elementAt(pos);
                     // Child rows are exactly the consecutive isChildRow rows after subMenuStart.
                     // The index steps back with each removal so it keeps pointing at the same
                     // row.
                     if(!child.isChildRow) {
                        break;
                     }

                     this.items.removeElement(child);
                     --pos;
                     // Removing rows that come before the chosen entry shifts it, so index is
                     // lowered to keep naming the same entry.
                     if(index + this.headerCount > this.subMenuStart) {
                        --index;
                     }
                  }
               }

               // As a submenu, the child's labels get '-.' instead of numbers, and the list is
               // inset by 5 px.
               this.childMenu.isSubmenu = true;
               this.childMenu.parseOptions(menuChunk, false);
               this.childMenu.x += 5;
               this.childMenu.contentWidth -= 5;
               // The list grows by the child height but stops above the footer. Collapsing
               // restores the bottom it had before.
               if(this.subMenuStart != index + this.headerCount) {
                  this.collapsedBottomY = this.bottomY;
                  this.bottomY += this.childMenu.totalHeight;
                  // Example: bottomY 200, child height 100, screenHeight 320 and footerHeight 20
                  // give 300, which is cut to 291.
                  if(this.bottomY > MainCanvas.screenHeight - MainCanvas.footerHeight - 9) {
                     this.bottomY = MainCanvas.screenHeight - MainCanvas.footerHeight - 9;
                  }
               }

               // If the entry lies above the window, the window starts at it.
               if(index + this.headerCount < this.firstIndex) {
                  this.firstIndex = index + this.headerCount;
               }

               // Choosing the expanded row again leaves it collapsed. Choosing another inserts the
               // child rows right after it, marks them isChildRow and selects that entry.
               if(this.subMenuStart == index + this.headerCount) {
                  this.subMenuStart = -1;
               } else {
                  for(int pos = 0; pos < this.childMenu.items.size(); ++pos) {
                     item = (TextLayout)this.childMenu.items.elementAt(pos);
                     item.isChildRow = true;
                     this.items.insertElementAt(item, index + this.headerCount + 1 + pos);
                  }

                  this.selectedIndex = index;
                  this.subMenuStart = index + this.headerCount;
               }
            }
         } else {
            String command;
            // Lists without (b) send prefix plus raw text unless both are empty, then close.
            if((command = this.prefix + item.rawText).length() > 0) {
               MainCanvas.sendCommand(command);
            }

            MainCanvas.panels.removeElement(this);
         }
      }

   }

   /**
    * Queues a string on MainCanvas.messageQueue for an entry whose encoded text has a marker at
    * menuStartIndex. 's' after the marker queues a select command with the next character;
    * anything else builds a '<menu...>' string in the flag syntax parseOptions reads, carrying the
    * group and background forward.
    */
   private void addMenuEntry(TextLayout item, int menuStartIndex) {
      if(item.encodedText.charAt(menuStartIndex + 1) == 115) {
         String command = "<r>select" + item.encodedText.charAt(menuStartIndex + 2) + " ";
         if(this.prefix != null) {
            command = command + this.prefix;
         }

         String entry = command + item.rawText;
         MainCanvas.messageQueue.addElement(entry);
      } else {
         StringBuffer menuBuilder = new StringBuffer("<menu");
         // Group 'b' becomes (g:c) in the new menu; a list without a group letter from 'a' upward
         // adds no group.
         if(this.group >= 97) {
            menuBuilder.append("(g:");
            menuBuilder.append((char)(this.group + 1));
            menuBuilder.append(")");
         }

         // backgroundImage is stored as tou plus a digit, so dropping 3 characters gives back the
         // digit that (tou:...) takes, e.g. tou5 gives (tou:5).
         if(this.backgroundImage != null) {
            menuBuilder.append("(tou:");
            menuBuilder.append(this.backgroundImage.substring(3));
            menuBuilder.append(")");
         }

         menuBuilder.append(">");
         // The new title is the encoded text between its first '.' and the marker.
         menuBuilder.append(item.encodedText.substring(item.encodedText.indexOf(".") + 1, menuStartIndex));
         int delim;
         // Option letters run from after the marker to the first ';', or to the end if there is
         // none.
         if((delim = item.encodedText.indexOf(";", menuStartIndex + 1)) < 0) {
            delim = item.encodedText.length();
         }

         for(int pos = menuStartIndex + 1; pos < delim; ++pos) {
            char optionKey;
            // Letters 'a' to 'r' are options. Their label comes from lookupId, or from
            // defaultNames[letter - 'a'] when that is null or empty. A null label abandons the
            // whole menu without queueing anything.
            if((optionKey = item.encodedText.charAt(pos)) >= 97 && optionKey <= 114) {
               String keyLabel;
               if((keyLabel = MainCanvas.lookupId("" + optionKey)) == null || keyLabel.equals("")) {
                  keyLabel = MainCanvas.defaultNames[optionKey - 97];
               }

               if(keyLabel == null) {
                  return;
               }

               // Each entry's command is prefix, raw text, a space and the letter; e.g. an empty
               // prefix, raw text 12 and letter b give [12 b].
               menuBuilder.append("|[");
               if(this.prefix != null) {
                  menuBuilder.append(this.prefix);
               }

               menuBuilder.append(item.rawText);
               menuBuilder.append(" ");
               menuBuilder.append(optionKey);
               menuBuilder.append("]");
               menuBuilder.append(keyLabel);
            }
         }

         // Text after the ';' is split on ';[' into more entries. The first character of each
         // token is dropped, the part up to ']' joins the command, and the rest is the label.
         MainCanvas.instance.startTokens(item.encodedText, delim + 1, ";[");

         String optionLine;
         while((optionLine = MainCanvas.instance.nextToken()) != null) {
            int breakAt = optionLine.indexOf("]");
            menuBuilder.append("|[");
            if(this.prefix != null) {
               menuBuilder.append(this.prefix);
            }

            menuBuilder.append(item.rawText);
            menuBuilder.append(" ");
            menuBuilder.append(optionLine.substring(1, breakAt));
            menuBuilder.append("]");
            menuBuilder.append(optionLine.substring(breakAt + 1));
         }

         MainCanvas.messageQueue.addElement(menuBuilder.toString());
      }
   }

   /**
    * Always returns 0 and leaves the buffer untouched.
    */
   public final byte takeMessages(Vector buffer) {
      return (byte)0;
   }

   /**
    * Reads a list description: '<menu' and parenthesised flags up to TextUtil.measure(opt), then
    * an optional title with header text, then entries that start with '|['. It builds the rows and
    * sets the size and position that render and the handlers depend on. clearIt matters only for
    * lists with no group.
    */
   public final void parseOptions(String opt, boolean clearIt) {
      int optLen = TextUtil.measure(opt);
      boolean noNum = false;
      boolean random = false;
      int i = 5;

      // flags in parentheses follow the tag name
      while(i > 0 && i < optLen) {
         // Each flag is matched at i, unknown ones are skipped, and i moves past the next ')'. If
         // there is none, indexOf gives -1, i becomes 0 and the loop ends.
         if(opt.startsWith("(c:", i)) {
            // (c:a|b) fills menuOptions from its tokens; an empty option list leaves menuOptions
            // unchanged.
            String optionList = opt.substring(i + 3, opt.indexOf(41, i));
            Vector options = new Vector();
            MainCanvas.instance.startTokens(optionList, 0, "|[");

            String option;
            while((option = MainCanvas.instance.nextToken()) != null) {
               options.addElement(option);
            }

            if(options.size() > 0) {
               this.menuOptions = new String[options.size()];
               options.copyInto(this.menuOptions);
            }
         } else if(opt.startsWith("(x:", i)) {
            this.prefix = opt.substring(i + 3, opt.indexOf(41, i));
         } else if(opt.startsWith("(sel:", i)) {
            // A non-number here makes Integer.parseInt throw NumberFormatException.
            this.selectedIndex = Integer.parseInt(opt.substring(i + 5, opt.indexOf(")", i)));
         } else if(opt.startsWith("(g:", i)) {
            this.group = opt.charAt(i + 3);
         } else if(opt.startsWith("(s)", i)) {
            // (s) sets mode 31 and width 0, so the width becomes that of the widest entry. The x =
            // 7 set here is later overwritten by 10 and then by 8.
            this.mode = 31;
            this.contentWidth = 0;
            this.x = 7;
            this.paintMode = 1;
            this.highlightMode = 0;
         } else if(opt.startsWith("(b)", i)) {
            this.hasBack = true;
            this.highlightMode = 0;
         } else if(opt.startsWith("(c)", i)) {
            this.isClosable = true;
            this.highlightMode = 0;
         } else if(opt.startsWith("(nonum)", i)) {
            noNum = true;
         } else if(opt.startsWith("(ran)", i)) {
            random = true;
         } else if(opt.startsWith("(bg)", i)) {
            this.highlightMode = -1;
            this.paintMode = 0;
         } else if(opt.startsWith("(mm)", i)) {
            this.showMascot = true;
         } else if(opt.startsWith("(u)", i)) {
            this.showTabs = true;
         } else if(opt.startsWith("(t:", i)) {
            this.textAlign = opt.charAt(i + 3);
         } else if(opt.startsWith("(tou:", i)) {
            this.backgroundImage = opt.substring(i + 5, opt.indexOf(")", i));
            // Only 3, 5 and 7 are kept, stored as tou3, tou5 or tou7; any other value means no
            // background.
            if(!"3".equals(this.backgroundImage) && !"5".equals(this.backgroundImage) && !"7".equals(this.backgroundImage)) {
               this.backgroundImage = null;
            } else {
               this.backgroundImage = "tou" + this.backgroundImage;
            }
         } else if(opt.startsWith("(l:", i)) {
            this.leftLabel = opt.substring(i + 3, opt.indexOf(41, i));
         } else if(opt.startsWith("(r:", i)) {
            this.rightLabel = opt.substring(i + 3, opt.indexOf(41, i));
         } else if(opt.startsWith("(line:", i)) {
            this.lineText = opt.substring(i + 6, opt.indexOf(41, i));
         }

         i = opt.indexOf(")", i) + 1;
      }

      // Group 0 with clearIt empties commandStack; 'X' is cleared to 0 without recording; any
      // other group records the whole string with recordMenu.
      if(this.group == 0) {
         if(clearIt) {
            MainCanvas.commandStack.removeAllElements();
         }
      } else if(this.group == 88) {
         this.group = 0;
      } else {
         MainCanvas.recordMenu(opt, this.group);
      }

      // Every row's layout gets '9' as its style for (b) lists and '0' otherwise.
      char palette = (char)(this.hasBack?57:48);
      this.x = 10;
      int itemStartIndex;
      i = optLen + 1;
      // Text after the flags that comes before '|[' is a title, and a 0x1d inside it splits the
      // title from header lines laid out to contentWidth. In both branches, tokenizing later
      // starts one past i, on the '[' after the '|'.
      if(!opt.startsWith("|[", optLen + 1)) {
         i = opt.indexOf("|[", i);
         this.contentWidth = MainCanvas.screenWidth - this.x * 2;
         itemStartIndex = (itemStartIndex = opt.indexOf('\u001d')) == -1?i:itemStartIndex;
         this.titleItem = new TextLayout();
         this.titleItem.encodeTextChunk(opt.substring(optLen + 1, itemStartIndex), 0, 1000, '0', '0');
         // Title and entry rows are at least 20 px tall, and titleHeight adds 5 px.
         if(this.titleItem.lineHeight < 20) {
            this.titleItem.lineHeight = 20;
         }

         this.titleHeight = this.titleItem.lineHeight + 5;
         this.totalHeight += this.titleHeight;
         if(itemStartIndex != i) {
            this.totalHeight += this.appendItems(opt.substring(itemStartIndex + 1, i), palette, this.contentWidth);
         }

         // headerCount is the number of header lines; the first entry sits at that position, where
         // the window starts.
         this.headerCount = this.items.size();
         this.firstIndex = this.headerCount;
      }

      MainCanvas.instance.startTokens(opt, i + 1, "|[");
      this.itemNumber = 1;
      // A child list's height counts only its entries.
      if(this.mode == 50) {
         this.totalHeight = 0;
      }

      String entry;
      while((entry = MainCanvas.instance.nextToken()) != null) {
         TextLayout item = new TextLayout();
         itemStartIndex = entry.indexOf("]");
         item.rawText = entry.substring(1, itemStartIndex);
         String label = entry.substring(itemStartIndex + 1);
         // Submenu rows get a '-.' label prefix, (nonum) and (ran) lists get no number, and all
         // others are numbered from 1.
         if(this.isSubmenu) {
            label = "-." + label;
         } else if(!noNum && !random) {
            // the tenth and last entry is numbered 0 to match the key
            if(MainCanvas.instance.source.indexOf(MainCanvas.instance.delim, MainCanvas.instance.cursor - 1) == -1 && this.itemNumber == 10) {
               label = "0." + label;
            } else {
               label = this.itemNumber + "." + label;
            }

            ++this.itemNumber;
         }

         item.encodeTextChunk(label, 0, 1000, palette, palette);
         if(item.lineHeight < 20) {
            item.lineHeight = 20;
         }

         this.totalHeight += item.lineHeight;
         this.items.addElement(item);
         // contentWidth grows to the widest row and is then capped at screenWidth - 20 below.
         if(this.contentWidth < item.lineWidth) {
            this.contentWidth = item.lineWidth;
         }
      }

      // Lists other than (s) are at least 80 px tall.
      if(this.totalHeight < 80 && this.mode != 31) {
         this.totalHeight = 80;
      }

      if(random) {
         // (ran) swaps one entry, picked by frameTick, with the first entry. Example: 5 entries
         // after 1 header and frameTick 13 give 13 % 5 = 3, so position 4 trades places with
         // position 1.
         itemStartIndex = MainCanvas.frameTick % (this.items.size() - this.headerCount) + this.headerCount;
         Object swapped = this.items.elementAt(itemStartIndex);
         this.items.setElementAt(this.items.elementAt(this.headerCount), itemStartIndex);
         this.items.setElementAt(swapped, this.headerCount);
      }

      if(this.contentWidth > MainCanvas.screenWidth - this.x * 2) {
         this.contentWidth = MainCanvas.screenWidth - this.x * 2;
      }

      // Top-anchored lists start at y = 10 and end between 60 and the footer limit. For example,
      // with screenHeight 320 and footerHeight 20 the bottom is at most 291. Lists with the mascot
      // grow upward from 50 px above the screen bottom, but never above y = 10.
      if(!this.showMascot) {
         this.scrollY = 10;
         this.bottomY = this.scrollY + this.totalHeight;
         if(this.bottomY < 60) {
            this.bottomY = 60;
         }

         if(this.bottomY > MainCanvas.screenHeight - MainCanvas.footerHeight - 9) {
            this.bottomY = MainCanvas.screenHeight - MainCanvas.footerHeight - 9;
         }
      } else {
         this.bottomY = MainCanvas.screenHeight - 50;
         this.scrollY = this.bottomY - this.totalHeight;
         if(this.scrollY < 10) {
            this.scrollY = 10;
         }
      }

      // Entry 1 of the soft keys, the first label render draws, is replaced when (c:...) options
      // exist. (b) rebuilds the whole array afterwards, so (b) lists keep the original label.
      this.softKeys = TextUtil.makeSoftKeys("[]{ok}\u786e\u5b9a", "[]{del}\u8fd4\u56de");
      if(this.menuOptions != null) {
         this.softKeys[1] = "\u64cd\u4f5c";
      }

      if(this.hasBack) {
         this.softKeys = TextUtil.makeSoftKeys("[]{ok}\u786e\u5b9a", "[\u001bback]{del}\u8fd4\u56de");
      }

      // highlightMode 0, also the field's default, forces paintMode 1.
      if(this.highlightMode == 0) {
         this.paintMode = 1;
      }

      // (s) lists end at the footer limit and grow upward from it by their total height, at x = 8.
      if(this.mode == 31) {
         this.bottomY = MainCanvas.screenHeight - MainCanvas.footerHeight - 9;
         this.x = 8;
         this.scrollY = this.bottomY - this.totalHeight;
      }

   }

   /**
    * Lays out itemStr as wrapped lines no wider than maxWidth, one TextLayout per line appended to
    * items. It returns their summed height and also adds it to this.totalHeight. Each
    * encodeTextChunk call returns where the next line begins.
    */
   private int appendItems(String itemStr, char palette, int maxWidth) {
      TextLayout.outlined = false;
      TextLayout.blinkEnabled = false;
      int startIndex = 0;
      int totalHeight = 0;
      char firstToken = palette;
      TextLayout.hasColorOverride = false;
      TextLayout.blinkLocked = false;

      while(startIndex < itemStr.length()) {
         TextLayout translatableItem = new TextLayout();
         startIndex = translatableItem.encodeTextChunk(itemStr, startIndex, maxWidth, palette, firstToken);
         // The style in effect at the end of one line is passed to the next, so a style carries
         // across a wrap; the second style argument stays the starting one.
         palette = TextLayout.currentStyle;
         totalHeight += translatableItem.lineHeight;
         this.totalHeight += translatableItem.lineHeight;
         this.items.addElement(translatableItem);
      }

      return totalHeight;
   }
}
