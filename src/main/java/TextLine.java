/*
 * Builds one row of mixed content: addText and addImage append TextLayout runs and TextBlock items
 * to a growing array, keeping the tallest item's height, the summed width and the number of
 * TextBlocks. drawItems draws them left to right, each centred vertically in maxHeight, and
 * toString joins the TextBlock texts; drawItems needs at least one item added first.
 */
import javax.microedition.lcdui.Graphics;

public final class TextLine {
   public Object[] items;
   public int maxHeight;
   public int totalWidth;
   public int drawableCount;

   public final void addText(TextLayout layout) {
      Object[] grown;
      if (this.items == null) {
         grown = new Object[1];
         grown[0] = layout;
         this.items = grown;
         this.maxHeight = layout.lineHeight;
         this.totalWidth = layout.lineWidth;
      } else {
         grown = new Object[this.items.length + 1];
         System.arraycopy(this.items, 0, grown, 0, this.items.length);
         grown[this.items.length] = layout;
         if (this.maxHeight < layout.lineHeight) {
            this.maxHeight = layout.lineHeight;
         }

         this.totalWidth += layout.lineWidth;
         this.items = grown;
      }
   }

   public final void addImage(TextBlock block) {
      Object[] grown;
      if (this.items == null) {
         grown = new Object[1];
         grown[0] = block;
         this.items = grown;
         this.maxHeight = block.height;
         this.totalWidth = block.width;
         this.drawableCount = 1;
      } else {
         grown = new Object[this.items.length + 1];
         System.arraycopy(this.items, 0, grown, 0, this.items.length);
         grown[this.items.length] = block;
         if (this.maxHeight < block.height) {
            this.maxHeight = block.height;
         }

         // Blocks after the first item get 2 extra pixels, matching the one pixel drawItems adds
         // on each side of a block.
         this.totalWidth += block.width + 2;
         this.items = grown;
         ++this.drawableCount;
      }

   }

   public final void drawItems(Graphics g, int x, int y, int style, boolean highlighted) {
      // A row holding exactly one item, a TextBlock, takes a separate path: alignment 'c' centres
      // it on the screen, ignoring x. Vertical centring gives, for example, y + 3 for height 10 in
      // a 16-pixel row.
      if (this.items.length == 1 && this.drawableCount == 1) {
         TextBlock single;
         if ((single = (TextBlock)this.items[0]).align == 'c') {
            x = MainCanvas.screenWidth / 2 - single.width / 2;
         }

         single.draw(g, x, y + this.maxHeight / 2 - single.height / 2, style, highlighted);
      } else {
         for(int i = 0; i < this.items.length; ++i) {
            TextBlock block;
            // TextLayout runs advance x by their width with no gap; blocks get one pixel before
            // and after.
            if (this.items[i] instanceof TextLayout) {
               TextLayout layout;
               (layout = (TextLayout)this.items[i]).drawText(g, 57, x, y + this.maxHeight / 2 - layout.lineHeight / 2, false);
               x += layout.lineWidth;
            } else {
               block = (TextBlock)this.items[i];
               ++x;
               block.draw(g, x, y + this.maxHeight / 2 - block.height / 2, style, highlighted);
               x += block.width + 1;
            }
         }

      }
   }

   public final String toString() {
      // Only TextBlock items contribute; a row of text runs alone gives an empty string.
      if (this.drawableCount > 0) {
         StringBuffer buffer = new StringBuffer();

         for(int i = 0; i < this.items.length; ++i) {
            if (this.items[i] instanceof TextBlock) {
               String text = ((TextBlock)this.items[i]).toString();
               buffer.append(text);
            }
         }

         return buffer.toString();
      } else {
         return "";
      }
   }
}
