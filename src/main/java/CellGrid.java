import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class CellGrid implements Renderable {
   private int rows;
   private int cols;
   private TextLayout[][] cells;
   private int[] colWidths;
   private char align;
   private int rowHeight;
   private boolean rowMode;
   private boolean showLines;
   private TextLayout header;
   private int scrollX;
   private int scrollY;
   public String[] buttons;
   private String prefix;
   private int selected;
   private int background;
   private int totalWidth;
   private boolean noFocus;
   private boolean noFirst;
   public int headerHeight;

   public CellGrid() {
      this.prefix = "";
      this.background = -1;
      this.rowHeight = MainCanvas.fontHeight;
      this.align = 'l';
      this.noFocus = false;
      this.noFirst = false;
      this.showLines = true;
   }

   public final boolean parseLayout(String layout) {
      int headerEnd = layout.indexOf('>');
      int pos = 6;

      while(pos > 0 && pos < headerEnd) {
         String arg;
         int sep;
         int column;
         if(layout.startsWith("(c:", pos)) {
            arg = layout.substring(pos + 3, layout.indexOf(')', pos));
            sep = arg.indexOf('|');
            this.buttons = TextUtil.makeSoftKeys(arg.substring(0, sep), arg.substring(sep + 1));
         } else if(layout.startsWith("(cells:", pos)) {
            arg = layout.substring(pos + 7, layout.indexOf(")", pos));
            sep = arg.indexOf('*');
            this.rows = Integer.parseInt(arg.substring(0, sep));
            this.cols = Integer.parseInt(arg.substring(sep + 1));
            if(this.rows < 0 || this.cols < 0) {
               this.rows = 0;
               this.cols = 0;
            }

            this.cells = new TextLayout[this.rows][this.cols];
            this.colWidths = new int[this.cols];

            for(column = 0; column < this.colWidths.length; ++column) {
               this.colWidths[column] = MainCanvas.charWidth * 2;
            }
         } else if(layout.startsWith("(x:", pos)) {
            this.prefix = layout.substring(pos + 3, layout.indexOf(')', pos));
         } else if(layout.startsWith("(sel:", pos)) {
            this.selected = Integer.parseInt(layout.substring(pos + 5, layout.indexOf(")", pos)));
            if(this.selected > this.rows * this.cols - 1) {
               this.selected = this.rows * this.cols - 1;
            }

            if(this.selected < 0) {
               this.selected = 0;
            }
         } else if(layout.startsWith("(align:", pos)) {
            this.align = layout.charAt(pos + 7);
         } else if(layout.startsWith("(spl:", pos)) {
            arg = layout.substring(pos + 5, layout.indexOf(")", pos));
            sep = arg.indexOf('*');
            column = Integer.parseInt(arg.substring(0, sep));
            int units = Integer.parseInt(arg.substring(sep + 1));
            if(this.colWidths != null && column >= 0 && column < this.colWidths.length) {
               this.colWidths[column] = units * MainCanvas.charWidth / 2;
            }
         } else if(layout.startsWith("(row)", pos)) {
            this.rowMode = true;
         } else if(layout.startsWith("(noFocus)", pos)) {
            this.noFocus = true;
         } else if(layout.startsWith("(noFirst)", pos)) {
            this.noFirst = true;
            if(this.selected == 0) {
               this.selected += this.cols;
            }
         } else if(layout.startsWith("(noline)", pos)) {
            this.showLines = false;
         } else if(layout.startsWith("(bg)", pos)) {
            this.background = -1;
         }

         pos = layout.indexOf(")", pos) + 1;
      }

      if(this.cols != 0 && this.rows != 0) {
         this.totalWidth = 0;

         for(int i = 0; i < this.colWidths.length; ++i) {
            this.totalWidth += this.colWidths[i];
         }

         if(this.totalWidth < MainCanvas.screenWidth) {
            this.scrollX = MainCanvas.screenWidth / 2 - this.totalWidth / 2;
         }

         int bodyStart = headerEnd + 1;
         if(!layout.startsWith("|[", headerEnd + 1)) {
            bodyStart = layout.indexOf("|", bodyStart);
            this.header = new TextLayout();
            TextLayout.hasColorOverride = false;
            TextLayout.blinkLocked = false;
            String headerText = layout.substring(headerEnd + 1, bodyStart);
            this.header.encodeTextChunk(headerText, 0, 1000, '9', '9');
         }

         MainCanvas.instance.startTokens(layout, bodyStart, "/");
         Vector rowTexts = new Vector();
         String token;

         while((token = MainCanvas.instance.nextToken()) != null) {
            rowTexts.addElement(token);
         }

         TextLayout.hasColorOverride = false;
         TextLayout.blinkLocked = false;

         for(int row = 0; row < this.rows && row < rowTexts.size(); ++row) {
            if(((String)rowTexts.elementAt(row)).length() > 0) {
               int column = 0;
               MainCanvas.instance.startTokens((String)rowTexts.elementAt(row), 1, "|");

               do {
                  if((token = MainCanvas.instance.nextToken()) == null) {
                     break;
                  }

                  if(token.length() > 0) {
                     TextLayout cell = new TextLayout();
                     // a leading [value] is the value sent when the cell is chosen
                     if(token.charAt(0) == '[') {
                        int close = token.indexOf(']');
                        cell.rawText = token.substring(1, close);
                        token = token.substring(close + 1);
                     }

                     cell.encodeTextChunk(token, 0, 1000, '9', '9');
                     this.cells[row][column] = cell;
                     if(this.rowHeight < cell.lineHeight) {
                        this.rowHeight = cell.lineHeight;
                     }
                  }

                  ++column;
               } while(column < this.cols);
            }
         }

         if(this.buttons == null) {
            this.buttons = TextUtil.makeSoftKeys("[]{ok}确定", "[]{del}返回");
         }

         return true;
      } else {
         return false;
      }
   }

   public final int handleKey(int keyCode) {
      int action = MainCanvas.mapKey(keyCode);
      if(action == '\u0001') {
         if(this.selected >= this.cols) {
            this.selected -= this.cols;
         } else {
            this.selected = this.cols * (this.rows - 1) + this.selected;
         }

         if(this.noFirst && this.selected < this.cols) {
            this.selected = this.cols * (this.rows - 1) + this.selected;
         }
      } else if(action == '\u0006') {
         if(this.selected < this.cols * (this.rows - 1)) {
            this.selected += this.cols;
         } else {
            this.selected = this.selected % this.cols;
         }

         if(this.noFirst && this.selected < this.cols) {
            this.selected += this.cols;
         }
      } else if(action == 2) {
         --this.selected;
         if(this.selected < 0) {
            this.selected = this.cols * this.rows - 1;
         }

         if(this.noFirst && this.selected < this.cols) {
            this.selected = this.cols * (this.rows - 1) + this.selected;
         }
      } else if(action == '\u0005') {
         ++this.selected;
         if(this.selected > this.cols * this.rows - 1) {
            this.selected = 0;
         }

         if(this.noFirst && this.selected < this.cols) {
            this.selected += this.cols;
         }
      } else if(keyCode == -7) {
         MainCanvas.sendCommand(this.prefix + "?");
         MainCanvas.panels.removeElement(this);
      } else if(action == '\b' || keyCode == -6) {
         int row = this.selected / this.cols;
         int column;
         String command;
         if(this.rowMode) {
            for(column = 0; column < this.cells[row].length; ++column) {
               if(this.cells[row][column] != null && this.cells[row][column].rawText != null) {
                  MainCanvas.sendCommand(this.prefix + this.cells[row][column].rawText);
                  MainCanvas.panels.removeElement(this);
                  break;
               }
            }
         } else if(this.cells[this.selected / this.cols][this.selected % this.cols] != null && this.cells[this.selected / this.cols][this.selected % this.cols].rawText != null) {
            command = this.prefix + this.cells[this.selected / this.cols][this.selected % this.cols].rawText;
            MainCanvas.sendCommand(command);
            MainCanvas.panels.removeElement(this);
         }
      }

      return -1000;
   }

   public final int[] handlePointer(int[] touch) {
      if(touch != null) {
         if(MainCanvas.isLeftSoftKeyTouched(touch)) {
            MainCanvas.pendingTouch = null;
            this.handleKey(-6);
         } else if(MainCanvas.isRightSoftKeyTouched(touch)) {
            MainCanvas.pendingTouch = null;
            this.handleKey(-7);
         } else {
            if(MainCanvas.hitTest(touch, MainCanvas.screenWidth - 20, 0, 20, 20)) {
               this.handleKey(MainCanvas.instance.getKeyCode(1));
               MainCanvas.pendingTouch = null;
               return null;
            }

            if(MainCanvas.hitTest(touch, MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 30, 20, 20)) {
               this.handleKey(MainCanvas.instance.getKeyCode(6));
               MainCanvas.pendingTouch = null;
               return null;
            }

            int y = this.headerHeight;

            for(int row = 0; row < this.cells.length; y += this.rowHeight) {
               for(int column = 0; column < this.cells[row].length; ++column) {
                  if(this.cells[row][column] != null) {
                     int x = this.scrollX + this.columnOffset(column);
                     if(this.align == 'r') {
                        x += this.colWidths[column] - this.cells[row][column].lineWidth;
                     } else if(this.align == 'c') {
                        x += this.colWidths[column] / 2 - this.cells[row][column].lineWidth / 2;
                     }

                     if(MainCanvas.hitTest(touch, x, this.scrollY + y, this.cells[row][column].lineWidth, this.rowHeight)) {
                        if(this.selected != row * this.cols + column) {
                           this.selected = row * this.cols + column;
                        } else {
                           this.handleKey(-6);
                        }

                        return null;
                     }
                  }
               }

               ++row;
            }
         }
      }

      return null;
   }

   public final byte takeMessages(Vector queue) {
      return 0;
   }

   private void adjustScroll(int x, int y) {
      if(x < 0) {
         this.scrollX += 16;
         if(this.scrollX > 0) {
            this.scrollX = 0;
         }
      } else if(x + this.colWidths[this.selected % this.cols] > MainCanvas.screenWidth) {
         this.scrollX -= 16;
      }

      if(y <= (this.header == null?0:this.header.lineHeight) + (this.noFirst?this.rowHeight:0)) {
         this.scrollY += 16;
         if(this.scrollY > 0) {
            this.scrollY = 0;
         }
      }

      if(y + this.rowHeight > MainCanvas.screenHeight - 22) {
         this.scrollY -= 16;
      }

   }

   private int columnOffset(int column) {
      int offset = 0;

      for(int i = 0; i < column; ++i) {
         offset += this.colWidths[i];
      }

      return offset;
   }

   public final void render(Graphics g) {
      if(this.background == -1) {
         MainCanvas.instance.drawBackground(g, "tou7", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      }

      this.headerHeight = this.header == null?0:this.header.lineHeight;
      this.adjustScroll(this.scrollX + this.columnOffset(this.selected % this.cols), this.scrollY + this.rowHeight * (this.selected / this.cols) + this.headerHeight);
      if(this.header != null && this.scrollY >= -this.headerHeight) {
         this.header.drawText(g, 57, this.scrollX, this.scrollY, false);
      }

      int lastRow;

      for(lastRow = 0; lastRow <= this.rows; ++lastRow) {
         if(this.scrollY + this.headerHeight + this.rowHeight * lastRow > MainCanvas.screenHeight - 22) {
            lastRow--;
            break;
         }
      }

      if(lastRow > this.rows) {
         lastRow = this.rows;
      }

      if(!this.noFocus) {
         int focusX = this.scrollX + this.columnOffset(this.selected % this.cols);
         int focusY = this.scrollY + this.rowHeight * (this.selected / this.cols) + this.headerHeight;
         if(focusY < this.scrollY + this.headerHeight + this.rowHeight * lastRow) {
            g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            g.setColor(2196636);
            if(this.rowMode) {
               g.fillRect(this.scrollX, focusY, this.totalWidth, this.rowHeight);
            } else {
               g.fillRect(focusX, focusY, this.colWidths[this.selected % this.cols], this.rowHeight);
            }
         }
      }

      if(this.showLines) {
         g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
         g.setColor(16777215);
         int top = this.scrollY + this.headerHeight;

         for(int line = 0; line <= lastRow; ++line) {
            g.drawLine(this.scrollX, top + this.rowHeight * line, this.scrollX + this.totalWidth, top + this.rowHeight * line);
         }

         for(int column = 0; column <= this.cols; ++column) {
            g.drawLine(this.scrollX + this.columnOffset(column), top, this.scrollX + this.columnOffset(column), top + this.rowHeight * lastRow);
         }
      }

      int y = this.headerHeight;
      int row;

      for(row = 0; row < this.cells.length; ++row) {
         for(int column = 0; column < this.cells[row].length; ++column) {
            if(this.cells[row][column] != null) {
               int x = this.scrollX + this.columnOffset(column);
               if(this.align == 'r') {
                  x += this.colWidths[column] - this.cells[row][column].lineWidth;
               } else if(this.align == 'c') {
                  x += this.colWidths[column] / 2 - this.cells[row][column].lineWidth / 2;
               }

               this.cells[row][column].drawText(g, 57, x, this.scrollY + y, false);
            }
         }

         y += this.rowHeight;
         if(this.header != null) {
            if(y >= this.rowHeight * lastRow + this.header.lineHeight) {
               break;
            }
         } else if(y >= this.rowHeight * lastRow) {
            break;
         }
      }

      if(this.scrollY < 0) {
         MainCanvas.instance.drawArrow(g, MainCanvas.screenWidth - 10, MainCanvas.frameTick % 4, 2);
      }

      if(row < this.cells.length - 1) {
         MainCanvas.instance.drawArrow(g, MainCanvas.screenWidth - 10, MainCanvas.screenHeight - 30 - MainCanvas.frameTick % 4, 3);
      }

      if(this.buttons != null) {
         MainCanvas.instance.drawSoftKeys(g, this.buttons[1], this.buttons[3], false);
      }

   }
}
