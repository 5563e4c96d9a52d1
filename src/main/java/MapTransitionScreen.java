/*
 * Draws full-screen transition and map-loading effects as a panel in MainCanvas.panels; every
 * render draws the frame for the current phase, then increments phase. The constructor argument
 * picks the effect: 0 and 1 step through background images, 2 to 7 move black bands, and 100 is a
 * loading screen with a progress bar, a text panel and a randomly picked sprite. Effects 3, 5 and
 * 7 set transitioning while drawing and finish by putting "<r>rombat" at the front of
 * messageQueue. Effect 1 hands over to an effect-100 screen, which gives way to effect 0 after 200
 * frames; the static fields carry state between these instances.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class MapTransitionScreen implements Renderable {
	public int[] looks;
	/**
	 * Frames drawn so far; effect 100 clamps it to 14.
	 */
	public int phase;
	/**
	 * Set on every effect-100 frame and cleared by effect 0's first phase, which then draws the
	 * bar at full width once.
	 */
	public static boolean loadingVisible = false;
	public int effect;
	/**
	 * Loading-screen text, built when effect 1 finishes and cleared when effect 0 reaches phase 4.
	 */
	public static MenuPanel activePanel;
	public static int combatId;
	/**
	 * With stepSize 60, speed 12 and duration 5, a band in effects 2 to 7 fills or empties in five
	 * phases, the phase at which the panel removes itself.
	 */
	public int stepSize;
	public static boolean transitioning = false;
	public int speed;
	public int duration;
	public int loadTicks;
	public String spriteName;
	public static MapTransitionScreen instance;

	public MapTransitionScreen(int effect) {
		this.effect = 5;
		this.stepSize = 60;
		this.speed = 12;
		this.duration = 5;
		this.loadTicks = 0;
		this.looks = new int[]{1011, 1021, 1033, 1053, 1051, 1061, 1071, 1080, 1100, 1112, 1123, 1142, 1152, 1162, 1171, 1172, 1192, 1212, 1222, 1232, 1243, 1251, 1290, 1300, 1400, 1410, 1562, 1580, 1590, 1600, 1610, 1620, 1630, 1652, 1672, 1680, 1700, 1720, 1732, 1772, 1780, 1790, 1810, 2370, 2380, 2391, 2400, 2410, 2420, 2430, 2440, 2450, 2460, 2470, 2480, 2490, 2500, 2510, 2520, 2530, 2540, 2550, 2560, 3010, 3020, 3030, 3050, 3070, 3100, 20530};
		instance = this;
		this.effect = effect;
		this.phase = 0;
		this.loadTicks = 0;
		if (this.effect == 100) {
			// the last digit of a look selects a lettered variant, 0 means none
			int look;
			// randomInt is taken as exclusive of the upper bound so the index stays inside looks;
			// e.g. 1033 gives "103c", 1080 gives "108".
			if ((look = this.looks[MainCanvas.randomInt(0, this.looks.length)]) % 10 == 0) {
				this.spriteName = new StringBuffer().append(look / 10).append("").toString();
			} else {
				this.spriteName = new StringBuffer().append(look / 10).append("").append((char)(97 + (look % 10 - 1))).toString();
			}
		}

	}

	public final int handleKey(int key) {
		return key;
	}

	public final byte takeMessages(Vector vector) {
		return 0;
	}

	public final void render(Graphics g) {
		int i = 0;
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		g.setColor(0);
		int n;
		switch(this.effect) {
		case 0:
			if (this.phase == 0) {
				g.setColor(0);
				g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				if (loadingVisible) {
					g.setColor(16777215);
					g.drawRoundRect(30, MainCanvas.screenHeight - 20, MainCanvas.screenWidth - 60, 5, 5, 5);
					g.setColor(16711680);
					g.fillRoundRect(31, MainCanvas.screenHeight - 19, MainCanvas.screenWidth - 59, 4, 5, 5);
				}

				loadingVisible = false;
			} else if (this.phase == 1) {
				MainCanvas.instance.drawBackground(g, "tou7", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			} else if (this.phase == 2) {
				MainCanvas.instance.drawBackground(g, "tou5", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			} else if (this.phase == 3) {
				MainCanvas.instance.drawBackground(g, "tou3", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			} else {
				MainCanvas.panels.removeElement(this);
				activePanel = null;
			}
			break;
		case 1:
			if (this.phase == 0) {
				MainCanvas.instance.drawBackground(g, "tou3", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			} else if (this.phase == 1) {
				MainCanvas.instance.drawBackground(g, "tou5", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			} else if (this.phase == 2) {
				MainCanvas.instance.drawBackground(g, "tou7", 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			} else {
				g.setColor(0);
				g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				MainCanvas.panels.removeElement(this);
				MainCanvas.panels.addElement(new MapTransitionScreen(100));
				int mapCount;
				// frameTick % mapCount picks the map name: 3 names at frameTick 7 give index 1.
				if ((mapCount = MainCanvas.mapNames.size()) > 0 && MainCanvas.sprites.size() == 0) {
					activePanel = new MenuPanel();
					activePanel.appendItems((String)MainCanvas.mapNames.elementAt(MainCanvas.frameTick % mapCount), '0', 100);
				}
			}
			break;
		case 2:
			// Band i keeps its right edge at (i + 1) * stepSize while its left edge moves right by
			// (phase - i) * speed, so columns uncover left to right; at phase 2 band 0 spans 24 to
			// 60. The + 1 covers leftover width: 176 pixels give three bands.
			for(i = 0; i < MainCanvas.screenWidth / this.stepSize + 1; ++i) {
				g.fillRect(i * this.stepSize + (this.phase - i) * this.speed, 0, this.stepSize - (this.phase - i) * this.speed < 0 ? 0 : this.stepSize - (this.phase - i) * this.speed, MainCanvas.screenHeight);
			}

			if (this.phase >= this.duration) {
				MainCanvas.panels.removeElement(this);
			}
			break;
		case 3:
			transitioning = true;

			// Band i grows from its left edge one phase after band i - 1; at phase 3 bands 0, 1
			// and 2 are 36, 24 and 12 wide.
			for(i = 0; i < MainCanvas.screenWidth / this.stepSize + 1; ++i) {
				if (this.phase - i > 0) {
					g.fillRect(i * this.stepSize, 0, (this.phase - i) * this.speed < this.stepSize ? (this.phase - i) * this.speed : this.stepSize, MainCanvas.screenHeight);
				}
			}

			if (this.phase >= this.duration) {
				transitioning = false;
				MainCanvas.messageQueue.insertElementAt("<r>rombat", 0);
				MainCanvas.panels.removeElement(this);
			}
			break;
		case 4:
			for(i = 0; i < MainCanvas.screenHeight / this.stepSize + 1; ++i) {
				g.fillRect(0, i * this.stepSize + (this.phase - i) * this.speed, MainCanvas.screenWidth, this.stepSize - (this.phase - i) * this.speed < 0 ? 0 : this.stepSize - (this.phase - i) * this.speed);
			}

			if (this.phase >= this.duration) {
				MainCanvas.panels.removeElement(this);
			}
			break;
		case 5:
			transitioning = true;

			for(i = 0; i < MainCanvas.screenHeight / this.stepSize + 1; ++i) {
				if (this.phase - i > 0) {
					g.fillRect(0, i * this.stepSize, MainCanvas.screenWidth, (this.phase - i) * this.speed < this.stepSize ? (this.phase - i) * this.speed : this.stepSize);
				}
			}

			if (this.phase >= this.duration) {
				transitioning = false;
				MainCanvas.messageQueue.insertElementAt("<r>rombat", 0);
				MainCanvas.panels.removeElement(this);
			}
			break;
		case 6:
			// Two bands per i open from the middle: the lower keeps its bottom at screenHeight / 2
			// + (i + 1) * stepSize while its top slides down, and in the upper the (stepSize -
			// height) term cancels the slide, fixing its top at screenHeight / 2 - (i + 1) *
			// stepSize while its bottom rises.
			for(i = 0; i < MainCanvas.screenHeight / this.stepSize / 2 + 1; ++i) {
				g.fillRect(0, MainCanvas.screenHeight / 2 - (i + 1) * this.stepSize + (this.phase - i) * this.speed - (this.stepSize - (this.stepSize - (this.phase - i) * this.speed < 0 ? 0 : this.stepSize - (this.phase - i) * this.speed)), MainCanvas.screenWidth, this.stepSize - (this.phase - i) * this.speed < 0 ? 0 : this.stepSize - (this.phase - i) * this.speed);
				g.fillRect(0, MainCanvas.screenHeight / 2 + i * this.stepSize + (this.phase - i) * this.speed, MainCanvas.screenWidth, this.stepSize - (this.phase - i) * this.speed < 0 ? 0 : this.stepSize - (this.phase - i) * this.speed);
			}

			if (this.phase >= this.duration) {
				MainCanvas.panels.removeElement(this);
			}
			break;
		case 7:
			transitioning = true;
			n = MainCanvas.screenHeight / this.stepSize / 2 + 1;
			int width = MainCanvas.screenWidth;

			// Each row grows outward from the edge nearest the middle: the upper band ends at
			// screenHeight / 2 - row * stepSize, the lower starts at screenHeight / 2 + row *
			// stepSize; at phase 2 row 0 covers 24 pixels on each side of the midline.
			for(int row = 0; row < n; ++row) {
				if ((this.phase - row) * this.speed > 0) {
					g.fillRect(0, MainCanvas.screenHeight / 2 - row * this.stepSize - (this.stepSize - (this.stepSize - (this.phase - row) * this.speed < 0 ? 0 : this.stepSize - (this.phase - row) * this.speed)), width, (this.phase - row) * this.speed < this.stepSize ? (this.phase - row) * this.speed : this.stepSize);
					g.fillRect(0, MainCanvas.screenHeight / 2 + row * this.stepSize, width, (this.phase - row) * this.speed < this.stepSize ? (this.phase - row) * this.speed : this.stepSize);
				}
			}

			if (this.phase >= this.duration) {
				transitioning = false;
				MainCanvas.messageQueue.insertElementAt("<r>rombat", 0);
				MainCanvas.panels.removeElement(this);
			}
			break;
		case 100:
			++this.loadTicks;
			// Past 200 frames the load counts as failed: a message is queued, mapPending and
			// loadingState are reset and an effect-0 screen takes over, though this frame still
			// draws.
			if (this.loadTicks > 200) {
				MainCanvas.messageQueue.addElement("<smg>切换地图未成功，请再次尝试。");
				MainCanvas.mapPending = false;
				MainCanvas.panels.removeElement(this);
				MainCanvas.panels.addElement(new MapTransitionScreen(0));
				MainCanvas.loadingState = -1;
			}

			g.setColor(0);
			g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.setColor(16777215);
			g.drawRect(0, 0, MainCanvas.screenWidth - 2, MainCanvas.screenHeight - 2);
			if (activePanel != null) {
				i = 0;
				n = (MainCanvas.screenHeight - activePanel.totalHeight) / 2;
				g.setColor(16777215);
				g.drawRoundRect(MainCanvas.screenWidth / 2 - 60, n - 10, 120, activePanel.totalHeight + 20, 10, 10);

				for(int k = 0; k < activePanel.items.size(); ++k) {
					TextLayout line;
					if ((line = (TextLayout)activePanel.items.elementAt(k)) != null) {
						line.drawText(g, 0, MainCanvas.screenWidth / 2 - 50, n + i, false);
						i += line.lineHeight;
					}
				}
			}

			// Clamping before drawing stops the bar at 14 of 15 steps: at width 240 a step is 180
			// / 15 = 12 pixels, so it halts at 168.
			if (this.phase >= 15) {
				this.phase = 14;
			}

			g.setColor(16777215);
			g.drawRoundRect(30, MainCanvas.screenHeight - 20, MainCanvas.screenWidth - 60, 5, 5, 5);
			g.setColor(16711680);
			g.fillRoundRect(31, MainCanvas.screenHeight - 19, (MainCanvas.screenWidth - 60) / 15 * this.phase, 4, 5, 5);
			loadingVisible = true;
			AnimatedSprite sprite;
			if ((sprite = SpriteCache.loadEntry(this.spriteName)) != null) {
				sprite.drawFrame(g, MainCanvas.screenWidth / 2 - 50, MainCanvas.screenHeight - 20, 5, MainCanvas.frameTick);
			}

			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			g.setColor(16777215);
			// The label has 11 characters; 5 + frameTick % 6 keeps the first five and cycles zero
			// to five dots.
			g.drawString("装载地图中......".substring(0, 5 + MainCanvas.frameTick % 6), MainCanvas.screenWidth / 2 - 20, MainCanvas.screenHeight - 40, 20);
		}

		++this.phase;
	}

	public final int[] handlePointer(int[] point) {
		return null;
	}
}
