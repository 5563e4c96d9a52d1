/*
 * Runs a lucky-draw reel: each render shows three consecutive items around position, then advances
 * it, slowing down over the last few entries. Once position reaches size-2, it shows a continue
 * prompt and a button sprite. After 100 more renders, or any key other than -1000, it removes
 * itself from MainCanvas.panels and sends "lucky over". items must hold TextLayout entries, at
 * least three of them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class LuckyDrawScreen implements Renderable {
	public TextLayout title;
	public Vector items = new Vector();
	public String background;
	public int delayCounter = 0;
	public int delayLimit = 1;
	public int position = 1;
	public String buttonName;
	public AnimatedSprite buttonSprite;
	public int finishTicks = 0;

	public final int handleKey(int index) {
		// Keys are ignored until the reel has stopped.
		if (position >= items.size() - 2 && index != -1000) {
			MainCanvas.panels.removeElement(this);
			MainCanvas.sendCommand("lucky over");
		}

		return -1000;
	}

	public final int[] handlePointer(int[] touch) {
		return null;
	}

	public final byte takeMessages(Vector queue) {
		return 0;
	}

	public final void render(Graphics graphics) {
		if (position >= items.size() - 2) {
			++finishTicks;
			if (finishTicks >= 100) {
				handleKey(100);
			}
		}

		if (background != null) {
			MainCanvas.instance.drawBackground(graphics, background, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		}

		// The layout is a 150-pixel-tall block centred vertically.
		int top = (MainCanvas.screenHeight - 150) / 2;
		MainCanvas.instance.drawBox(graphics, 5, top, MainCanvas.screenWidth - 10, 29);
		title.clipWidth = MainCanvas.screenWidth - 10;
		title.drawText(graphics, 0xFFFFFF, MainCanvas.screenWidth / 2 - title.lineWidth / 2,
				top + (29 - title.lineHeight) / 2, true);
		MainCanvas.instance.drawBox(graphics, 5, top + 30, MainCanvas.screenWidth - 10, 100);
		graphics.setColor(11112142);
		graphics.fillRect(10, top + 30 * 2, MainCanvas.screenWidth - 10 * 2 - 1, 30);

		TextLayout line;
		// The middle of the three rows falls on the highlighted band at top+60.
		for (int i = 0; i < 3; ++i) {
			(line = (TextLayout) items.elementAt(position - 1 + i)).drawText(graphics, 0,
					MainCanvas.screenWidth / 2 - line.lineWidth / 2, top + 30 + i * 30, false);
		}

		if (position < items.size() - 2) {
			// The last few entries scroll ever slower before the draw stops
			if (position >= items.size() - 6) {
				if (delayCounter < delayLimit) {
					++delayCounter;
					return;
				}

				++delayLimit;
				delayCounter = 0;
				++position;
			} else {
				++position;
			}
		} else {
			MainCanvas.instance.drawBox(graphics, 5, top + 30 * 3 + 40, MainCanvas.screenWidth - 10,
					MainCanvas.fontHeight + 6);
			graphics.setColor(14180222);
			graphics.fillRect(10, top + 33 + 100, MainCanvas.screenWidth - 10 * 2, MainCanvas.fontHeight);
			graphics.setColor(0xFFFFFF);
			graphics.drawString("按5键继续", MainCanvas.screenWidth / 2, top + 33 + 100, 17);
			buttonName = MainCanvas.loadSetting("button");
			if (buttonName == null || "".equals(buttonName)) {
				buttonName = "15";
			}

			// The sprite is loaded on the first stopped render and drawn from the next one on.
			if (buttonSprite == null) {
				buttonSprite = SpriteCache.loadEntry(buttonName);
			} else {
				buttonSprite.drawFrame(graphics, MainCanvas.screenWidth - 33, top + 153, 0, MainCanvas.frameTick);
			}
		}

	}
}
