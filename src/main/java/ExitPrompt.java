/*
 * Shows a centred quit-confirmation box as a self-registering overlay. Soft-key taps are routed
 * through handleKey: confirming removes it and creates a QuitScreen, cancelling only removes it;
 * it swallows all input while open.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The exit question of the title menu (item 4). It lies over the screen until answered: OK goes
 * on to the QuitScreen, cancel closes it.
 */
public final class ExitPrompt implements Renderable {

    public ExitPrompt() {
        MainCanvas.panels.addElement(this);
    }

    public final int handleKey(int key) {
        // -6 is the left soft key and 8 is FIRE after mapKey, so both confirm.
        if (key == -6 || MainCanvas.mapKey(key) == 8) {
            MainCanvas.panels.removeElement(this);
            new QuitScreen();
        } else if (key == -7) {
            MainCanvas.panels.removeElement(this);
        }
        // Returning -1000 ends the key loop in MainCanvas.frame, so lower overlays never see the
        // key.
        return -1000;
    }

    public final int[] handlePointer(int[] point) {
        if (point != null) {
            if (MainCanvas.isLeftSoftKeyTouched(point)) {
                handleKey(-6);
            } else if (MainCanvas.isRightSoftKeyTouched(point)) {
                handleKey(-7);
            }
        }
        return null;
    }

    public final byte takeMessages(Vector queue) {
        // 0, not negative, lets lower overlays and the screen still read the queue.
        return 0;
    }

    public final void render(Graphics g) {
        int h = MainCanvas.fontHeight + 20;
        int y = (MainCanvas.screenHeight - h) / 2;
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.instance.drawBox(g, 10, y, MainCanvas.screenWidth - 20, h);
        MainCanvas.drawText(g, MainCanvas.screenWidth / 2, y + 10, "确定退出游戏吗？", 0xffffff, 17);
        // drawSoftKeys reads these shared icon indices, so set them before calling it.
        MainCanvas.softKeyLeft = 34;
        MainCanvas.softKeyRight = 35;
        MainCanvas.instance.drawSoftKeys(g, "确定", "取消", false);
    }
}
