/*
 * Draws a short label, either an image-key string through the canvas's small-text routine or a
 * black-shadowed white font string, and moves it once per call. With pathIndex at 0 or above it
 * follows a fixed table of per-frame offsets, mirrored horizontally when forward is false.
 * Otherwise it eases toward targetX/targetY, ticking every frameInterval frames. drawAndAdvance
 * returns true when the motion ends, and plain text is clipped to textWidth, which measureWidth
 * sets.
 */
import javax.microedition.lcdui.Graphics;

public final class FloatingLabel {

    public String text;
    public String imageKey;
    public byte anchor;
    public int posX;
    public int posY;
    public int targetX;
    public int targetY;
    public int stepsLeft;
    public int easing;
    public int frameInterval;
    public byte pathIndex;
    public int textWidth;
    public boolean forward;

    public static byte[][] pathDeltas;

    static {

        // Each row holds (dx, dy) pairs, one per frame; dy is subtracted, so positive values move
        // the label up.
        pathDeltas = new byte[][]{{3, 9, 3, -9, 3, 6, 3, -6, 3, 3, 3, -3, 3, 1, 3, -1, 3, -2, 3, -3},
        {3, 12, 3, 9, 3, 6, 3, 3, 3, 0, 3, -3, 3, -6, 3, -9, 3, -12, 3, -15},
        {6, 6, 5, 4, 3, 4, 3, 1, 3, 0, 3, -1, 2, -3, 2, -4, 1, -6, 1, -8},
        {2, 3, 2, -3, 2, 2, 2, -2, 2, 1, 2, -1, 2, 0, 2, 0}};
    }

    public FloatingLabel() {
        this.easing = 0;
        this.frameInterval = 1;
        // -1 selects eased movement instead of a path.
        this.pathIndex = -1;
    }

    public final boolean drawAndAdvance(Graphics graphics, int frame) {
        if (this.pathIndex >= 0) {
            if (this.forward) {
                // In path mode stepsLeft counts up and serves as the pair index.
                this.posX += pathDeltas[this.pathIndex][this.stepsLeft * 2];
            } else {
                this.posX -= pathDeltas[this.pathIndex][this.stepsLeft * 2];
            }

            this.posY -= pathDeltas[this.pathIndex][this.stepsLeft * 2 + 1];
            ++this.stepsLeft;
        }
        if (this.imageKey != null) {
            MainCanvas.instance.drawSmallText(graphics, this.posX, this.posY, this.imageKey, this.anchor, -1);
        } else {
            graphics.setClip(this.posX, this.posY, this.textWidth, 30);
            graphics.setColor(0);
            graphics.drawString(this.text, this.posX + 1, this.posY + 1, 20);
            graphics.setColor(16777215);
            graphics.drawString(this.text, this.posX, this.posY, 20);
        }

        if (this.pathIndex >= 0) {
            // Done once the index passes the last pair, e.g. after 10 calls from 0 on a 20-entry
            // row.
            return this.stepsLeft * 2 >= pathDeltas[this.pathIndex].length;
        } else {
            if (frame % this.frameInterval == 0) {
                if (this.easing > 0) {
                    int dx = Math.abs(this.targetX - this.posX);
                    int dy = Math.abs(this.targetY - this.posY);
                    // Caps steps at the larger distance so each step moves at least one pixel on
                    // that axis; a label already at its target keeps its steps.
                    if (this.stepsLeft > dx && this.stepsLeft > dy && dx + dy > 0) {
                        this.stepsLeft = dx > dy ? dx : dy;
                    }

                    if (this.stepsLeft > 0) {
                        // Integer division moves a share of the remaining gap; 30 px over 3 steps
                        // moves 10 each time, so the final step lands exactly on target.
                        this.posX += (this.targetX - this.posX) / this.stepsLeft;
                        this.posY += (this.targetY - this.posY) / this.stepsLeft;
                    }
                }

                --this.stepsLeft;
            }

            return this.stepsLeft == 0;
        }
    }

    public final int measureWidth() {
        if (this.imageKey != null) {
            // Image-key strings are sized at 7 pixels per character.
            this.textWidth = 7 * this.imageKey.length();
        } else {
            this.textWidth = MainCanvas.font.stringWidth(this.text);
        }

        return this.textWidth;
    }
}
