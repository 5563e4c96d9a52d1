/*
 * Shows an exit prompt that adds itself to MainCanvas.panels when built and displays a centred
 * note. Key -6 opens a web page through the midlet and then flags exit, and key -7 flags exit
 * directly.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class QuitScreen implements Renderable {
	public String[] lines;

	public QuitScreen() {
		String note;
		// The configured quit note is split into lines of eight characters
		if ((note = MainCanvas.loadSetting("quitNote")) != null) {
			// Rounds up, so a 17-character note gives 3 lines: 0-8, 8-16 and 16 to the end.
			lines = new String[(note.length() + 7) / 8];

			for (int i = 0; i < lines.length; ++i) {
				// The last piece takes whatever remains, which may be shorter than eight
				// characters.
				if (i * 8 + 8 >= note.length()) {
					lines[i] = note.substring(i * 8);
					break;
				}

				lines[i] = note.substring(i * 8, i * 8 + 8);
			}
		} else {
			lines = new String[3];
			lines[0] = "访问手机游戏专业网站";
			lines[1] = "下载更多免费";
			lines[2] = "精彩游戏和实用程序";
		}

		MainCanvas.panels.addElement(this);
	}

	public final int handleKey(int index) {
		if (index == -6) {
			try {
				// If the request throws, the exception is swallowed and exit is not flagged.
				MainCanvas.midlet.platformRequest(
						"http://games.example/td/cexitkd.jsp?ver=" + MainCanvas.readVersion(null));
				MainCanvas.exitRequested = true;
			} catch (Exception e) {
			}
		} else if (index == -7) {
			MainCanvas.exitRequested = true;
		}

		return -1000;
	}

	public final void render(Graphics graphics) {
		graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		graphics.setColor(0);
		graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		graphics.setColor(0xFFFFFF);
		// The integer halving lifts the block by whole lines, so three lines start one font height
		// above the centre.
		int y = MainCanvas.screenHeight / 2 - lines.length / 2 * MainCanvas.fontHeight;

		for (int i = 0; i < lines.length; ++i) {
			graphics.drawString(lines[i], MainCanvas.screenWidth / 2, y, 17);
			y += MainCanvas.fontHeight;
		}

		MainCanvas.softKeyLeft = 34;
		MainCanvas.softKeyRight = 35;
		MainCanvas.instance.drawSoftKeys(graphics, "确定", "取消", false);
	}

	public final int[] handlePointer(int[] touch) {
		return null;
	}

	public final byte takeMessages(Vector queue) {
		return 0;
	}
}
