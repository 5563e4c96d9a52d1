/*
 * Holds the state of one map character (position in half-cell units, facing, queued commands,
 * dialog text). Its static fields hold two small caches shared by all instances, parsed sprites
 * and raw sprite bytes, each kept as a Vector of name/value pairs with the newest at the end.
 * loadEntry looks up a sprite name in the sprite cache, then MainCanvas.loadSprite, then the bytes
 * cache, and finally sends a single download request tracked by lastMissing. processCommands takes
 * one queued command character only when the character is at rest and passes moves to tryMove,
 * which checks the map cell bits in PixelCipher.cellData and reports steps to the server. The
 * dialog methods build menu markup from rawText, menuLines, title and names[0], so names must be
 * filled by parseLines before buildDialogText or defaultText runs.
 */
import java.util.Vector;

public final class SpriteCache {

	public int target = -1;
	public int total;
	public int count;
	public int step;
	public int index;
	/**
	 * Position in half-cell units: tryMove divides by 2 to get the cell and moves by 2 per step,
	 * so posX 7 lies in column 3.
	 */
	public int posX, posY;
	/**
	 * Position at the start of the last step; processCommands treats the character as at rest only
	 * when these equal posX and posY.
	 */
	public int prevX, prevY;
	public int offset;
	public int speed;
	public int mode;
	public int timer;
	public int bobCount;
	public int bobCounter;
	public int bobMax;
	public int frameCounter;

	/**
	 * Compared with cipher.playerId to decide whether turns and steps are reported to the server.
	 */
	public short npcId;
	/**
	 * Walk facing: tryMove and setDirection set 0, 2, 4 or 6, and processCommands lowers an odd
	 * value by one when the character comes to rest.
	 */
	public byte facing;
	public int column, row;

	public String label;
	public String title;
	/**
	 * Dialog script read by buildDialogText; null selects text from the shared menuLines.
	 */
	public String rawText = null;
	/**
	 * Filled by parseLines with up to two lines, their pixel widths and RGB colors; names[0] is
	 * also placed in the dialog heading.
	 */
	public String[] names;
	public int[] widths, colors;
	/**
	 * Up to two layouts built by parseSegments from the parseLines input after 0x1F; null when
	 * there is no such part.
	 */
	public TextLayout[] segments = null;
	public int segmentIndex;
	public int lastX = -1000, lastY = -1000;
	public String statusIcon = null;

	public int prevDirection;
	/**
	 * Direction code of the last tryMove: 1 is up a row, 6 down a row, 2 left a column, 5 right a
	 * column.
	 */
	public int direction;
	public byte animFrame;
	public byte animPhase;
	public byte side;
	public byte facesRight;
	public boolean flag;
	public int hp;
	// sprite width and height in pixels, taken from the sprite the first time it is drawn
	public int cachedWidth, cachedHeight;
	// battle hp bar: the hp shown, which moves toward hp by lineStart each frame
	public int lineHeight;
	public int lineStart;

	// queued turn/move commands, one character each
	public String pendingCommands;
	public boolean isBusy;
	public boolean isSelected;
	public boolean isDown;
	public boolean visible;
	public boolean isTargeted;

	// dialog lines used when no raw text is set
	public static Vector menuLines;

	public SpriteCache() {
		// recentBytes starts null, so the first instance creates it; cacheBytes and
		// findCachedBytes also handle null.
		if (recentBytes == null) {
			recentBytes = new Vector();
		}
	}

	// --- entry cache (parsed AnimatedSprite objects by name) ---

	public static Vector recentEntries = new Vector();
	/**
	 * Alternating name and byte[] elements, oldest first; cacheBytes keeps at most 10 pairs.
	 */
	public static Vector recentBytes = null;

	public static AnimatedSprite loadEntry(String name) {
		if (name == null || name.length() <= 0)
			return null;
		// A name equal to the outstanding download request returns null at once, without searching
		// the caches.
		String h = SpriteCache.lastMissing;
		if (h != null && name.equals(h))
			return null;

		// Block list: check against blocked texture names
		for (int b = 0; b < NetworkLink.blockedNames.size(); b++) {
			// A blocked name is replaced by the sprite named "60", looked up through the same
			// steps.
			if (name.equals(NetworkLink.blockedNames.elementAt(b)))
				return SpriteCache.loadEntry("60");
		}

		AnimatedSprite sprite = null;

		// 1) Check parsed entry cache
		if ((sprite = findCachedEntry(name)) != null)
			return sprite;

		// 2) Try the canvas loader
		if ((sprite = MainCanvas.loadSprite(name)) != null) {
			cacheEntry(name, sprite);
			return sprite;
		}

		// 3) Try recently received bytes (strip trailing letter if needed)
		String plain = name;
		// A name ending in a character at or above 'A' shares the bytes of the name without it, so
		// "12B" looks up "12"; the sprite built from them keeps the full name.
		if (name.charAt(name.length() - 1) >= 'A')
			plain = name.substring(0, name.length() - 1);

		byte[] bytes = findCachedBytes(plain);
		if (bytes != null) {
			sprite = new AnimatedSprite(bytes, name);
			cacheEntry(name, sprite);
			return sprite;
		}

		// 4) Request download (only one request outstanding at a time)
		h = SpriteCache.lastMissing;
		if (h != null && plain.equals(h))
			return null;

		// A new request is sent only when lastMissing is null, and none while a loaded
		// BattleScreen is shown; either way the caller gets null and must ask again later.
		h = SpriteCache.lastMissing;
		if (h == null) {
			if (MainCanvas.currentScreen instanceof BattleScreen && BattleScreen.loaded)
				return null;
			SpriteCache.lastMissing = plain;
			MainCanvas.pendingMessages.addElement("#ch 60 " + plain);
		}
		return null;
	}

	// a hit is moved to the end so the oldest entries are dropped first
	private static AnimatedSprite findCachedEntry(String name) {
		if (recentEntries == null)
			return null;
		for (int j = 0; j < recentEntries.size(); j += 2) {
			if (name.equals((String) recentEntries.elementAt(j))) {
				AnimatedSprite sprite = (AnimatedSprite) recentEntries.elementAt(j + 1);
				recentEntries.removeElementAt(j + 1);
				recentEntries.removeElementAt(j);
				recentEntries.addElement(name);
				recentEntries.addElement(sprite);
				return sprite;
			}
		}
		return null;
	}

	private static void cacheEntry(String name, AnimatedSprite sprite) {
		if (recentEntries == null)
			recentEntries = new Vector();
		// Dropping the first name/sprite pair keeps the list at most 40 elements, so at most 20
		// sprites.
		if (recentEntries.size() >= 40) {
			recentEntries.removeElementAt(0);
			recentEntries.removeElementAt(0);
		}

		int hit = 0;
		// An existing name has its sprite replaced in place, keeping its position in the order.
		for (int j = 0; j < recentEntries.size(); j += 2) {
			if (name.equals((String) recentEntries.elementAt(j))) {
				hit = 1;
				recentEntries.setElementAt(sprite, j + 1);
			}
		}

		if (hit == 0) {
			recentEntries.addElement(name);
			recentEntries.addElement(sprite);
		}
		System.gc();
	}

	// --- bytes cache (raw data received by name) ---

	public static void cacheBytes(String name, byte[] data) {
		if (recentBytes == null)
			recentBytes = new Vector();
		// Removing index 1 before index 0 drops the oldest pair without shifting the second index.
		if (recentBytes.size() >= 20) {
			recentBytes.removeElementAt(1);
			recentBytes.removeElementAt(0);
		}

		int hit = 0;
		StringBuffer buf = new StringBuffer();
		// Builds a comma-separated list of cached names for #chs; with "a" and "b" cached and "c"
		// new the message is "#chs a,b,c", while replacing an existing name leaves a trailing
		// comma.
		for (int j = 0; j < recentBytes.size(); j += 2) {
			String h;
			if ((h = (String) recentBytes.elementAt(j)).equals(name)) {
				hit = 1;
				recentBytes.setElementAt(data, j + 1);
			}
			buf.append(h);
			buf.append(",");
		}

		if (hit == 0) {
			recentBytes.addElement(name);
			recentBytes.addElement(data);
			buf.append(name);
		}
		MainCanvas.sendCommand("#chs " + buf.toString());
	}

	// returns a copy; a hit is moved to the end of the list
	private static byte[] findCachedBytes(String name) {
		if (recentBytes == null)
			return null;
		// Searching from the newest pair backward finds the most recent entry first.
		for (int j = recentBytes.size() - 2; j >= 0; j -= 2) {
			if (name.equals((String) recentBytes.elementAt(j))) {
				byte[] data = (byte[]) recentBytes.elementAt(j + 1);
				String key = (String) recentBytes.elementAt(j);
				recentBytes.removeElementAt(j + 1);
				recentBytes.removeElementAt(j);
				recentBytes.addElement(key);
				recentBytes.addElement(data);
				// The caller gets its own array, so changes to it do not reach the cached bytes.
				byte[] copy = new byte[data.length];
				System.arraycopy(data, 0, copy, 0, data.length);
				return copy;
			}
		}
		return null;
	}

	public static String lastMissing;

	/**
	 * Returns 2 while commands remain or the character has not yet reached posX/posY from
	 * prevX/prevY, and 0 once it is at rest with nothing queued.
	 */
	public final int processCommands(PixelCipher cipher) {
		// commands pending?
		if (pendingCommands != null && pendingCommands.length() > 0) {
			// only take the next command once we've finished moving
			if (prevX == posX && prevY == posY) {
				// One character is consumed per call at rest; characters other than 'a' to 'd' and
				// '1' to '8' are dropped without effect.
				char cmd = pendingCommands.charAt(0);
				// 'a'..'d' turn in place, '1'..'8' move
				String animCmd = null;
				switch (cmd) {
					case 'a':
						// These codes match what tryMove sends on a change of direction: 'a' faces
						// up like direction 1, 'b' down like 6, 'c' left like 2, 'd' right like 5.
						animCmd = "7";
						break;
					case 'b':
						animCmd = "10";
						break;
					case 'c':
						animCmd = "13";
						break;
					case 'd':
						animCmd = "16";
						break;
				}
				// tell the server when this is the player
				if (animCmd != null && npcId == cipher.playerId)
					MainCanvas.sendCommand("#" + animCmd);
				if (cmd >= 'a' && cmd <= 'd') {
					// face direction immediately
					setDirection(cmd);
				} else if (cmd >= '5' && cmd <= '8') {
					// Digits 5 to 8 map like 1 to 4; they skip the facing change and server
					// reports for other characters, and for the player unless fastMode is on.
					if (npcId == cipher.playerId) {
						// fast walk
						if (MainCanvas.fastMode)
							tryMove(mapKeyToDirection(cmd - '0'), cipher, true, true, false);
						else
							tryMove(mapKeyToDirection(cmd - '0'), cipher, true, true, true);
					} else
						tryMove(mapKeyToDirection(cmd - '0'), cipher, false, true, true);
				} else if (cmd >= '1' && cmd <= '4') {
					// Digits 1 to 4 run with effects, so a non-player facing a new direction only
					// turns on this call, because tryMove returns after a turn unless the mover is
					// the player.
					if (npcId == cipher.playerId)
						tryMove(mapKeyToDirection(cmd - '0'), cipher, true, true, false);
					else
						tryMove(mapKeyToDirection(cmd - '0'), cipher, false, true, false);
				}

				pendingCommands = pendingCommands.substring(1);
			}
			return 2;
		} else {
			if (prevX == posX && prevY == posY) {
				// Coming to rest on an odd facing drops it to the even value below, for example 3
				// to 2.
				if (facing % 2 == 1) {
					facing -= 1;
				}
				return 0;
			} else {
				return 2;
			}
		}
	}

	public final void tryMove(int dir, PixelCipher cipher,
			boolean isPlayer, boolean allowTurn, boolean skipEffects) {
		try {

			prevDirection = direction;
			direction = dir;
			prevX = posX;
			prevY = posY;
			column = (byte) (prevX / 2);
			row = (byte) (prevY / 2);

			// clamp
			if (column < 0)
				column = 0;
			else if (column > cipher.mapWidth - 1)
				column = cipher.mapWidth - 1;
			// Clamping keeps column and row inside the map so cellIdx below points at a real cell.
			if (row < 0)
				row = 0;
			else if (row > cipher.mapHeight - 1)
				row = cipher.mapHeight - 1;

			// face walk animation direction
			if (!skipEffects && direction != prevDirection) {
				if (direction == 1)
					facing = 2;
				else if (direction == 6)
					facing = 0;
				else if (direction == 2)
					facing = 4;
				else if (direction == 5)
					facing = 6;
				// send facing to server (player only)
				if (isPlayer) {
					if (direction == 2)
						MainCanvas.sendCommand("#13");
					else if (direction == 5)
						MainCanvas.sendCommand("#16");
					else if (direction == 1)
						MainCanvas.sendCommand("#7");
					else if (direction == 6)
						MainCanvas.sendCommand("#10");
				}
				if (!allowTurn || !isPlayer)
					return;
			}

			// Each cell has four bytes and the fourth holds passability bits; on a map 10 wide,
			// row 3 column 5 gives (3*10+5)*4+3 = 143, with the left cell at 139, right at 147,
			// above at 103 and below at 183.
			int cellIdx = (row * cipher.mapWidth + column) * 4 + 3;

			// an encounter id on the way blocks the move
			if (isPlayer) {
				int encounter = cipher.triggerAt(prevX, prevY, direction);
				// Ids above 2000 that are not multiples of 10 block the step; inputLocked makes
				// the report and notice go out only once.
				if (encounter > 2000 && encounter % 10 != 0) {
					if (!MainCanvas.inputLocked) {
						MainCanvas.inputLocked = true;
						MainCanvas.sendCommand("t l " + encounter);
						if (PixelCipher.noTransitionZones == null || PixelCipher.noTransitionZones.indexOf("" + encounter) == -1) {
							MainCanvas.panels.addElement(new MapTransitionScreen(1));
						}
					}
					// Ids from 4000 to 19999 also clear the pending touch and cursor position.
					if (encounter >= 4000 && encounter < 20000) {
						MainCanvas.pendingTouch = null;
						MainCanvas.cursorPos = null;
					}
					return;
				}
			}

			String moveCmd = null;

			// Moving left needs bit 4 on the cell to the left; failing that, bit 16 on the current
			// cell slides the step up when the cell above has bit 8, and bit 32 slides it down
			// when the cell below has bit 1.
			if (direction == 2) {
				if (column == 0)
					return;
				// For the player, a true interactAt at the target spot ends the move without
				// stepping, as does standing at the map edge.
				if (isPlayer && cipher.interactAt(prevX - 2, prevY))
					return;
				if ((cipher.cellData[cellIdx - 4] & 4) > 0) {
					posX -= 2;
					moveCmd = "#3";
				}
				if (moveCmd == null && (cipher.cellData[cellIdx] & 16) > 0) {
					if (row > 0 && (cipher.cellData[cellIdx - cipher.mapWidth * 4] & 8) > 0) {
						posY -= 2;
						moveCmd = "#11";
					}
				}
				if (moveCmd == null && (cipher.cellData[cellIdx] & 32) > 0) {
					if (row < cipher.mapHeight - 1
							&& (cipher.cellData[cellIdx + cipher.mapWidth * 4] & 1) > 0) {
						posY += 2;
						moveCmd = "#12";
					}
				}
			} else if (direction == 5) {
				// Moving right mirrors moving left, using bit 2 on the cell to the right and codes
				// #4, #14 and #15.
				if (column == cipher.mapWidth - 1)
					return;
				if (isPlayer && cipher.interactAt(prevX + 2, prevY))
					return;
				if ((cipher.cellData[cellIdx + 4] & 2) > 0) {
					posX += 2;
					moveCmd = "#4";
				}
				if (moveCmd == null && (cipher.cellData[cellIdx] & 16) > 0) {
					if (row > 0 && (cipher.cellData[cellIdx - cipher.mapWidth * 4] & 8) > 0) {
						posY -= 2;
						moveCmd = "#14";
					}
				}
				if (moveCmd == null && (cipher.cellData[cellIdx] & 32) > 0) {
					if (row < cipher.mapHeight - 1
							&& (cipher.cellData[cellIdx + cipher.mapWidth * 4] & 1) > 0) {
						posY += 2;
						moveCmd = "#15";
					}
				}
			} else if (direction == 1) {
				// Moving up needs bit 8 on the cell above; bit 16 on the current cell falls back
				// to a step left and bit 32 to a step right, with the same neighbour bits as plain
				// left and right moves.
				if (row == 0)
					return;
				if (isPlayer && cipher.interactAt(prevX, prevY - 2))
					return;
				if ((cipher.cellData[cellIdx - cipher.mapWidth * 4] & 8) > 0) {
					posY -= 2;
					moveCmd = "#1";
				}
				if (moveCmd == null && (cipher.cellData[cellIdx] & 16) > 0) {
					if (column > 0 && (cipher.cellData[cellIdx - 4] & 4) > 0) {
						posX -= 2;
						moveCmd = "#5";
					}
				}
				if (moveCmd == null && (cipher.cellData[cellIdx] & 32) > 0) {
					if (column < cipher.mapWidth - 1 && (cipher.cellData[cellIdx + 4] & 2) > 0) {
						posX += 2;
						moveCmd = "#6";
					}
				}
			} else if (direction == 6) {
				// Moving down needs bit 1 on the cell below, with the same left and right
				// fallbacks as moving up.
				if (row == cipher.mapHeight - 1)
					return;
				if (isPlayer && cipher.interactAt(prevX, prevY + 2))
					return;
				if ((cipher.cellData[cellIdx + cipher.mapWidth * 4] & 1) > 0) {
					posY += 2;
					moveCmd = "#2";
				}
				if (moveCmd == null && (cipher.cellData[cellIdx] & 16) > 0) {
					if (column > 0 && (cipher.cellData[cellIdx - 4] & 4) > 0) {
						posX -= 2;
						moveCmd = "#8";
					}
				}
				if (moveCmd == null && (cipher.cellData[cellIdx] & 32) > 0) {
					if (column < cipher.mapWidth - 1 && (cipher.cellData[cellIdx + 4] & 2) > 0) {
						posX += 2;
						moveCmd = "#9";
					}
				}
			}

			// The encounter roll runs on each player call that gets past the turn and trigger
			// checks, even when no step was made; it needs more than killCycle ticks since the
			// last success and a random remainder of 0, about one chance in encounterOdds.
			if (isPlayer) {
				if (moveCmd != null && !skipEffects)
					MainCanvas.sendCommand(moveCmd);

				// random monster encounter
				if (cipher.encounterOdds > 0
						&& MainCanvas.frameTick
								- PixelCipher.lastEncounterTick > PixelCipher.killCycle
						&& MainCanvas.random.nextInt()
								% cipher.encounterOdds == 0
						&& !skipEffects) {
					PixelCipher.lastEncounterTick = MainCanvas.frameTick;
					// The kill request goes out only while killCounter is negative, but the tick
					// is recorded either way.
					if (MainCanvas.killCounter < 0)
						MainCanvas.sendCommand("kill");
				}
			}
		} catch (Exception ex) {
			// Any exception, such as an index outside cellData, is printed and swallowed, leaving
			// position, direction and facing as far as they had been set.
			ex.printStackTrace();
		}
	}

	// set facing from a turn command
	private void setDirection(char cmd) {
		if (cmd == 'a') {
			facing = 2;
		} else if (cmd == 'b') {
			facing = 0;
		} else if (cmd == 'c') {
			facing = 4;
		} else {
			facing = 6;
		}
	}

	// command digit to direction code: 1 →1, 2 →6, 3 →2, 4 →5
	private static int mapKeyToDirection(int k) {
		// Digits 5 to 8 give the same codes as 1 to 4 through k % 4.
		if (k % 4 == 1)
			return 1;
		if (k % 4 == 2)
			return 6;
		if (k % 4 == 3)
			return 2;
		return 5;
	}

	// --- dialog text parsing ---

	public final String buildDialogText() {
		if (rawText == null)
			return defaultText();

		if (rawText.startsWith("<pmg"))
			return rawText;
		if (rawText.startsWith("x"))
			return "x";

		StringBuffer out;
		(out = new StringBuffer("<menu(g:a)>{.")).append(title);
		out.append("|32}");
		out.append(names[0]);

		int semiIdx;
		if ((semiIdx = rawText.indexOf(";")) < 0)
			semiIdx = rawText.length();

		String name;
		char letter;
		// Each character before the first ';' must be 'a' to 'r', else the whole result is null;
		// each adds "|[npc id letter]" and a name from lookupId or defaultNames, so npcId 5 and
		// rawText "ab" give two entries tagged "[npc 5 a]" and "[npc 5 b]".
		for (int k = 0; k < semiIdx; k++) {
			if ((letter = rawText.charAt(k)) < 'a' || letter >= 's')
				return null;

			out.append("|[npc ");
			out.append(npcId);
			out.append(" ");
			out.append(letter);
			out.append("]");

			if ((name = MainCanvas
					.lookupId("" + letter)) == null
					|| name.equals(""))
				name = MainCanvas.defaultNames[letter - 'a'];
			out.append(name);
		}

		if (semiIdx < rawText.length()) {
			int openBracket = 0;
			int closeBracket = 0;
			String body;

			// Each later ";[body]text" section adds "|[npc id body]text", or "|[~npc id ...]" when
			// the body starts with ~; for "a;[x]Hi;[~y]Bye" the sections become "|[npc 5 x]Hi" and
			// "|[~npc 5 y]Bye".
			while (semiIdx >= 0) {
				openBracket = rawText.indexOf("[", semiIdx);
				closeBracket = rawText.indexOf("]", semiIdx);
				// Skips semicolons not followed by '[' so they stay in the text; indexOf gives -1
				// when no ";[" remains, which ends this search and the outer loop.
				for (semiIdx = rawText.indexOf(";", semiIdx + 1); !rawText.startsWith(";[", semiIdx)
						&& semiIdx > 0; semiIdx = rawText.indexOf(";", semiIdx + 1))
					;

				body = rawText.substring(openBracket + 1, closeBracket);
				if (body.charAt(0) == '~') {
					out.append("|[~npc ");
					body = body.substring(1);
				} else
					out.append("|[npc ");
				out.append(npcId);
				out.append(" ");
				out.append(body);
				out.append("]");

				if (semiIdx > 0)
					out.append(rawText.substring(closeBracket + 1, semiIdx));
				else
					out.append(rawText.substring(closeBracket + 1));
			}
		}

		return out.toString();
	}

	public final void parseLines(String input, int slot) {
		// Slots of 1000 and above keep one line; others keep two.
		int maxLines = 2;
		if (slot >= 1000)
			maxLines = 1;

		// text after 0x1F is parsed into segments
		int sep = input.indexOf("\u001f");
		if (sep != -1) {
			parseSegments(input.substring(sep + 1));
			input = input.substring(0, sep);
		} else
			segments = null;

		names = new String[maxLines];
		widths = new int[maxLines];
		colors = new int[maxLines];
		String line;
		int colorStart;
		int collected = 0;

		// Lines are separated by 0x1D; lines past maxLines are ignored, and unused slots stay null
		// with width 0.
		MainCanvas.instance.startTokens(input, 0, "\u001d");

		while ((line = MainCanvas.instance.nextToken()) != null) {
			names[collected] = line;
			// A 0x1E after at least one character starts a hex RGB color, so "Bob" then 0x1E then
			// "FF0000" names Bob in red; a bad color string throws NumberFormatException to the
			// caller, and no color means white.
			if ((colorStart = line.indexOf("\u001e")) > 0) {
				names[collected] = line.substring(0, colorStart);
				colors[collected] = Integer.parseInt(line.substring(colorStart + 1),
						16);
			} else
				colors[collected] = 0xFFFFFF;

			widths[collected] = MainCanvas.font
					.stringWidth(names[collected]);
			collected++;
			if (collected >= maxLines)
				break;
		}
	}

	// --- menu formatting ---

	public static void setMenuLines(String raw) {
		if (menuLines == null)
			menuLines = new Vector();

		menuLines.removeAllElements();

		// The text must have '<' at index 10, and the ten characters before it are skipped;
		// otherwise menuLines stays empty, and a shorter string throws
		// StringIndexOutOfBoundsException.
		if (raw.charAt(0 + 10) != '<')
			return;

		MainCanvas.instance.startTokens(raw, 10, "\u001f");

		String elem;
		while ((elem = MainCanvas.instance.nextToken()) != null)
			menuLines.addElement(elem);
	}

	private String defaultText() {
		String chosen = null;
		// With no menu lines a fixed default line is used; otherwise frameTick picks one, so the
		// choice changes with the frame count.
		if (menuLines == null)
			chosen = "<pmg>我正在思考问题，你去找别人吧。";
		else if (menuLines.size() == 0)
			chosen = "<pmg>我正在思考问题，你去找别人吧。";
		else
			chosen = (String) menuLines
					.elementAt(MainCanvas.frameTick % menuLines.size());

		// The heading is spliced in before the first '>': "<pmg>Hi" with title T and names[0] N
		// becomes "<pmg(t:l)(w)>{.T|32}N", then 0x1D, then "Hi".
		int tagEnd = chosen.indexOf(">");
		StringBuffer buf;
		(buf = new StringBuffer()).append(chosen.substring(0, tagEnd));
		buf.append(("(t:l)(w)>{." + title + "|32}" + names[0] + "\u001d"));
		buf.append(chosen.substring(tagEnd + 1));
		return buf.toString();
	}

	public final void parseSegments(String input) {
		segments = new TextLayout[2];
		int idx = 0;
		int slot = 0;
		// Both static TextLayout flags are cleared before encoding, so each call starts from the
		// same flag state.
		TextLayout.hasColorOverride = false;
		TextLayout.blinkLocked = false;

		// encodeTextChunk returns the index where the next chunk starts; encoding stops after two
		// layouts or at the end of input, leaving any unused slot null.
		while (idx < input.length() && slot < 2) {
			segments[slot] = new TextLayout();
			segments[slot].noShadow = true;
			idx = segments[slot].encodeTextChunk(input, idx, MainCanvas.textScale * 4,
					';', 'u');
			slot++;
		}
	}
}
