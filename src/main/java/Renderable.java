import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A screen or overlay of the game canvas: it takes keys, the pointer and inbound server items,
 * and draws itself.
 */
public interface Renderable {

    /** Takes inbound items (Strings and byte[] packets): 0 = none mine, >0 = taken, <0 = taken, stop the pass. */
    byte takeMessages(Vector queue);

    /** Handles a tap at {x, y}, or polls a held pointer when null; returns null once consumed. */
    int[] handlePointer(int[] point);

    /** Handles a key and ticks once a frame (-1000 = no key); returns -1000 once consumed. */
    int handleKey(int key);

    void render(Graphics graphics);
}
