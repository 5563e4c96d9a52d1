import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TextLayout {

    /** Horizontal marquee offset of the line. */
    public int scrollX;
    public int lineWidth;
    public byte scrollMode;
    public int revealWidth;
    public boolean isChildRow;
    public int scrollStep;
    public int clipWidth;
    public int frameCount;
    public int prevX;
    public int prevY;
    public int lineHeight;
    public String rawText;
    public String encodedText;
    public boolean adjustable;
    public static int[] colorPalette;
    public int addedPoints;
    public MenuPanel ticker;
    public static char currentStyle;
    public boolean noShadow;
    public static boolean outlined;
    public static boolean hasColorOverride;
    public static char overrideColor;
    public static boolean blinkEnabled;
    public static boolean blinkLocked;
    public static char blinkColor1;
    public static char blinkColor2;

    static {
        blinkLocked = false;
        hasColorOverride = false;
        colorPalette = new int[]{16777215, 16719904, 16744448, 2817834, 13107200, 15990100, 16734927, 65535, 2817834, 16777215, 16710297, 0, 0, 0, 0, 0};
    }

    public TextLayout() {
        this.scrollX = 0;
        this.scrollMode = 0;
        this.scrollStep = 20;
        this.prevX = -1000;
        this.prevY = -1000;
        this.addedPoints = -1;
        this.noShadow = false;
    }

    /**
     * Encodes the text from startIndex into tab-separated segments that fit maxWidth;
     * returns the index where the next line starts.
     */
    public final int encodeTextChunk(String text, int startIndex, int maxWidth, char style, char altStyleHint) {
        StringBuffer buffer = new StringBuffer(text.length() - startIndex + 1);
        buffer.append('\u001b');
        buffer.append(style);
        buffer.append('\t');
        this.frameCount = 0;
        this.scrollX = 0;
        this.lineWidth = 0;
        this.encodedText = "";
        this.lineHeight = MainCanvas.fontHeight + 2;
        currentStyle = style;

        char currentChar;
        int index = startIndex;
        for (; index < text.length(); ++index) {
            currentChar = text.charAt(index);
            if (currentChar == '\u001b') {
                if (++index < text.length()) {
                    buffer.append('\t');
                    buffer.append('\u001b');
                    char styleChar = text.charAt(index);
                    if (styleChar == 'a') {
                        styleChar = altStyleHint;
                    }

                    buffer.append(styleChar);
                    buffer.append('\t');
                    currentStyle = styleChar;
                }
            } else if (currentChar == '{') {
                int endIndex = text.indexOf('}', index);
                if (endIndex > index) {
                    if (endIndex > index + 1) {
                        String refText = text.substring(index + 1, endIndex);
                        String markerStr = null;
                        int width = 18;
                        int height = 18;
                        if (!refText.startsWith("@")) {
                            if (refText.startsWith("`")) {
                                String imageKey = refText.substring(1);
                                Image image = (Image) MainCanvas.imageCache.get(imageKey);
                                if (image != null) {
                                    width = image.getWidth();
                                    height = image.getHeight();
                                    markerStr = "\u0003" + imageKey;
                                }
                            } else if (!refText.startsWith(".")) {
                                boolean isAnimated = false;
                                // {name$suffix}: the optional suffix is drawn as digits over the icon
                                int dollarPos = refText.indexOf("$");
                                String baseName;
                                String overlayMarker;
                                if (dollarPos == -1) {
                                    baseName = refText;
                                    overlayMarker = null;
                                } else {
                                    baseName = refText.substring(0, dollarPos);
                                    overlayMarker = refText.substring(dollarPos + 1);
                                }
                                int stateIdx;
                                for (stateIdx = 0; stateIdx < MainCanvas.iconNames.length; ++stateIdx) {
                                    if (baseName.equals(MainCanvas.iconNames[stateIdx])) {
                                        width = 18;
                                        height = 18;
                                        // Store the numeric icon index; append the optional suffix as "\u0007<suffix>"
                                        markerStr = "\u0001" + stateIdx;
                                        if (overlayMarker != null && !"".equals(overlayMarker)) {
                                            markerStr = markerStr + "\u0007" + overlayMarker;
                                        }
                                        isAnimated = true;
                                        break;
                                    }
                                }

                                if (!isAnimated) {
                                    for (stateIdx = 0; stateIdx < MainCanvas.smallIconNames.length; ++stateIdx) {
                                        if (baseName.equals(MainCanvas.smallIconNames[stateIdx])) {
                                            width = 10;
                                            height = 10;
                                            markerStr = "\u0002" + stateIdx;
                                            isAnimated = true;
                                            break;
                                        }
                                    }
                                }

                                if (!isAnimated) {
                                    width = 20;
                                    height = 20;
                                    markerStr = "\u0005";

                                    int tabIdx;
                                    for (int prev = 0; prev <= baseName.length(); prev = tabIdx + 1) {
                                        tabIdx = baseName.indexOf("&", prev);
                                        String token;
                                        if (tabIdx == -1) {
                                            token = baseName.substring(prev);
                                            tabIdx = baseName.length();
                                        } else {
                                            token = baseName.substring(prev, tabIdx);
                                        }

                                        for (int ti = 0; ti < MainCanvas.layerNames.length; ++ti) {
                                            if (token.equals(MainCanvas.layerNames[ti])) {
                                                markerStr = markerStr + ti + "\u0006";
                                                break;
                                            }
                                        }
                                    }

                                    markerStr = markerStr + "\u0007";
                                    // Append the suffix digits if present; 'n' marks that there is none
                                    if (overlayMarker != null && !"".equals(overlayMarker)) {
                                        markerStr = markerStr + overlayMarker;
                                    } else {
                                        markerStr = markerStr + "n";
                                    }
                                }
                            } else {
                                int pipe = refText.indexOf("|");
                                String spriteLabel;
                                if (pipe == -1) {
                                    spriteLabel = refText.substring(1);
                                } else {
                                    spriteLabel = refText.substring(1, pipe);
                                }

                                width = 0;
                                height = 24;
                                AnimatedSprite sprite = SpriteCache.loadEntry(spriteLabel);
                                if (pipe == -1) {
                                    if (sprite != null) {
                                        width = sprite.width;
                                    } else {
                                        width = 32;
                                    }
                                } else {
                                    try {
                                        width = Integer.parseInt(refText.substring(pipe + 1));
                                    } catch (NumberFormatException exception) {
                                        exception.printStackTrace();
                                    }
                                }

                                markerStr = "\u0010" + width + "\u0011" + spriteLabel;
                            }
                        }

                        if (markerStr != null) {
                            if (this.lineHeight < height) {
                                this.lineHeight = height;
                            }

                            if (this.lineWidth + width >= maxWidth && this.lineWidth != 0) {
                                break;
                            }

                            buffer.append('\t');
                            buffer.append(markerStr);
                            buffer.append('\t');
                            this.lineWidth += width;
                        }
                    }

                    index = endIndex;
                } else {
                    index = text.length();
                }
            } else {
                if (currentChar == '\u0018') {
                    buffer.append('\t');
                    buffer.append(text.substring(index));
                    index = text.length();
                    break;
                }

                if (currentChar == '\u001a') {
                    ++index;
                    break;
                }

                if (currentChar == '\u0014') {
                    buffer.append('\t');
                    buffer.append('\u0014');
                    buffer.append('\t');

                    try {
                        if (!hasColorOverride) {
                            try {
                                ++index;
                                overrideColor = text.charAt(index);
                            } catch (Exception exception) {
                                overrideColor = 48;
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    hasColorOverride = true;
                } else if (currentChar == '\u0016') {
                    buffer.append('\t');
                    buffer.append('\u0016');
                    buffer.append('\t');

                    try {
                        if (!blinkLocked) {
                            try {
                                ++index;
                                blinkColor1 = text.charAt(index);
                                ++index;
                                blinkColor2 = text.charAt(index);
                            } catch (Exception exception) {
                                blinkColor1 = 48;
                                blinkColor2 = 49;
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    blinkLocked = true;
                } else if (currentChar == '\u0017') {
                    buffer.append('\t');
                    buffer.append('\u0017');
                    buffer.append('\t');
                    blinkLocked = false;
                    hasColorOverride = false;
                } else {
                    int charWidth = currentChar >= 32 ? MainCanvas.font.charWidth(currentChar) : 0;
                    if (this.lineWidth + charWidth > maxWidth) {
                        break;
                    }

                    this.lineWidth += charWidth;
                    buffer.append(currentChar);
                }
            }
        }

        buffer.append('\t');
        this.encodedText = buffer.toString();
        return index;
    }

    public final void drawText(Graphics g, int color, int startX, int startY, boolean animate) {
        int clipX = startX;
        if (this.scrollMode == 1) {
            g.setClip(startX, startY, this.revealWidth, this.lineHeight);
        } else if (this.scrollMode == 2) {
            g.setClip(0, 0, 0, 0);
        } else {
            if (this.clipWidth == 0) {
                this.clipWidth = this.lineWidth;
            }

            g.setClip(clipX, 0, this.clipWidth, MainCanvas.screenHeight);
        }

        int cursor = 0;
        int x = startX + this.scrollX;

        // Advance the reveal animation
        if (this.scrollMode == 0) {
            this.revealWidth = 1000;
        } else if (this.scrollMode == 1) {
            if (this.revealWidth < this.lineWidth) {
                this.revealWidth += this.scrollStep;
            } else {
                this.scrollMode = 0;
            }
        }

        int tabIndex;
        for (; (tabIndex = this.encodedText.indexOf('\t', cursor)) >= cursor; cursor = tabIndex + 1) {
            int textY = startY;
            if (tabIndex > cursor) {
                String segment = this.encodedText.substring(cursor, tabIndex);
                char firstChar = segment.charAt(0);
                if (firstChar == '\u001b') {
                    color = decodeColor(segment.charAt(1));
                } else if (firstChar == 3) {
                    if (MainCanvas.imageCache != null) {
                        Image image = (Image) MainCanvas.imageCache.get(segment.substring(1));
                        if (image != null) {
                            if (this.scrollMode == 0) {
                                g.setClip(clipX, startY, this.clipWidth, this.lineHeight);
                            }

                            textY += this.lineHeight / 2 - image.getHeight() / 2;
                            if (this.revealWidth >= x) {
                                g.drawImage(image, x, textY, 20);
                            }

                            x += image.getWidth();
                        }
                    }
                } else if (firstChar == 1) {
                    if (this.scrollMode == 0) {
                        g.setClip(clipX, startY, this.clipWidth, this.lineHeight);
                    }

                    textY += this.lineHeight / 2 - 9;
                    // Separate the icon index from the optional suffix
                    int overlayIdx = segment.indexOf("\u0007");
                    if (this.revealWidth >= x) {
                        try {
                            // Draw the 18x18 icon for the index
                            int stateIdx = Integer.parseInt(segment.substring(1, overlayIdx == -1 ? segment.length() : overlayIdx));
                            MainCanvas.instance.drawIcon(g, x, textY, stateIdx, true);
                        } catch (NumberFormatException exception) {
                            exception.printStackTrace();
                        }
                    }
                    // Draw the suffix digits right-aligned over the 18x18 icon
                    if (overlayIdx != -1) {
                        String overlayText = segment.substring(overlayIdx + 1);
                        for (int ci = 0; ci < overlayText.length(); ci++) {
                            char ch = overlayText.charAt(ci);
                            if (ch == 'n') break;
                            if (ch != '?' && this.revealWidth >= x) {
                                g.setClip(clipX, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                                MainCanvas.instance.drawDigit(g, x + 18 - overlayText.length() * 7 + ci * 7, textY + 8, ch - 48);
                            }
                        }
                    }
                    x += 18;
                } else if (firstChar == 5) {
                    textY += this.lineHeight / 2 - 10;
                    int tabSplit = segment.indexOf(6, 1);

                    for (int idx = 0; tabSplit != -1; tabSplit = segment.indexOf(6, idx + 1)) {
                        if (this.revealWidth >= x) {
                            try {
                                int layerIndex = Integer.parseInt(segment.substring(idx + 1, tabSplit));
                                MainCanvas.instance.drawLayerIcon(g, x, textY, layerIndex, clipX + 1, this.clipWidth);
                            } catch (NumberFormatException exception) {
                                exception.printStackTrace();
                            }
                        }

                        idx = tabSplit;
                    }

                    String overlay = segment.substring(segment.indexOf("\u0007") + 1);

                    for (int ci = 0; ci < overlay.length(); ++ci) {
                        char ch = overlay.charAt(ci);
                        if (ch == 'n') {
                            break;
                        }

                        if (ch != '?' && this.revealWidth >= x) {
                            g.setClip(clipX, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                            MainCanvas.instance.drawDigit(g, x + 18 - overlay.length() * 7 + ci * 7, textY + 8, ch - 48);
                        }
                    }

                    x += 18;
                } else if (firstChar == 2) {
                    textY += this.lineHeight / 2 - 5;
                    if (this.revealWidth >= x) {
                        try {
                            int iconIndex = Integer.parseInt(segment.substring(1));
                            MainCanvas.instance.drawSmallIcon(g, x, textY, iconIndex);
                        } catch (NumberFormatException exception) {
                            exception.printStackTrace();
                        }
                    }

                    x += 10;
                } else if (firstChar != 4 && firstChar != 16) {
                    if (firstChar == 24) {
                        break;
                    }

                    if (firstChar == 20) {
                        outlined = true;
                    } else if (firstChar == 22) {
                        blinkEnabled = true;
                    } else if (firstChar == 23) {
                        outlined = false;
                        blinkEnabled = false;
                    } else {
                        if (this.scrollMode == 0) {
                            g.setClip(clipX, startY, this.clipWidth, 128);
                        }

                        if (this.scrollMode == 1) {
                            g.setClip(clipX, startY, this.revealWidth, this.lineHeight);
                        }

                        textY += this.lineHeight / 2 - MainCanvas.fontHeight / 2;
                        if (outlined) {
                            g.setColor(decodeColor(overrideColor));
                            g.drawString(segment, x + 1, textY, 20);
                            g.drawString(segment, x - 1, textY, 20);
                            g.drawString(segment, x, textY + 1, 20);
                            g.drawString(segment, x, textY - 1, 20);
                        } else if (!this.noShadow) {
                            g.setColor(0);
                            g.drawString(segment, x + 1, textY + 1, 20);
                        }

                        if (blinkEnabled) {
                            if (MainCanvas.frameTick % 4 < 2) {
                                g.setColor(decodeColor(blinkColor1));
                            } else {
                                g.setColor(decodeColor(blinkColor2));
                            }
                        } else {
                            g.setColor(color);
                        }

                        g.drawString(segment, x, textY, 20);
                        x += MainCanvas.font.stringWidth(segment);
                    }
                } else {
                    textY += this.lineHeight / 2 - 12;
                    int spriteWidth = 0;
                    if (firstChar == 16) {
                        spriteWidth = Integer.parseInt(segment.substring(1, segment.indexOf("\u0011")));
                        int labelX = x;
                        int labelY = textY;
                        String spriteLabel = segment.substring(segment.indexOf("\u0011") + 1);
                        boolean labelVisible = this.revealWidth >= x;
                        MainCanvas.drawSprite(g, labelX, labelY, spriteLabel, clipX, this.clipWidth, labelVisible, spriteWidth);
                    } else {
                        spriteWidth = MainCanvas.drawSprite(g, x, textY, segment.substring(1), clipX, this.clipWidth, this.revealWidth >= x, 0);
                    }

                    x += spriteWidth;
                }
            }
        }

        // Advance the marquee scroll
        if (animate) {
            if (this.frameCount < 13) {
                this.frameCount++;
            } else if (this.scrollX >= this.clipWidth - this.lineWidth) {
                this.scrollX -= 8;
            } else if (this.frameCount < 26) {
                this.frameCount++;
            } else {
                this.frameCount = 0;
                this.scrollX = 0;
            }
        } else {
            this.scrollX = 0;
            this.frameCount = 0;
        }
        g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }

    /** Maps a color code character to an RGB value. */
    private static int decodeColor(int colorMarker) {
        if (colorMarker >= '0' && colorMarker <= '<') {
            return colorPalette[colorMarker - '0'];
        } else if (colorMarker >= 'b' && colorMarker <= 'z') {
            try {
                return Integer.parseInt(MainCanvas.lookup(String.valueOf((char) colorMarker)));
            } catch (NumberFormatException exception) {
                return 0;
            }
        } else {
            return 0;
        }
    }
}
