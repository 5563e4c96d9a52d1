import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Something that can draw itself and convert its state to bytes and arrays.
 */
public interface Renderable {

    byte toBytes(Vector vector);

    int[] copyArray(int[] values);

    int mapIndex(int value);

    void render(Graphics graphics);
}
