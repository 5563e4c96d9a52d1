/*
 * Invisible panel that turns input into key codes: keys go to MainCanvas.mapKey, and taps on two
 * 20-by-20 zones at the right edge act as keys 50 and 56.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TouchOverlay implements Renderable {
   public TouchOverlay() {
      new Vector();
      new Vector();
      new Vector();
      new Vector();
   }

   public final int handleKey(int keyCode) {
      MainCanvas.mapKey(keyCode);
      // Only -7 removes the overlay; every key returns -1000.
      if (keyCode != 48 && keyCode == -7) {
         MainCanvas.panels.removeElement(this);
      }

      return -1000;
   }

   public final byte takeMessages(Vector queue) {
      return 0;
   }

   public final void render(Graphics g) {
   }

   public final void parseTags(String text) {
      int length = TextUtil.measure(text);

      // Scanning starts at 8 and jumps past each ')'; when none remains indexOf gives -1, pos
      // becomes 0, and the loop ends.
      for(int pos = 8; pos > 0 && pos < length; pos = text.indexOf(41, pos) + 1) {
         if (text.startsWith("(t:", pos)) {
            Integer.parseInt(text.substring(pos + 3, text.indexOf(41, pos)));
         } else if (text.startsWith("(name:", pos)) {
            text.substring(pos + 6, text.indexOf(41, pos));
         }
      }

   }

   public final int[] handlePointer(int[] point) {
      if (point != null) {
         if (MainCanvas.isBlocked(this)) {
            return null;
         }

         // The zones bob with frameTick % 4: the upper starts at y 20 down to 17, the lower at
         // screenHeight - 20 up to screenHeight - 17. Hits and blocked taps return null; other
         // taps come back unchanged.
         if (MainCanvas.hitTest(point, MainCanvas.screenWidth - 20, 20 - MainCanvas.frameTick % 4, 20, 20)) {
            handleKey(50);
            return null;
         }

         if (MainCanvas.hitTest(point, MainCanvas.screenWidth - 20, MainCanvas.screenHeight - 20 + MainCanvas.frameTick % 4, 20, 20)) {
            handleKey(56);
            return null;
         }
      }

      return point;
   }
}
