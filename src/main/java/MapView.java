/*
 * Parses a server map message into a grid of points and connecting lines, caches header payloads
 * in MainCanvas.history, then draws the map and lets the user pick a point by key or touch. load
 * fills the point, line, name and label arrays and sizes the grid in computeLayout. It then
 * registers the view as MainCanvas.currentMap in MainCanvas.panels. render, handleKey,
 * moveSelection and handlePointer all index those arrays through selectedIndex, so a successful
 * load must come first. takeMessages picks "map " strings out of a message vector, and
 * handleCommand sends them to the server with the map name and the selected point's map id.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapView implements Renderable {
    /**
     * Point indexes whose map id matched the start and end ids in the state part; -1 means no
     * match, and then no start or end marker is drawn.
     */
    public int startIndex = -1;
    public int endIndex = -1;
    /**
     * Index into the per-point arrays; every drawing and key path reads pointData[selectedIndex *
     * 6], so it must stay in 0..pointCount-1.
     */
    public int selectedIndex;
    public int pointCount;
    /**
     * Six bytes per point: x, y, color and flags as values 0..15, then the high and low byte of
     * the point's map id. Example: point text "3501002a" gives x 3, y 5, color 0, flags 1 and map
     * id 0x002a = 42.
     */
    public byte[] pointData;
    public String[] pointNames;
    /**
     * One 0..15 value per hex digit of the lines field; each group of four is x1, y1, x2, y2 in
     * grid units, and render draws length / 4 segments, so leftover digits short of a group are
     * not drawn.
     */
    public byte[] lineData;
    /**
     * Shared strip of 16-pixel-wide frames, loaded on the first load only; drawMarker picks a
     * frame by index.
     */
    public static Image iconImage;

    /** Popup menu for selected point. */
    public ListItem popupMenu;
    /**
     * Fallback cell size for when the fitted size drops below 5 pixels; e.g. a footer height of 30
     * gives 30 * 8 / 3 = 80.
     */
    public int defaultCellSize;
    public int cellSize;
    /**
     * Pixel position of the bounding box's top-left cell, set by computeLayout; a point's screen
     * position is offset + cellSize * (coordinate - min).
     */
    public int offsetX, offsetY;
    /**
     * Bounding box of the point coordinates, also used by moveSelection to detect the top and
     * bottom rows and by render to choose where the info panel goes.
     */
    public int minX;
    public int maxX;
    public int minY;
    public int maxY;
    public int availableHeight;
    /**
     * Fill colors picked by a point's color value masked with 0xf, for points whose grey flag bit
     * is clear.
     */
    public int[] colorPalette = new int[]{0xffffff, 0x06d3a8, 0xa9e714, 0xef3d2a, 0xf3f30d, 0xc0c0c0, 0xf78102};
    /**
     * Two characters per point, read at offset i * 2 by render; null or empty draws no digits.
     */
    public String statusCodes;
    public String[] labels;
    public MenuPanel infoPanel;
    /**
     * Selection the current infoPanel was built for; starting at -1 makes the first render build
     * it.
     */
    public int lastPanelIndex;
    public String title;
    public String mapName;
    public boolean locked;
    /**
     * For each point, the index in MainCanvas.layerNames of the matching '&'-separated name, or -1
     * when no name matches; null when no names were given.
     */
    public int[] pointIndexMap;
    public boolean infoVisible;

    {
        statusCodes = null;
        lastPanelIndex = -1;
        infoVisible = true;
    }

    /**
     * Loads map data.
     * Format: header \u0016 state, where
     * header = title|points|lines|pointNames and
     * state = startId|endId|mapName|locked|statuses|pointNames override.
     */
    public final boolean load(String data) {
        // Vertical room for the grid: the screen minus the footer and a 12-pixel margin; it bounds
        // cellSize in computeLayout.
        availableHeight = MainCanvas.screenHeight - MainCanvas.footerHeight - 12;
        defaultCellSize = MainCanvas.footerHeight * 8 / 3;

        // i doubles as the bypass flag here and as a loop index further down; a value of 1 skips
        // the whole history block.
        int i = 0;  // set when the history cache is bypassed
        try {
            // A leading \u0015 bypasses the history cache
            if (data.charAt(0) == 0x15) {
                // Strip the marker so the rest parses like a normal message; the header is then
                // parsed directly as the payload.
                data = data.substring(1);
                i = 1;
            }

            // Split into header and state parts
            int separator = data.indexOf("\u0016");
            String nameTitle = data.substring(0, separator);
            String mapDataStr = data.substring(separator + 1);

            // Header may be "key\u0017payload" or just a cached key
            int dimSep = nameTitle.indexOf("\u0017");
            if (i == 0) {
                if (dimSep >= 0) {
                    // Store or update the payload under its key in the history
                    if (MainCanvas.history.size() >= 20) {
                        MainCanvas.history.removeElementAt(1);
                        MainCanvas.history.removeElementAt(0);
                    }
                    boolean flag = false;
                    // Keys sit at even slots, so stepping by two compares only keys; a match
                    // replaces the payload in place without moving the pair.
                    for (i = 0; i < MainCanvas.history.size(); i += 2) {
                        Object histKey = MainCanvas.history.elementAt(i);
                        if (histKey.equals(nameTitle.substring(0, dimSep))) {
                            nameTitle = nameTitle.substring(dimSep + 1);
                            MainCanvas.history.setElementAt(nameTitle, i + 1);
                            flag = true;
                            break;
                        }
                    }
                    // A new key is appended before its payload, keeping the key-then-payload
                    // order.
                    if (!flag) {
                        MainCanvas.history.addElement(nameTitle.substring(0, dimSep));
                        nameTitle = nameTitle.substring(dimSep + 1);
                        MainCanvas.history.addElement(nameTitle);
                    }
                } else {
                    // Only a key — look up the cached payload and move it to the end
                    for (i = MainCanvas.history.size() - 2; i >= 0; i -= 2) {
                        String cachedKey = (String) MainCanvas.history.elementAt(i);
                        if (nameTitle.equals(cachedKey)) {
                            String tmpKey = (String) MainCanvas.history.elementAt(i);
                            nameTitle = (String) MainCanvas.history.elementAt(i + 1);
                            // Both removals use slot i because the first one shifts the payload
                            // down into slot i.
                            MainCanvas.history.removeElementAt(i);
                            MainCanvas.history.removeElementAt(i);
                            MainCanvas.history.addElement(tmpKey);
                            MainCanvas.history.addElement(nameTitle);
                            break;
                        }
                    }
                    // An empty history or no match leaves i at -2, so the payload is requested
                    // with "mps e <key>" and load returns false.
                    if (i < 0) {
                        // Not cached — ask the server for it
                        data = "mps e ".concat(nameTitle);
                        MainCanvas.sendCommand(data);
                        return false;
                    }
                }
            }

            // Parse header fields
            MainCanvas.instance.startTokens(nameTitle, 0, "|");
            // Header fields in order: title, points, lines, layer names; nextToken returns null
            // once the fields run out.
            String mapTitle = MainCanvas.instance.nextToken();
            String mapPoints = MainCanvas.instance.nextToken();
            String mapLines = MainCanvas.instance.nextToken();
            String mapNames2 = MainCanvas.instance.nextToken();

            // Parse state fields
            MainCanvas.instance.startTokens(mapDataStr, 0, "|");
            String startStr = MainCanvas.instance.nextToken();
            // Start and end ids are decimal, unlike the hex point data; 0xffff (65535) in either
            // means none.
            int startId = Integer.parseInt(startStr);
            String endStr = MainCanvas.instance.nextToken();
            int endId = Integer.parseInt(endStr);
            mapName = MainCanvas.instance.nextToken();

            String lockedStr = MainCanvas.instance.nextToken();
            // Only the exact value "s" locks the map; null or any other value unlocks it.
            if (lockedStr != null && lockedStr.equals("s")) {
                locked = true;
            } else {
                locked = false;
            }
            statusCodes = MainCanvas.instance.nextToken();

            String filterStr = MainCanvas.instance.nextToken();
            // A non-empty sixth state field replaces the header's layer names.
            if (filterStr != null && !"".equals(filterStr)) {
                mapNames2 = filterStr;
            }

            title = mapTitle;

            // Parse points
            MainCanvas.instance.startTokens(mapPoints, 0, ",");
            String pointCountStr = MainCanvas.instance.nextToken();
            // The count is hex, e.g. "1a" means 26 points; the arrays are sized from it, so more
            // point tokens than this overrun pointData and load fails.
            pointCount = Integer.parseInt(pointCountStr, 16);
            pointData = new byte[pointCount * 6];
            pointNames = new String[pointCount];
            lineData = new byte[mapLines.length()];
            labels = new String[pointCount];

            // pointIdx advances by 6 per point, so pointIdx / 6 is the point's index.
            int pointIdx = 0;
            while (true) {
                String pointStr;
                if ((pointStr = MainCanvas.instance.nextToken()) == null) break;
                // Four single hex digits (x, y, color, flags), then a two-byte map id
                for (i = 0; i < 4; i++) {
                    // Each of the first four characters is one hex digit, giving values 0..15.
                    pointData[pointIdx + i] = (byte) Integer.parseInt(String.valueOf(pointStr.charAt(i)), 16);
                }
                pointData[pointIdx + 4] = (byte) Integer.parseInt(pointStr.substring(4, 6), 16);
                pointData[pointIdx + 5] = (byte) Integer.parseInt(pointStr.substring(6, 8), 16);

                // Masking with 0xff undoes the sign the byte cast gives values above 127; e.g.
                // bytes 0x01 and 0x90 give (0x01 << 8) + 0x90 = 400.
                int mapIndex = (pointData[pointIdx + 5] & 0xff) + ((pointData[pointIdx + 4] & 0xff) << 8);
                // If several points share the matching id, the last one wins.
                if (mapIndex == startId && startId != 0xffff) {
                    startIndex = pointIdx / 6;
                }
                if (mapIndex == endId && endId != 0xffff) {
                    endIndex = pointIdx / 6;
                }

                // Parse point name and label
                String pointName;
                String pointLabel;
                int dollarSep = pointStr.indexOf("$");
                // The name runs from character 8 up to '$' and the label follows it; without '$'
                // the whole rest is the name and the label is a fixed fallback text.
                if (dollarSep != -1) {
                    pointName = pointStr.substring(8, dollarSep);
                    pointLabel = pointStr.substring(dollarSep + 1);
                } else {
                    pointName = pointStr.substring(8);
                    pointLabel = "\u6ca1\u6709\u76f8\u5173\u4fe1\u606f"; // "没有相关信息"
                }
                pointNames[pointIdx / 6] = pointName;
                labels[pointIdx / 6] = pointLabel;

                pointIdx += 6;
            }

            // Parse lines
            for (i = 0; i < mapLines.length(); i++) {
                lineData[i] = (byte) Integer.parseInt(String.valueOf(mapLines.charAt(i)), 16);
            }

            // Default selection
            if (endIndex != -1) {
                selectedIndex = endIndex;
            } else if (startIndex != -1) {
                selectedIndex = startIndex;
            }

            // Needs pointData, pointCount, availableHeight and defaultCellSize, all set above.
            computeLayout();

            if (iconImage == null) {
                iconImage = MainCanvas.getImage("mp");
            }

            // Drops any previous map from the panel list before this one is added below.
            if (MainCanvas.currentMap != null) {
                MainCanvas.panels.removeElement(MainCanvas.currentMap);
            }

            if (mapNames2 != null && !"".equals(mapNames2)) {
                MainCanvas.instance.startTokens(mapNames2, 0, "&");
                pointIndexMap = new int[pointCount];
                int filterIdx = 0;
                String filterName;
                while ((filterName = MainCanvas.instance.nextToken()) != null) {
                    // Each name fills the next slot in order; slots with no name keep the 0 the
                    // new array starts with.
                    pointIndexMap[filterIdx] = -1;
                    for (i = 0; i < MainCanvas.layerNames.length; i++) {
                        if (filterName.equals(MainCanvas.layerNames[i])) {
                            pointIndexMap[filterIdx] = i;
                            break;
                        }
                    }
                    filterIdx++;
                }
            }

            MainCanvas.currentMap = this;
            MainCanvas.panels.addElement(this);
            // Reset only after a successful load; the early returns and the catch leave it
            // unchanged.
            MainCanvas.loadingState = -1;
            return true;

        } catch (Exception e) {
            Exception e2 = e;
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Key handling: moves the selection, toggles the info panel, opens the menu or quits.
     */
    public final int handleKey(int key) {
        // While a popup menu exists, the map ignores keys; -1000 is returned on every path.
        if (key == -1000 || popupMenu != null) {
            return -1000;
        }

        int action;
        if (key == -1000) {
            action = -1000;
        } else {
            // getGameAction maps keys to MIDP game actions: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN, 8 FIRE.
            action = MainCanvas.instance.getGameAction(key);
        }

        if (action == 2) {
            // Left — previous point
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = pointCount - 1;
            }
        } else if (action == 5) {
            // Right — next point
            selectedIndex++;
            if (selectedIndex > pointCount - 1) {
                selectedIndex = 0;
            }
        } else if (action == 1) {
            // Up
            moveSelection(true);
        } else if (action == 6) {
            // Down
            moveSelection(false);
        } else if (key == 42) {
            // * — toggle info panel
            infoVisible = !infoVisible;
        } else if (key == -7) {
            // Right soft key — quit
            if (popupMenu != null) {
                MainCanvas.panels.removeElement(popupMenu);
            }
            // Removing the view and clearing currentMap takes the map off screen; the loaded
            // arrays stay in this object.
            MainCanvas.panels.removeElement(this);
            MainCanvas.currentMap = null;
        } else if (action == 8 || key == -6) {
            // Left soft key — select
            if (popupMenu != null) {
                MainCanvas.panels.removeElement(popupMenu);
            }
            popupMenu = MainCanvas.createMenu(MainCanvas.mapMenu, true);
            return -1000;
        }
        return -1000;
    }

    /**
     * Processes the string commands in the vector, removing handled ones.
     * Returns a negative result at once, otherwise 0.
     */
    public final byte takeMessages(Vector vector) {
        // Array elements are skipped; every other element is cast to String.
        int i = 0;
        Object obj = null;
        while (i < vector.size()) {
            Object obj2 = vector.elementAt(i);
            byte result = 0;
            if (!obj2.getClass().isArray() && ((String) obj2).startsWith("map ")) {
                result = handleCommand((String) obj2);
            }
            // Only "map " lines are taken (1), so each is removed and i stays on the
            // next element.
            if (result != 0) {
                if (vector.size() > i) {
                    vector.removeElementAt(i);
                }
                if (result < 0) {
                    return result;
                }
            } else {
                i++;
            }
        }
        return 0;
    }

    /**
     * Handle a single command. Returns positive if handled.
     */
    public final byte handleCommand(String command) {
        if (command.startsWith("map move")) {
            // A flags value of exactly 5 blocks the move and queues a message; any other value,
            // including 4 or 1 alone, sends the command.
            if (pointData[selectedIndex * 6 + 3] == 5) {
                // Cannot move — point not explored
                String msg = "<pmg>\u90a3\u4e2a\u5730\u65b9\u60a8\u5c1a\u672a\u63a2\u7d22\uff0c\u8bf7\u63a2\u7d22\u8fc7\u518d\u8bd5\u3002";
                MainCanvas.messageQueue.addElement(msg);
            } else {
                int targetMapId = (pointData[selectedIndex * 6 + 5] & 0xff) + ((pointData[selectedIndex * 6 + 4] & 0xff) << 8);
                // E.g. "map move" on map "town" with selected id 42 sends "~map move town 42".
                String moveCmd = "~" + command + " " + mapName + " " + targetMapId;
                MainCanvas.sendCommand(moveCmd);
                // The transition screen is pushed for every map except "world".
                if (!mapName.equals("world")) {
                    MainCanvas.panels.addElement(new MapTransitionScreen(1));
                }
            }
        } else if (command.startsWith("map ") && !command.endsWith(" ?")) {
            // Other "map " commands not ending in " ?" are sent the same way; "map move" is tested
            // first, so it never reaches this branch. Commands ending in " ?" send nothing.
            int targetMapId = (pointData[selectedIndex * 6 + 5] & 0xff) + ((pointData[selectedIndex * 6 + 4] & 0xff) << 8);
            String mapCmd = "~" + command + " " + mapName + " " + targetMapId;
            MainCanvas.sendCommand(mapCmd);
        }
        // Every command, sent or not, closes the popup and returns 1.
        popupMenu = null;
        return 1;
    }

    private boolean computeLayout() {
        // Find bounding box of all points
        minX = 100;
        maxX = 0;
        minY = 100;
        maxY = 0;

        for (int i = 0; i < pointCount; i++) {
            if (minX > pointData[i * 6]) {
                minX = pointData[i * 6];
            }
            if (maxX < pointData[i * 6]) {
                maxX = pointData[i * 6];
            }
            if (minY > pointData[i * 6 + 1]) {
                minY = pointData[i * 6 + 1];
            }
            if (maxY < pointData[i * 6 + 1]) {
                maxY = pointData[i * 6 + 1];
            }
        }

        int width = maxX - minX + 1;
        int height = maxY - minY + 1;

        // Largest square cell that fits both ways, capped at 24; e.g. width 6 and height 8 on a
        // 240-wide screen with 278 pixels available give min(40, 34) = 34, then 24.
        cellSize = MainCanvas.screenWidth / width;
        if (cellSize > availableHeight / height) {
            cellSize = availableHeight / height;
        }

        cellSize = cellSize > 24 ? 24 : cellSize;

        // Below 5 pixels the default size is used and the offsets keep their previous values.
        if (cellSize < 5) {
            cellSize = defaultCellSize;
            return false;
        }

        // Centers the grid; with 240 width and 6 cells of 24, offsetX is 120 - 72 = 48, and
        // vertical centering uses the screen minus the footer.
        offsetX = MainCanvas.screenWidth / 2 - (width * cellSize) / 2;
        offsetY = (MainCanvas.screenHeight - MainCanvas.footerHeight) / 2 - (height * cellSize) / 2;
        return true;
    }

    private void moveSelection(boolean up) {
        // Wrap around at the top and bottom rows
        if (pointData[selectedIndex * 6 + 1] == minY && up) {
            // At top row moving up -> jump to the last point
            selectedIndex = pointCount - 1;
            return;
        }
        if (pointData[selectedIndex * 6 + 1] == maxY && !up) {
            // At bottom row moving down -> jump to the first point
            selectedIndex = 0;
            return;
        }

        // Calculate squared distances from current point
        int[] distances = new int[pointCount];
        for (int i = 0; i < pointCount; i++) {
            distances[i] = (pointData[i * 6] - pointData[selectedIndex * 6]) * (pointData[i * 6] - pointData[selectedIndex * 6])
                    + (pointData[i * 6 + 1] - pointData[selectedIndex * 6 + 1]) * (pointData[i * 6 + 1] - pointData[selectedIndex * 6 + 1]);
        }

        // Find nearest point on another row
        int bestMinDist = 10000;
        int currentIdx = selectedIndex;
        int bestIdx = 0;

        // Scans by index from the selection, toward lower indexes for up and higher for down,
        // keeping the nearest point on a different row; ties keep the first found. E.g. from
        // (3,5), candidates (2,4) at 2 and (5,4) at 5 give (2,4). With none found, bestIdx stays
        // 0.
        while ((currentIdx = currentIdx + (up ? -1 : 1)) >= 0 && currentIdx < pointCount) {
            if (bestMinDist > distances[currentIdx] && pointData[currentIdx * 6 + 1] != pointData[selectedIndex * 6 + 1]) {
                bestIdx = currentIdx;
                bestMinDist = distances[currentIdx];
            }
        }

        selectedIndex = bestIdx;
    }

    /**
     * Clips to one 16x16 frame at (x, y) and shifts the strip left by index * 16 so only that
     * frame shows; anchor 20 is TOP | LEFT. Callers reset the clip afterwards.
     */
    private static void drawMarker(Graphics graphics, int x, int y, int index) {
        graphics.setClip(x, y, 16, 16);
        graphics.drawImage(iconImage, x - index * 16, y, 20);
    }

    public final void render(Graphics graphics) {
        MainCanvas.instance.drawBackground(graphics, "tou5", 0, 0,
                MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.setColor(0xffffff);

        // Lines join points a third of a cell in from their top-left corners.
        int offset = cellSize / 3;

        // Draw connection lines
        for (int i = 0; i < lineData.length / 4; i++) {
            int startX = offsetX + cellSize * (lineData[i * 4] - minX) + offset;
            int startY = offsetY + cellSize * (lineData[i * 4 + 1] - minY) + offset;
            int endX = offsetX + cellSize * (lineData[i * 4 + 2] - minX) + offset;
            int endY = offsetY + cellSize * (lineData[i * 4 + 3] - minY) + offset;
            graphics.drawLine(startX, startY, endX, endY);
        }

        // Draw points
        for (int i = 0; i < pointCount; i++) {
            int px = offsetX + cellSize * (pointData[i * 6] - minX);
            int py = offsetY + cellSize * (pointData[i * 6 + 1] - minY);

            // Draw filled square for point
            if (!locked && (pointIndexMap == null || pointIndexMap[i] == -1)) {
                if ((pointData[i * 6 + 3] & 4) > 0) {
                    graphics.setColor(0xc0c0c0);
                } else {
                    graphics.setColor(colorPalette[pointData[i * 6 + 2] & 0xf]);
                }
                graphics.fillRect(px, py, cellSize * 3 / 4, cellSize * 3 / 4);
                graphics.setColor(0);
                graphics.drawRect(px, py, cellSize * 3 / 4, cellSize * 3 / 4);
            }

            // Draw marker for flagged points
            if ((pointData[i * 6 + 3] & 1) > 0) {
                drawMarker(graphics, px + cellSize / 2, py + cellSize / 2, 1);
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }

            // Draw the entry mapped to this point
            if (pointIndexMap != null) {
                // The layer index may be -1 here, for points whose name had no match.
                MainCanvas.instance.drawLayerIcon(graphics, px, py, pointIndexMap[i], px + 1, MainCanvas.screenWidth);
                graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            }

            // Draw status digits
            if (statusCodes != null && !"".equals(statusCodes)) {
                // Two characters per point: 'n' ends that point's digits, '?' leaves a blank slot,
                // and other characters are parsed as digits drawn 7 pixels apart from px + 4.
                String statusDigit = statusCodes.substring(i * 2, i * 2 + 2);
                for (int j = 0; j < statusDigit.length(); j++) {
                    char digitChar = statusDigit.charAt(j);
                    if (digitChar == 'n') break;
                    if (digitChar != '?') {
                        MainCanvas.instance.drawDigit(graphics,
                                px + 18 - statusDigit.length() * 7 + j * 7,
                                py + 8,
                                Integer.parseInt("" + digitChar));
                    }
                }
            }
        }

        // Draw selection indicator
        int selX = offsetX + cellSize * (pointData[selectedIndex * 6] - minX);
        int selY = offsetY + cellSize * (pointData[selectedIndex * 6 + 1] - minY);

        // Blinks by drawing on three of every five frame ticks.
        if (MainCanvas.frameTick % 5 < 3) {
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            graphics.setColor(0xa0ffa0);
            int markerSize = cellSize * 3 / 4 + 4;
            graphics.drawRect(selX - 2, selY - 2, markerSize, markerSize);
            graphics.drawRect(selX - 3, selY - 3, markerSize + 2, markerSize + 2);
        }

        // Draw start marker
        if (startIndex >= 0) {
            int startX = offsetX + cellSize * (pointData[startIndex * 6] - minX);
            int startY = offsetY + cellSize * (pointData[startIndex * 6 + 1] - minY);
            // Start uses frame 0 and end uses frame 2, each offset from its cell center.
            drawMarker(graphics,
                    startX + cellSize / 4 - 12,
                    startY + cellSize / 2,
                    0);
        }

        // Draw end marker
        if (endIndex >= 0) {
            int endX = offsetX + cellSize * (pointData[endIndex * 6] - minX);
            int endY = offsetY + cellSize * (pointData[endIndex * 6 + 1] - minY);
            drawMarker(graphics,
                    endX + cellSize / 2 - 12,
                    endY + cellSize / 2 - 8,
                    2);
        }

        // Draw title with shadow
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // A black copy one pixel down and right gives a shadow; anchor 20 is TOP | LEFT, and 17
        // below is TOP | HCENTER.
        graphics.setColor(0);
        graphics.drawString(title, 1, 1, 20);
        graphics.setColor(0xffffff);
        graphics.drawString(title, 0, 0, 20);

        // Draw selected point name at bottom
        int textY = MainCanvas.screenHeight - MainCanvas.footerHeight - 2;
        graphics.setColor(0);
        graphics.drawString(pointNames[selectedIndex], MainCanvas.screenWidth / 2 + 1, textY + 1, 17);
        graphics.setColor(0xffffff);
        graphics.drawString(pointNames[selectedIndex], MainCanvas.screenWidth / 2, textY, 17);

        // Draw soft keys when no popup
        if (popupMenu == null) {
            MainCanvas.hudOffsetX = -100;
            MainCanvas.hudOffsetY = -100;
            MainCanvas.instance.drawSoftKeys(graphics, "\u9009\u62e9", "\u9000\u51fa", false);
        }

        // Draw status icon
        if (!locked) {
            // Frame 4 in the top right shows while the map is unlocked.
            drawMarker(graphics, MainCanvas.screenWidth - 24, 8, 4);
        }

        // Create info panel when selection changes
        if (lastPanelIndex != selectedIndex) {
            // Rebuilt only when the selection changes, wrapping the selected label to the screen
            // width less 14 pixels.
            infoPanel = new MenuPanel();
            infoPanel.contentWidth = MainCanvas.screenWidth - 14;
            infoPanel.totalHeight += infoPanel.appendItems(labels[selectedIndex], '0', infoPanel.contentWidth);
            infoPanel.state = 0;
            infoPanel.padding = 7;
            lastPanelIndex = selectedIndex;
        }

        // Draw info panel away from the selected point
        if (infoPanel != null && infoVisible) {
            // Rows at or above the middle of the bounding box put the panel at the bottom, ending
            // 28 pixels above the screen edge; lower rows put it at the top, starting at y 20.
            if (pointData[selectedIndex * 6 + 1] <= (minY + maxY) / 2) {
                // Point is in top half → show panel at bottom
                infoPanel.listTop = MainCanvas.screenHeight - 28 - infoPanel.totalHeight;
                infoPanel.listBottom = MainCanvas.screenHeight - 28;
            } else {
                // Point is in bottom half → show panel at top
                infoPanel.listTop = 20;
                infoPanel.listBottom = infoPanel.listTop + infoPanel.totalHeight;
            }
            infoPanel.render(graphics);
        }
    }

    /**
     * Handle pointer touch.
     */
    public final int[] handlePointer(int[] touch) {
        // Soft key touches reuse handleKey's -6 and -7 paths.
        if (touch != null && MainCanvas.isLeftSoftKeyTouched(touch)) {
            handleKey(-6);
            return null;
        }
        if (touch != null && MainCanvas.isRightSoftKeyTouched(touch)) {
            handleKey(-7);
            return null;
        }

        for (int i = 0; i < pointCount; i++) {
            // The hit box is 18x18 from the cell's top-left corner, whatever cellSize is.
            int px = offsetX + cellSize * (pointData[i * 6] - minX);
            int py = offsetY + cellSize * (pointData[i * 6 + 1] - minY);

            if (touch != null) {
                if (MainCanvas.hitTest(touch, px, py, 18, 18)) {
                    // A first tap selects; a second tap on the selected point opens the menu and
                    // passes it -6 at once.
                    if (selectedIndex != i) {
                        selectedIndex = i;
                    } else {
                        if (popupMenu != null) {
                            MainCanvas.panels.removeElement(popupMenu);
                        }
                        popupMenu = MainCanvas.createMenu(MainCanvas.mapMenu, true);
                        popupMenu.handleKey(-6);
                    }
                    return null;
                }
            } else if (MainCanvas.pendingTouch != null
                    && MainCanvas.hitTest(MainCanvas.pendingTouch, px, py, 18, 18)
                    && MainCanvas.holdTicks > 7) {
                // With a null touch, a pending touch held on a point for more than 7 ticks opens
                // the menu; clearing pendingTouch stops it firing again.
                if (popupMenu != null) {
                    MainCanvas.panels.removeElement(popupMenu);
                }
                popupMenu = MainCanvas.createMenu(MainCanvas.mapMenu, true);
                popupMenu.handleKey(-6);
                MainCanvas.pendingTouch = null;
                return null;
            }
        }

        // The touch is returned only when neither the map nor routeTouch used it.
        return touch != null && MainCanvas.routeTouch(this) ? null : touch;
    }
}
