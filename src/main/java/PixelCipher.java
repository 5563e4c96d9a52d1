/*
 * Runs the map scene of a tile-based client. It loads a map resource into sprite, tile, object,
 * zone and cell tables, keeps a list of actors, and turns keys and touches into moves or server
 * commands. It renders the map with actors, names, speech bubbles and overlays. Server traffic
 * reaches it through takeMessages as text commands or binary packets, which update actors, cells,
 * zones and queued story lines; a map packet leads to loadScene, after waiting for requested map
 * data if needed. Story lines are played one step per handleKey call by advanceScript. The static
 * map layer is cached in mapImage, built by centerOn, and render only shifts it and redraws newly
 * exposed tiles.
 */
import java.io.DataInputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instance fields hold the current map and its actors; static fields hold the tile sheets,
 * recolour requests and settings that outlive one instance.
 */
public final class PixelCipher implements Renderable
{
    /**
     * Set to -200, together with killCycle 200, by the first constructor that finds it still zero.
     */
    public static int lastEncounterTick;
    /**
     * Replaced by "<r>killcycle n" with n*1000/150 in integer arithmetic, so 3 gives 20.
     */
    public static int killCycle;
    /**
     * Map size in cells of 16 pixels, read as signed bytes from the map header.
     */
    public byte mapWidth;
    public byte mapHeight;
    /**
     * Visible map area in pixels: the map size, capped at the screen size.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * SpriteCache actors. Ids below 1000 are characters that run queued steps in handleKey; ids
     * from 1000 are objects that can be touched or talked to.
     */
    public Vector actors;
    /**
     * Id of the actor that keys move and the camera follows, set by "<r>walk" or "<r>follow".
     */
    public short playerId;
    /**
     * Frame tick at which a walk started, or -1. While it is positive, handleKey keeps repeating
     * the player's move.
     */
    public volatile int waitTimer;
    /**
     * Second view image: drawView draws the shifted view into it and then swaps it with mapImage.
     */
    public Image backBuffer;
    public Graphics backGraphics;
    /**
     * Cached static layer of the map with its frame, built by buildViewImage. loadScene sets it to
     * null, and render draws no map until the next centerOn rebuilds it.
     */
    public Image mapImage;
    public Graphics mapGraphics;
    /**
     * 0 lets keys walk the player. "<r>follow" sets -3 and "<r>stop" sets -4, and -4 survives
     * loadScene.
     */
    public byte walkState;
    /**
     * Set by "<r>monster" and reset to 0 on each scene load.
     */
    public int encounterOdds;
    /**
     * Cursor into the packet being parsed. readUnsigned and readString move it past what they
     * read, and callers pass it back in as the next offset.
     */
    public int parseOffset;
    /**
     * Top-left corner of the view in map pixels, kept inside the map by setScrollPosition.
     */
    public int scrollX;
    public int scrollY;
    /**
     * Scroll position that mapImage currently shows; drawView compares it with scrollX and scrollY
     * to find which tiles to redraw.
     */
    public int lastScrollX;
    public int lastScrollY;
    /**
     * Tile sprites of the map, indexed by the low nibble of a cell's first byte; 15 there means
     * the cell has no sprite.
     */
    public TileSprite[] sprites;
    /**
     * Three tile sheets of 8 by 8 tiles. Tile index i sits on sheet i >> 6, so the sheets cover
     * indices 0 to 191.
     */
    public static Image[] tileImages;
    /**
     * Per tile, the number of extra animation frames after its base index; 0 means the tile is
     * static.
     */
    public byte[] tileFrames;
    /**
     * Per tile, its image index. Values of 192 and up select a bigImages strip instead of a sheet.
     */
    public short[] tileIndex;
    /**
     * Strips of 16 tiles side by side, used for tile indices of 192 and up; null when the map uses
     * none.
     */
    public Image[] bigImages;
    /**
     * 12 bytes per object: slot of its Image in npcImages, image length, x and y in pixels as
     * little-endian shorts, width, height, visible flag and object id.
     */
    public byte[] npcEntries;
    /**
     * Alternates an Integer image offset and its Image, so objects that share an offset share one
     * Image.
     */
    public Vector npcImages;
    /**
     * 4 bytes per zone: column, row and a little-endian zone id.
     */
    public byte[] triggerZones;
    /**
     * Alternates an Integer zone group (zone id / 100) and its text. It is filled by "<r>tns" and
     * emptied when a map packet arrives.
     */
    public Vector textRules = new Vector();
    /**
     * Text for the zone the player stands on, recomputed by render only while the player is on a
     * whole cell.
     */
    public String speechText;
    /**
     * 4 bytes per cell in row order. Byte 0 holds the sprite index (low nibble) and the ground
     * height (high nibble), byte 1 the tile or sprite frame, byte 2 the overlay tile (255 for
     * none) and byte 3 flags, where 0x80 draws the overlay above actors.
     */
    public byte[] cellData;
    /**
     * {column, row} pairs of cells that are redrawn every frame over the cached map.
     */
    public Vector animatedCells;
    /**
     * Object id, mode, target x and target y from "<r>anim". While it is set, render moves the
     * object every frame.
     */
    public int[] animParams;
    /**
     * Actor whose id is playerId. It is looked up again whenever it is null, because the actor may
     * arrive after playerId is set.
     */
    public SpriteCache player;
    /**
     * Pixel offset that centres a map smaller than the screen; 0 on an axis where the map fills
     * the screen.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Queued "<a>" story lines. Non-null means a story is running, and handleKey then discards
     * keys.
     */
    public Vector pendingStoryLines;
    /**
     * The running story step. Element 0 is its kind (1 shake, 2 pan, 3 dialog, 4 wait, 5 map
     * change) and element 1 its remaining count.
     */
    public int[] activeScript;
    /**
     * Name appended to the "storyend" command when the story queue runs out.
     */
    public String nextStoryName;
    /**
     * Image that blinks at the top centre while a story runs and headerVisible is set.
     */
    public Image headerImage;
    /**
     * Background name drawn over the whole screen, set by a "t" story line.
     */
    public String overlayImageName;
    /**
     * The EXP bar is filled by expCurrent*20/expTotal pixels.
     */
    public static int expCurrent;
    /**
     * Starts at 1 so that the bar's division has a non-zero divisor before "<r>exp" arrives.
     */
    public static int expTotal = 1;
    /**
     * Countdown in rendered frames from "<r>wait n" (n*10). A value of -1 or 0 means no wait is
     * running.
     */
    public static int waitCountdown = -1;
    public static int waitTotal;
    /**
     * Command sent once the countdown ends.
     */
    public String waitTitle;
    /**
     * Text shown during the countdown; a '*' in it is replaced by the remaining count.
     */
    public String waitText;
    /**
     * Current shake translation applied to the screen graphics; it is undone before the next one
     * is applied.
     */
    public int shakeX;
    public int shakeY;
    public static int[][] tileFlags = 
    {
        {1, 1, 1, 1, 1, 1, 1, 1}, 
        {2, 2, 0, 2, 0, 0, 0, 0}
    };
    /**
     * Filled once by loadTileData, with one int array per text line.
     */
    public static int[][] mapTileData;
    public static final int[][] palettes = 
    {
        {
            14551265, 16561647, 8785534, 5833546, 16418521, 15028458
        }, 
        {
            15245060, 16578566, 13592582, 10767108, 16766589, 16440400
        }, 
        {
            558561, 11981308, 936839, 206426, 8890618, 5352682
        }, 
        {
            14551265, 16561903, 8851071, 5899083, 16418777, 15028714
        }, 
        {
            15289600, 16767923, 9387526, 6107136, 16765570, 16022855
        }, 
        {
            974346, 11992002, 821523, 284946, 8911272, 5631055
        }
    };
    /**
     * Shared buffer for the chunk being recoloured or replaced. extractChunk reassigns it, and
     * loadSpriteImages clears it after each sheet.
     */
    public static byte[] scratchBuffer;
    /**
     * Per tile sheet: the version currently built, the version requested by "<r>cdc", and in
     * loadState a 1 when "<r>cdcp" has queued a recolour.
     */
    public static int[] loadedVersion = new int[3];
    public static int[] requestedVersion = new int[3];
    public static byte[] loadState = new byte[3];
    /**
     * Per sheet, alternating old and new hex colours from "<r>cdcp"; they are dropped once
     * applied.
     */
    public static Vector[] pendingPairs = new Vector[3];
    /**
     * Chapter from "<r>ctc n", stored as n - 1.
     */
    public static int currentChapter = -1;
    /**
     * When true, render hides every character except the player; objects are still drawn.
     */
    public static boolean restrictedMode = false;
    /**
     * Zone ids, as text, whose touch does not add a transition screen; cleared on each scene load.
     */
    public static String noTransitionZones = null;
    /**
     * Number of characters drawn in full beyond those near the player; any further characters show
     * only their names.
     */
    public static int maxVisibleNpcs;
    /**
     * Last digit or soft key that handleKey sent as a command.
     */
    public static String lastInput;
    public boolean headerVisible = true;
    /**
     * x offsets of five decoration pictures in the frame3 image; the last one is 33 pixels wide,
     * the others 40.
     */
    public int[] frameOffsets = { 0, 40, 80, 120, 157 };
    /**
     * Frames left in the current sparkle; at 0 a new spot and delay are chosen.
     */
    public int blinkTimer;
    public int sparkX;
    public int sparkY;
    /**
     * CRC-32 lookup table, built by crc32 on first use.
     */
    private static int[] crcTable;
    
    static
    {
        int[][] moveOffsets = {{0, 5}, {0, -5}, {-5, 0}, {5, 0}};
    }
    
    /**
     * Reads the limit on fully drawn characters from the "pisa" setting, 12 by default, and
     * creates the actor and animated-cell lists.
     */
    public PixelCipher()
    {
        if (MainCanvas.loadSetting("pisa") != null)
        {
            maxVisibleNpcs = Integer.parseInt(MainCanvas.loadSetting("pisa"));
        }
        else
        {
            maxVisibleNpcs = 12;
        }
        
        actors = new Vector();
        animatedCells = new Vector();
        
        // These fields are static, so only the first instance initialises them; later instances
        // keep whatever values have been set since.
        if (lastEncounterTick == 0)
        {
            killCycle = 200;
            lastEncounterTick = -200;
        }
    }
    
    /**
     * Parses the tile data text into mapTileData; once the array exists, later calls return at
     * once. Each ',' ends a value made from the six characters before it, parsed as hex. Each
     * newline ends a line and adds a last value unless the line ended with a comma. Example:
     * "0000ff,00ff00\n" gives one line {255, 65280}.
     */
    public static void loadTileData()
    {
        if (mapTileData != null)
        {
            return;
        }
        
        byte[] data = MainCanvas.readFile("/t/ch.dat");
        // The file is decoded in place, with the low byte of its length as the second argument,
        // before being read as UTF-8.
        MainCanvas.decodeBytes(data, (byte)(data.length & 0xff));
        
        try
        {
            String text = new String(data, "UTF-8");
            Vector lines = new Vector();
            Vector line = new Vector();
            
            // each line is a list of six-digit hex values separated by commas
            for (int i = 0; i < data.length; i++)
            {
                if (text.charAt(i) == ',')
                {
                    line.addElement(new Integer(Integer.parseInt(text.substring(i - 6, i), 16)));
                }
                
                if (text.charAt(i) == '\n')
                {
                    // A line that ends in a comma has already stored its last value, so only a
                    // line that ends in a digit adds one here.
                    if (text.charAt(i - 1) != ',')
                    {
                        line.addElement(new Integer(Integer.parseInt(text.substring(i - 6, i), 16)));
                    }
                    
                    lines.addElement(line);
                    line = new Vector();
                }
            }
            
            // Copies the Vector of Integer vectors into plain int arrays.
            mapTileData = new int[lines.size()][];
            
            for (int i = 0; i < mapTileData.length; i++)
            {
                Vector values = (Vector)lines.elementAt(i);
                mapTileData[i] = new int[values.size()];
                
                for (int j = 0; j < values.size(); j++)
                {
                    Integer value = (Integer)values.elementAt(j);
                    mapTileData[i][j] = value.intValue();
                }
            }
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Rebuilds each of the three tile sheets whose requested version differs from the built one,
     * which has no image yet, or which has a queued recolour; the other sheets keep their images.
     */
    private static void loadSpriteImages()
    {
        if (tileImages == null)
        {
            tileImages = new Image[3];
        }
        
        for (int i = 0; i < 3; i++)
        {
            if (requestedVersion[i] != loadedVersion[i] || tileImages[i] == null || loadState[i] != 0)
            {
                // Sheet i comes from "/d/0i.dat", decoded in place the same way as the tile data.
                String path = "/d/0" + i + ".dat";
                byte[] data = MainCanvas.readFile(path);
                MainCanvas.decodeBytes(data, (byte)(data.length & 0xff));
                // Copies out the chunk at byte 37, whose 4-byte length sits in bytes 33 to 36. Its
                // first 4 bytes come before the colour triples scanned below.
                scratchBuffer = extractChunk(data, 37);
                int length = scratchBuffer.length;
                
                // A queued recolour takes this branch. On this pass it skips the version resource
                // but still records the requested version as built.
                if (loadState[i] == 1)
                {
                    // replace palette colours given as old|new hex pairs
                    for (int j = 0; j < pendingPairs[i].size(); j += 2)
                    {
                        int oldColor = Integer.parseInt((String)pendingPairs[i].elementAt(j), 16);
                        int pos = 4;
                        
                        // Scans 3-byte colour triples from byte 4 and replaces only the first
                        // triple equal to the old colour; a colour that is not found leaves the
                        // chunk unchanged. Example: the pair "ff0000|00ff00" turns the first ff 00
                        // 00 triple into 00 ff 00.
                        while (pos < length)
                        {
                            if (oldColor != ((0xff & scratchBuffer[pos]) << 16 | (0xff & scratchBuffer[pos + 1]) << 8 | 0xff & scratchBuffer[pos + 2]))
                            {
                                pos += 3;
                                continue;
                            }
                            
                            int newColor = Integer.parseInt((String)pendingPairs[i].elementAt(j + 1), 16);
                            scratchBuffer[pos] = (byte)((newColor & 0xff0000) >> 16);
                            scratchBuffer[pos + 1] = (byte)((newColor & 0xff00) >> 8);
                            scratchBuffer[pos + 2] = (byte)(newColor & 0xff);
                            break;
                        }
                    }
                    
                    // Writes the edited chunk back at byte 37, followed by a fresh checksum over
                    // it.
                    appendChecksum(scratchBuffer, data, length, 37);
                    loadedVersion[i] = requestedVersion[i];
                    pendingPairs[i] = null;
                    loadState[i] = 0;
                }
                else if (requestedVersion[i] != loadedVersion[i])
                {
                    // Version 0 keeps the base file. Any other version reads "/d/0i.dat" with the
                    // number appended and copies it over the data from byte 41, the first byte
                    // after the chunk's 4 leading bytes.
                    if (requestedVersion[i] != 0)
                    {
                        scratchBuffer = readResource(path + requestedVersion[i]);
                        
                        if (scratchBuffer != null)
                        {
                            System.arraycopy(scratchBuffer, 0, data, 41, scratchBuffer.length);
                        }
                    }
                    
                    // The version is recorded even when the resource could not be read, so that
                    // version is not tried again.
                    loadedVersion[i] = requestedVersion[i];
                }
                
                // The sheet image is built from the whole buffer, whether or not it was changed.
                tileImages[i] = Image.createImage(data, 0, data.length);
                scratchBuffer = null;
            }
        }
    }
    
    /**
     * Copies length bytes of chunk into target at offset, then writes the CRC-32 of those bytes
     * big-endian right after them. Example: length 18 at offset 37 puts the checksum in bytes 55
     * to 58. The target must have room for length + 4 bytes there.
     */
    public static void appendChecksum(byte[] chunk, byte[] target, int length, int offset)
    {
        System.arraycopy(chunk, 0, target, offset, length);
        int checksum = computeChecksum(chunk, 0, length);
        target[offset + length] = (byte)((-16777216 & checksum) >> 24);
        target[offset + length + 1] = (byte)((16711680 & checksum) >> 16);
        target[offset + length + 2] = (byte)((65280 & checksum) >> 8);
        target[offset + length + 3] = (byte)(255 & checksum);
    }
    
    /**
     * Parses a map resource into the scene's tables, with 16-bit little-endian offsets in the
     * header. Byte 2 (low nibble) is the sprite count and bytes 4-5 the sprite table; byte 6 the
     * tile count and bytes 8-9 the tile table; byte 10 the object count and bytes 12-13 the object
     * table; byte 14 the zone count and bytes 16-17 the zone table. Bytes 18 and 19 give width and
     * height, and cell data starts at byte 20. It refreshes the tile sheets first and empties the
     * actor list, so actors received before the map load are dropped.
     */
    private void loadMapFile(byte[] data)
    {
        loadSpriteImages();
        actors.removeAllElements();
        animatedCells.removeAllElements();
        npcEntries = new byte[0];
        npcImages = null;
        int spriteCount = data[2] & 0xf;
        int spriteTable = (data[4] & 0xff) + ((data[5] & 0xff) << 8);
        sprites = new TileSprite[spriteCount];
        
        for (int i = 0; i < spriteCount; i++)
        {
            // Each sprite table entry is 4 bytes: offset and length as little-endian shorts.
            int spriteOffset = (data[spriteTable + 4 * i] & 0xff) + ((data[spriteTable + 4 * i + 1] & 0xff) << 8);
            int spriteLength = (data[spriteTable + 4 * i + 2] & 0xff) + ((data[spriteTable + 4 * i + 3] & 0xff) << 8);
            
            if (spriteOffset == 0)
            {
                // the sprite lives in its own resource, numbered by the length field
                byte[] spriteData = MainCanvas.readFile("/d/" + spriteLength + ".tij");
                // The external file's first two bytes are skipped, and the resource number is
                // passed on as the sprite's id; embedded sprites get -1 instead.
                sprites[i] = new TileSprite(spriteData, 2, spriteData.length - 2, spriteLength);
            }
            else
            {
                sprites[i] = new TileSprite(data, spriteOffset, spriteLength, -1);
            }
        }
        
        int tileCount = data[6] & 0xff;
        int tileTable = (data[8] & 0xff) + ((data[9] & 0xff) << 8);
        tileFrames = new byte[tileCount];
        tileIndex = new short[tileCount];
        short maxTile = 0;
        
        for (int i = 0; i < tileCount; i++)
        {
            // Each tile entry is 3 bytes: the frame count, then the image index as a little-endian
            // short.
            tileFrames[i] = data[tileTable + i * 3];
            tileIndex[i] = (short)(data[tileTable + i * 3 + 1] & 0xff);
            tileIndex[i] += (data[tileTable + i * 3 + 2] & 0xff) << 8;
            
            if (tileIndex[i] > maxTile)
            {
                maxTile = tileIndex[i];
            }
        }
        
        // Indices from 192 are packed 16 per strip, so the strip count is the ceiling of (maxTile
        // - 191) / 16. Example: maxTile 200 gives 9 tiles past 191 and one strip; 208 gives 17
        // tiles and two strips.
        if (maxTile >= 192)
        {
            int imageCount = (maxTile - 192 + 1) / 16;
            
            if ((maxTile - 192 + 1) % 16 != 0)
            {
                imageCount++;
            }
            
            bigImages = new Image[imageCount];
            // The strip table follows the tile table directly, with 4 bytes per strip.
            int imageTable = tileTable + tileCount * 3;
            
            for (int i = 0; i < imageCount; i++)
            {
                int imageOffset = (data[imageTable + 4 * i] & 0xff) + ((data[imageTable + 4 * i + 1] & 0xff) << 8);
                int imageLength = (data[imageTable + 4 * i + 2] & 0xff) + ((data[imageTable + 4 * i + 3] & 0xff) << 8);
                bigImages[i] = Image.createImage(data, imageOffset, imageLength);
            }
        }
        else
        {
            bigImages = null;
        }
        
        int objectCount;
        
        if ((objectCount = data[10] & 0xff) > 0)
        {
            npcImages = new Vector();
            int objectTable = (data[12] & 0xff) + ((data[13] & 0xff) << 8);
            // The 12-byte records are copied whole first; byte 0 of each is then overwritten with
            // the slot of its Image in npcImages.
            npcEntries = new byte[objectCount * 12];
            System.arraycopy(data, objectTable, npcEntries, 0, npcEntries.length);
            
            for (int i = 0; i < objectCount; i++)
            {
                int imageOffset = (data[objectTable + 12 * i] & 0xff) + ((data[objectTable + 12 * i + 1] & 0xff) << 8);
                int imageLength = (data[objectTable + 12 * i + 2] & 0xff) + ((data[objectTable + 12 * i + 3] & 0xff) << 8);
                boolean found = false;
                
                // npcImages holds pairs of image offset and image
                for (int j = 0; j < npcImages.size(); j += 2)
                {
                    if (imageOffset == ((Integer)npcImages.elementAt(j)).intValue())
                    {
                        // j is the slot of the matching offset, so j + 1 is the Image stored right
                        // after it.
                        npcEntries[i * 12] = (byte)(j + 1);
                        found = true;
                        break;
                    }
                }
                
                if (!found)
                {
                    npcImages.addElement(new Integer(imageOffset));
                    npcImages.addElement(Image.createImage(data, imageOffset, imageLength));
                    // The new Image is the last element, so its slot is size - 1.
                    npcEntries[i * 12] = (byte)(npcImages.size() - 1);
                }
            }
        }
        
        int zoneCount = data[14] & 0xff;
        int zoneTable = (data[16] & 0xff) + ((data[17] & 0xff) << 8);
        triggerZones = new byte[zoneCount * 4];
        System.arraycopy(data, zoneTable, triggerZones, 0, triggerZones.length);
        mapWidth = data[18];
        mapHeight = data[19];
        // Four bytes per cell: a 20 by 15 map copies 1200 bytes starting at byte 20.
        cellData = new byte[mapWidth * mapHeight * 4];
        System.arraycopy(data, 20, cellData, 0, cellData.length);
        
        // animatedCells collects every cell that animates: a multi-frame sprite, or a tile or
        // overlay with frames that is not in the upper layer. drawAnimatedCells redraws these cells
        // every frame over the cached map image.
        for (int row = 0; row < mapHeight; row++)
        {
            for (int column = 0; column < mapWidth; column++)
            {
                int cell = (row * mapWidth + column) * 4;
                int spriteIndex;
                
                // A low nibble of 15 means the cell has no sprite and uses its tile byte instead.
                if ((spriteIndex = cellData[cell] & 0xf) < 15)
                {
                    if (sprites[spriteIndex].frameCount > 1)
                    {
                        animatedCells.addElement(new byte[] {(byte)column, (byte)row});
                        continue;
                    }
                }
                else
                {
                    int tile;
                    
                    // Cells flagged 0x80 are never added, whether their animation is in the tile
                    // or in the overlay.
                    if ((tile = cellData[cell + 1] & 0xff) < 255 && (cellData[cell + 3] & 0x80) == 0 && tileFrames[tile] > 0)
                    {
                        animatedCells.addElement(new byte[] {(byte)column, (byte)row});
                        continue;
                    }
                }
                
                int overlay;
                
                // A cell with a static sprite or tile can still animate through its overlay.
                if ((overlay = cellData[cell + 2] & 0xff) < 255 && (cellData[cell + 3] & 0x80) == 0 && tileFrames[overlay] > 0)
                {
                    animatedCells.addElement(new byte[] {(byte)column, (byte)row});
                }
            }
        }
        
        // Example: a map 10 cells wide is 160 pixels, so on a 240-pixel screen viewWidth is 160
        // and offsetX becomes 40.
        viewWidth = 16 * mapWidth > MainCanvas.screenWidth ? MainCanvas.screenWidth : 16 * mapWidth;
        viewHeight = 16 * mapHeight > MainCanvas.screenHeight ? MainCanvas.screenHeight : 16 * mapHeight;
        
        if (16 * mapHeight < MainCanvas.screenHeight)
        {
            offsetY = (MainCanvas.screenHeight - 16 * mapHeight) / 2;
        }
        else
        {
            offsetY = 0;
        }
        
        if (16 * mapWidth < MainCanvas.screenWidth)
        {
            offsetX = (MainCanvas.screenWidth - 16 * mapWidth) / 2;
        }
        else
        {
            offsetX = 0;
        }
        
        // Clears the whole screen to white, with the default font and a full clip, before the new
        // scene's first frame.
        MainCanvas.screenGraphics.setFont(MainCanvas.font);
        MainCanvas.screenGraphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        MainCanvas.screenGraphics.setColor(16777215);
        MainCanvas.screenGraphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    }
    
    /**
     * Runs one frame of scene logic and handles key, where -1000 means no key. Returns -1000 once
     * the key was used or a story step ran, and otherwise the key unchanged, for example while
     * input is locked.
     */
    public final int handleKey(int key)
    {
        // While a story runs, each call plays one step, and the key is discarded.
        if (pendingStoryLines != null)
        {
            if (advanceScript() < 0)
            {
                pendingStoryLines = null;
                headerImage = null;
            }
            
            key = -1000;
        }
        
        // Characters below id 1000 run their queued commands; a result of 2 steps them half a cell
        // towards their target.
        for (int i = 0; i < actors.size(); i++)
        {
            SpriteCache actor = (SpriteCache)actors.elementAt(i);
            
            if (actor.npcId < 1000)
            {
                if (actor.processCommands(this) == 2)
                {
                    stepActor(actor);
                }
                
                // The camera follows the player's half-cell position: prevX*8 is its pixel x,
                // shifted back by half the view to centre it.
                if (actor.npcId == playerId && pendingStoryLines == null)
                {
                    setScrollPosition(actor.prevX * 8 - viewWidth / 2, actor.prevY * 8 - viewHeight / 2);
                }
            }
            else if (actor.flag && MainCanvas.frameTick % 40 == 0)
            {
                actor.facing = (byte)(Math.abs(MainCanvas.random.nextInt() % 4) * 2);
            }
        }
        
        if (key != -1000)
        {
            int gameAction = MainCanvas.instance.getGameAction(key);
            
            if (!MainCanvas.inputLocked)
            {
                int digit;
                
                // Key codes 48 to 57 are the digits 0 to 9. Digits 0, 1, 3, 7 and 9 take the else
                // branch and are sent as a command; every other key, including non-digit keys,
                // lands here.
                if ((digit = key - 48) != 0 && digit != 1 && digit != 3 && digit != 7 && digit != 9)
                {
                    // Digit 5 is sent with a "~" prefix instead, and soft keys -6 and -7 send "1"
                    // and "r".
                    if (digit == 5)
                    {
                        MainCanvas.sendCommand("~" + digit);
                    }
                    else if (key == -6)
                    {
                        lastInput = "1";
                        MainCanvas.sendCommand("\u001c1");
                    }
                    else if (key == -7)
                    {
                        lastInput = "r";
                        MainCanvas.sendCommand("\u001cr");
                    }
                    else if (gameAction == 1 || gameAction == 6 || gameAction == 2 || gameAction == 5)
                    {
                        if (player == null)
                        {
                            player = findActorById(playerId);
                        }
                        
                        // A move starts only when the player is in the actor list, visible, free to
                        // walk and standing still (prevX/prevY equal to posX/posY).
                        if (player != null && player.visible && walkState == 0 && player.prevX == player.posX && player.prevY == player.posY)
                        {
                            player.tryMove(gameAction, this, true, MainCanvas.continuousMove, false);
                            // Recording the start tick lets the code below repeat the move while
                            // the walk continues.
                            waitTimer = MainCanvas.frameTick;
                        }
                    }
                }
                else
                {
                    MainCanvas.sendCommand("\u001c" + String.valueOf(digit));
                    lastInput = String.valueOf(digit);
                }
                
                key = -1000;
            }
            else if (MainCanvas.panels.size() == 0)
            {
                MainCanvas.messageQueue.addElement("<pmg>\u4f60\u73b0\u5728\u8fd8\u4e0d\u80fd\u8d70\u52a8");
            }
        }
        
        // Without continuous movement, the first tick after the start ends the walk: waitTimer is
        // cleared and the player's commands run once more.
        if (!MainCanvas.continuousMove && waitTimer > 0 && MainCanvas.frameTick > waitTimer)
        {
            waitTimer = -1;
            
            if (player != null)
            {
                player.processCommands(this);
            }
            
            key = -1000;
        }
        
        // When more than one tick has passed since the start, the move is repeated in the player's
        // current direction. This happens only from a whole cell (even half-cell coordinates), so
        // repeated moves stay on the grid.
        if (waitTimer > 0 && walkState == 0)
        {
            // A lock that arrives during a walk cancels the repeat.
            if (MainCanvas.inputLocked)
            {
                waitTimer = -1;
                return key;
            }
            
            if (MainCanvas.frameTick > waitTimer + 1)
            {
                if (player == null)
                {
                    player = findActorById(playerId);
                }
                
                if (player != null && player.prevX % 2 == 0 && player.prevY % 2 == 0)
                {
                    player.tryMove(player.direction, this, true, false, false);
                }
            }
        }
        
        return key;
    }
    
    /**
     * Turns a touch {x, y} into a soft key, a zone or object action, or a walk key fed to
     * handleKey. Returns null when the touch was handled or the player is not in the actor list
     * yet, and the touch itself when no direction fits.
     */
    public final int[] handlePointer(int[] touch)
    {
        if (touch != null && player != null)
        {
            int playerX = player.prevX * 8 + offsetX - scrollX;
            int playerY = player.prevY * 8 + offsetY - scrollY;
            int keyCode = -1000;
            
            if (MainCanvas.isBlocked(this))
            {
                return null;
            }
            
            // Soft key areas are only checked while no panel is open, and touching one acts
            // exactly like pressing -6 or -7.
            if (MainCanvas.panels.size() == 0)
            {
                if (MainCanvas.isLeftSoftKeyTouched(touch))
                {
                    handleKey(-6);
                    return null;
                }
                
                if (MainCanvas.isRightSoftKeyTouched(touch))
                {
                    handleKey(-7);
                    return null;
                }
            }
            
            int gameAction;
            
            // Touching the player repeats a move in the direction it faces.
            if (MainCanvas.hitTest(touch, playerX, playerY - 16, 16, 32))
            {
                gameAction = classifyMove(player);
            }
            else
            {
                // Zones are checked before objects, so a zone cell under an object takes the
                // touch.
                if (checkTriggerZone(touch))
                {
                    return null;
                }
                
                if (checkObjectTouch(touch))
                {
                    return null;
                }
                
                int touchX = touch[0];
                int touchY = touch[1];
                
                // The larger of the horizontal and vertical distance picks the direction, and ties
                // go vertical. Example: with the player at (100, 100) and a touch at (130, 110),
                // dx 30 beats dy 10 and the touch is to the right, so the action is RIGHT (5).
                if (touchY < playerY && Math.abs(playerX - touchX) <= Math.abs(playerY - touchY))
                {
                    gameAction = 1;
                }
                else if (touchY > playerY && Math.abs(playerX - touchX) <= Math.abs(playerY - touchY))
                {
                    gameAction = 6;
                }
                else if (touchX < playerX && Math.abs(playerX - touchX) > Math.abs(playerY - touchY))
                {
                    gameAction = 2;
                }
                else
                {
                    // Reached only when the touch is exactly on the player's reference point,
                    // since every other case matched above; the touch is then handed back.
                    if (touchX <= playerX || Math.abs(playerX - touchX) <= Math.abs(playerY - touchY))
                    {
                        return touch;
                    }
                    
                    gameAction = 5;
                }
            }
            
            if (gameAction != -1000)
            {
                // The game action is turned back into a device key code and fed through handleKey,
                // so touches and keys share one path.
                keyCode = MainCanvas.instance.getKeyCode(gameAction);
            }
            
            if (keyCode != -1000)
            {
                handleKey(keyCode);
            }
            
            // A pending touch keeps the walk going through handleKey's repeat.
            if (MainCanvas.pendingTouch != null)
            {
                waitTimer = MainCanvas.frameTick;
            }
        }
        
        return null;
    }
    
    /**
     * Starts a zone action when the touch hits a zone cell within 2 cells of the player on both
     * axes and zone touch is enabled. Only the first zone cell hit is examined, and a zone id
     * ending in 0 is not actionable. Example: id 1231 sends "t l 1231" and locks input, while id
     * 1230 returns false.
     */
    private boolean checkTriggerZone(int[] touch)
    {
        for (int i = 0; i < triggerZones.length / 4; i++)
        {
            if (MainCanvas.hitTest(touch, triggerZones[i * 4] * 16 + offsetX - scrollX, triggerZones[i * 4 + 1] * 16 + offsetY - scrollY, 16, 16))
            {
                // player.prevX / 2 is the player's column.
                if (Math.abs(player.prevX / 2 - triggerZones[i * 4]) < 3 && Math.abs(player.prevY / 2 - triggerZones[i * 4 + 1]) < 3 && MainCanvas.zoneTouchEnabled)
                {
                    short zoneId;
                    
                    if ((zoneId = (short)((triggerZones[i * 4 + 2] & 0xff) + ((triggerZones[i * 4 + 3] & 0xff) << 8))) % 10 != 0)
                    {
                        MainCanvas.inputLocked = true;
                        MainCanvas.sendCommand("t l " + zoneId);
                        
                        // The transition screen is skipped for zone ids listed in noTransitionZones.
                        if (noTransitionZones == null || noTransitionZones.indexOf("" + zoneId) == -1)
                        {
                            MainCanvas.panels.addElement(new MapTransitionScreen(1));
                        }
                        
                        return true;
                    }
                    
                    return false;
                }
                
                return false;
            }
        }
        
        return false;
    }
    
    /**
     * Searches actors from the end of the list. Render sorts the list by y in place, so the actor
     * drawn on top is found first. A hit needs an object (id 1000 or more), a touch in its 16 by
     * 32 box starting one cell above its cell, and a distance of at most 3 cells from the player.
     */
    private boolean checkObjectTouch(int[] touch)
    {
        for (int i = actors.size() - 1; i >= 0; i--)
        {
            SpriteCache actor = (SpriteCache)actors.elementAt(i);
            
            if (MainCanvas.hitTest(touch, actor.column * 16 + offsetX - scrollX, actor.row * 16 + offsetY - scrollY - 16, 16, 32)
                    && actor.npcId >= 1000 && Math.abs(player.prevX / 2 - actor.column) < 4
                    && Math.abs(player.prevY / 2 - actor.row) < 4)
            {
                // Text from buildDialogText() is shown locally; a null result asks the server and locks
                // input until it answers.
                String text = actor.buildDialogText();
                // Clearing pendingTouch and waitTimer stops the walk that the touch would
                // otherwise start.
                MainCanvas.pendingTouch = null;
                waitTimer = -1;
                
                if (text != null)
                {
                    if (MainCanvas.panels.size() == 0)
                    {
                        MainCanvas.messageQueue.addElement(text);
                    }
                }
                else
                {
                    MainCanvas.inputLocked = true;
                    MainCanvas.sendCommand("o 1 " + actor.npcId);
                    MainCanvas.loadingState = 60;
                }
                
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Draws one frame in layers: black fill, cached map, animated cells, objects, actors sorted by
     * y, upper-layer overlays, names, story header, overlay image, EXP bar, zone text, wait
     * countdown and speech bubbles. Each layer covers the earlier ones, so drawing the upper layer
     * before the actors would put those overlays behind characters.
     */
    public final void render(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // One extra column and row on each side cover tiles cut by the edge of the view.
        int firstColumn = scrollX / 16 - 1;
        int lastColumn = (scrollX + viewWidth) / 16 + 1;
        int firstRow = scrollY / 16 - 1;
        int lastRow = (scrollY + viewHeight) / 16 + 1;
        drawView(graphics, firstColumn, lastColumn, firstRow, lastRow);
        drawAnimatedCells(graphics);
        
        if (npcEntries != null)
        {
            drawObjects(graphics);
        }
        
        // Sorting by prevY draws characters that are lower on the map last, over those above them.
        sortActorsByY(actors);
        int drawnNpcs = 0;
        
        for (int i = 0; i < actors.size(); i++)
        {
            SpriteCache actor = (SpriteCache)actors.elementAt(i);
            int x = actor.prevX * 8 - scrollX;
            int y = actor.prevY * 8 - scrollY;
            
            // An actor must fit vertically inside the view, but may hang off the left edge by its
            // width. In restrictedMode only objects and the player pass.
            if (x >= -actor.cachedWidth && x <= viewWidth && y >= 0 && y <= viewHeight
                    && (!restrictedMode || actor.npcId >= 1000 || actor.equals(player)))
            {
                if (!actor.equals(player) && actor.npcId < 1000)
                {
                    // beyond the visible limit, far-away characters show only their name
                    if (player != null && Math.abs(actor.posX - player.posX) <= 8 && Math.abs(actor.posY - player.posY) <= 8 || drawnNpcs < maxVisibleNpcs)
                    {
                        drawActor(graphics, actor, x + offsetX, y + offsetY);
                    }
                    else
                    {
                        drawActorLabel(graphics, actor, x + offsetX, y + offsetY);
                    }
                    
                    // Counts every other character that reached this point, whether it was drawn
                    // in full or as a name only.
                    drawnNpcs++;
                }
                else
                {
                    drawActor(graphics, actor, x + offsetX, y + offsetY);
                }
            }
        }
        
        drawUpperLayer(graphics, firstColumn, lastColumn, firstRow, lastRow);
        
        // A labelMode below 2 names every visible actor that has names; 2 and above names only the
        // player.
        if (MainCanvas.labelMode < 2)
        {
            for (int i = 0; i < actors.size(); i++)
            {
                SpriteCache actor = (SpriteCache)actors.elementAt(i);
                int x = actor.prevX * 8 - scrollX;
                int y = actor.prevY * 8 - scrollY;
                
                if (x >= -actor.cachedWidth && x <= viewWidth && y >= 0 && y <= viewHeight && actor.visible && actor.names != null)
                {
                    drawActorLabel(graphics, actor, x + offsetX, y + offsetY);
                }
            }
        }
        else if (player != null)
        {
            drawActorLabel(graphics, player, player.prevX * 8 - scrollX + offsetX, player.prevY * 8 - scrollY + offsetY);
        }
        
        // Moves the "<r>anim" object one step per frame.
        if (animParams != null)
        {
            updateObjectPosition(animParams, false);
        }
        
        // frameTick / 3 % 2 blinks the header: it shows for three ticks and hides for three.
        if (headerVisible && pendingStoryLines != null && MainCanvas.frameTick / 3 % 2 == 0)
        {
            graphics.setClip(MainCanvas.screenWidth / 2 - 20, 5, 41, 20);
            graphics.drawImage(headerImage, MainCanvas.screenWidth / 2 - 20, 5, 20);
        }
        
        if (overlayImageName != null)
        {
            MainCanvas.instance.drawBackground(graphics, overlayImageName, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }
        
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.setColor(0);
        String expLabel = "EXP";
        // The EXP bar sits 15 pixels from the right edge, 20 pixels tall from y 4 to 24, and fills
        // from the bottom. Example: expCurrent 30 and expTotal 120 give 5 pixels, starting at y
        // 19.
        int barX = MainCanvas.screenWidth - 15;
        graphics.setColor(16777215);
        graphics.drawRect(barX - 2, 2, 7, 23);
        graphics.setColor(0);
        graphics.drawRect(barX - 1, 3, 5, 21);
        graphics.setColor(20602);
        graphics.fillRect(barX, 4, 4, 20);
        graphics.setColor(11573);
        graphics.fillRect(barX + 2, 4, 2, 20);
        graphics.setColor(65535);
        graphics.fillRect(barX, 24 - expCurrent * 20 / expTotal, 4, expCurrent * 20 / expTotal);
        graphics.setColor(34263);
        graphics.fillRect(barX + 2, 24 - expCurrent * 20 / expTotal, 2, expCurrent * 20 / expTotal);
        graphics.setColor(16777215);
        // Four white copies offset by one pixel, then one black copy in the centre, draw an
        // outlined label; anchor 17 is HCENTER|TOP.
        graphics.drawString(expLabel, barX + 3 + 1, 28, 17);
        graphics.drawString(expLabel, barX + 3 - 1, 28, 17);
        graphics.drawString(expLabel, barX + 3 + 1, 26, 17);
        graphics.drawString(expLabel, barX + 3 - 1, 26, 17);
        graphics.setColor(0);
        graphics.drawString(expLabel, barX + 3, 27, 17);
        
        // The zone text is updated only on whole cells, so it holds while the player walks between
        // cells.
        if (player != null && player.prevX % 2 == 0 && player.prevY % 2 == 0)
        {
            speechText = getDialogAt(player.prevX, player.prevY);
        }
        
        if (speechText != null)
        {
            int textWidth = MainCanvas.font.stringWidth(speechText);
            MainCanvas.instance.drawBox(graphics, MainCanvas.screenWidth / 2 - textWidth / 2 - 3, MainCanvas.screenHeight / 3 - MainCanvas.fontHeight - 3, textWidth + 6, MainCanvas.fontHeight + 6);
            graphics.setColor(16777215);
            // Anchor 33 is HCENTER|BOTTOM.
            graphics.drawString(speechText, MainCanvas.screenWidth >> 1, MainCanvas.screenHeight / 3, 33);
        }
        
        if (waitCountdown > 0)
        {
            StringBuffer buffer = new StringBuffer(waitText);
            int starIndex;
            
            // a '*' in the text is replaced by the remaining seconds
            if ((starIndex = waitText.indexOf("*")) != -1)
            {
                buffer.deleteCharAt(starIndex);
                // Example: "<r>wait 5" starts at 50. Counts 49 down to 40 show 5, and the last
                // counts, 9 down to 1, show 1.
                buffer.insert(starIndex, waitCountdown / 10 + 1);
            }
            
            MainCanvas.instance.drawBackground(graphics, "tou7", 0, MainCanvas.screenHeight * 3 / 4 - 20, MainCanvas.screenWidth, 25);
            graphics.setFont(MainCanvas.font);
            graphics.setColor(0);
            graphics.drawString(buffer.toString(), MainCanvas.screenWidth / 2 + 1, MainCanvas.screenHeight * 3 / 4 - 2, 33);
            graphics.setColor(16777215);
            graphics.drawString(buffer.toString(), MainCanvas.screenWidth / 2, MainCanvas.screenHeight * 3 / 4 - 3, 33);
            graphics.drawImage(MainCanvas.getImage("jd0"), MainCanvas.screenWidth / 2, MainCanvas.screenHeight * 3 / 4, 33);
            // The clip reveals jd1 over jd0 as time passes, (waitTotal - waitCountdown) * 87 /
            // waitTotal pixels wide from 43 left of centre. Example: a total of 50 with 25 left
            // gives 43 pixels, about half.
            graphics.setClip(MainCanvas.screenWidth / 2 - 43, 0, (waitTotal - waitCountdown) * 87 / waitTotal, MainCanvas.screenHeight);
            graphics.drawImage(MainCanvas.getImage("jd1"), MainCanvas.screenWidth / 2, MainCanvas.screenHeight * 3 / 4, 33);
            // Counted once per rendered frame, so the wait's real length depends on the frame
            // rate.
            waitCountdown--;
        }
        else if (waitTitle != null)
        {
            // When the count reaches 0, the stored command is sent and input unlocked. Clearing
            // waitTitle makes this branch run only once.
            waitCountdown = -1;
            MainCanvas.sendCommand(waitTitle);
            MainCanvas.inputLocked = false;
            waitText = null;
            waitTitle = null;
        }
        
        for (int i = 0; i < actors.size(); i++)
        {
            SpriteCache actor = (SpriteCache)actors.elementAt(i);
            // The bubble is placed above the actor's cached height; bubbleY is its bottom edge.
            int bubbleY = actor.prevY * 8 - scrollY + offsetY - actor.cachedHeight;
            int actorX = actor.prevX * 8 - scrollX + offsetX;
            
            if (actorX >= -actor.cachedWidth && actorX <= viewWidth && bubbleY >= 0 && bubbleY <= viewHeight)
            {
                if (actor.segments != null)
                {
                    int bubbleX;
                    
                    // The bubble is centred on the actor, then kept at least 5 pixels from the
                    // left edge and 9 from the right.
                    if ((bubbleX = actorX - actor.segments[0].lineWidth / 2 + 8) < 5)
                    {
                        bubbleX = 5;
                    }
                    
                    if (bubbleX > MainCanvas.screenWidth - actor.segments[0].lineWidth - 9)
                    {
                        bubbleX = MainCanvas.screenWidth - actor.segments[0].lineWidth - 9;
                    }
                    
                    int labelHeight = 0;
                    
                    // Room for a mount image is left between the actor and the bubble.
                    if (actor.label != null && SpriteCache.loadEntry(actor.label) != null)
                    {
                        labelHeight = 0 + (SpriteCache.loadEntry(actor.label).height + 2);
                    }
                    
                    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                    int textHeight;
                    
                    // A single segment uses its own line height; two segments use a fixed 40
                    // pixels.
                    if (actor.segments[1] == null)
                    {
                        textHeight = actor.segments[0].lineHeight;
                    }
                    else
                    {
                        textHeight = 40;
                    }
                    
                    graphics.setColor(16777215);
                    graphics.fillRoundRect(bubbleX - 4, bubbleY - labelHeight - textHeight - 4, actor.segments[0].lineWidth + 8, textHeight + 4, 8, 8);
                    graphics.setColor(0);
                    graphics.drawRoundRect(bubbleX - 4, bubbleY - labelHeight - textHeight - 4, actor.segments[0].lineWidth + 8, textHeight + 4, 8, 8);
                    int lineY = 0;
                    
                    for (int line = 0; line < 2 && actor.segments[line] != null; line++)
                    {
                        actor.segments[line].drawText(graphics, 16777215, bubbleX, bubbleY - labelHeight - textHeight + lineY, false);
                        lineY += actor.segments[line].lineHeight;
                    }
                    
                    // "sa" is drawn under the bubble at the actor's centre.
                    graphics.drawImage(MainCanvas.getImage("sa"), actor.prevX * 8 - scrollX + 8 + offsetX, bubbleY - labelHeight, 17);
                }
                else
                {
                    actor.segments = null;
                }
            }
        }
    }
    
    /**
     * Processes queued server messages in order: strings go to handleCommand and byte arrays to
     * handleBinaryCommand. A result of 0 leaves the message queued for a later call. Any other
     * result removes it, and a negative one stops processing and is returned (-1 while a map
     * loads, -2 after a battle starts). While a requested map is pending the queue is not touched,
     * so later messages wait for the new map.
     */
    public final byte takeMessages(Vector commands)
    {
        if (MainCanvas.mapPending)
        {
            if (MainCanvas.pendingMapName == null || MainCanvas.pendingMapData == null)
            {
                return -1;
            }
            
            // Once the requested map data has arrived, the scene is built from it before any
            // queued message runs.
            loadScene(MainCanvas.pendingMapData);
            MainCanvas.clearPendingMap();
            MainCanvas.mapPending = false;
        }
        
        int index = 0;
        
        while (index < commands.size())
        {
            Object command = commands.elementAt(index);
            byte result;
            
            if (command.getClass().isArray())
            {
                result = handleBinaryCommand((byte[])command);
            }
            else
            {
                result = handleCommand((String)command);
            }
            
            if (result != 0)
            {
                if (commands.size() > index)
                {
                    commands.removeElementAt(index);
                }
                
                if (result < 0)
                {
                    return result;
                }
                
                // The index stays the same after a removal, because the next message has moved
                // into that slot.
                continue;
            }
            
            index++;
        }
        
        return 0;
    }
    
    /**
     * Handles one text command and returns 1 when it is used, 0 to leave it queued, and -2 after
     * starting a battle. Prefixes are tested in order, so a longer prefix must come before any
     * shorter prefix it starts with: "<r>cdcp" is tested before "<r>cdc" for that reason. The
     * catch-all "<r>" at the end absorbs every other "<r>" command.
     */
    private byte handleCommand(String command)
    {
        // During a map transition or a running wait countdown, every text command stays queued
        // until it ends.
        if (MapTransitionScreen.transitioning)
        {
            return 0;
        }
        
        if (waitCountdown > 0)
        {
            return 0;
        }
        
        // Story lines are only collected here. handleKey plays them one step at a time through
        // advanceScript and swallows keys while any are pending.
        if (command.startsWith("<a>"))
        {
            if (pendingStoryLines == null)
            {
                MainCanvas.storyMode = true;
                pendingStoryLines = new Vector();
                headerImage = MainCanvas.getImage("dh");
                MainCanvas.loadingState = -1;
            }
            
            pendingStoryLines.addElement(command);
            return 1;
        }
        
        if (command.startsWith("<r>cdcp"))
        {
            // Tokens start after "<r>cdcp" and one separator: a sheet index from 0 to 2, then
            // old|new colour pairs. loadSpriteImages applies the recolour at the next map load.
            // Example: "<r>cdcp 1,ff0000|00ff00".
            MainCanvas.instance.startTokens(command, 8, ",");
            int set = Integer.parseInt(MainCanvas.instance.nextToken());
            pendingPairs[set] = new Vector();
            loadState[set] = 1;
            String token;
            
            while ((token = MainCanvas.instance.nextToken()) != null)
            {
                int separator = token.indexOf("|");
                pendingPairs[set].addElement(token.substring(0, separator));
                pendingPairs[set].addElement(token.substring(separator + 1));
            }
            
            return 1;
        }
        
        if (command.startsWith("<r>cdc"))
        {
            MainCanvas.instance.startTokens(command, 7, ",");
            
            for (int i = 0; i < 3; i++)
            {
                // Three version numbers, one per tile sheet, compared with loadedVersion at the
                // next map load.
                requestedVersion[i] = Integer.parseInt(MainCanvas.instance.nextToken());
            }
            
            return 1;
        }
        
        if (command.startsWith("<r>ctc"))
        {
            currentChapter = Integer.parseInt(command.substring(7)) - 1;
            return 1;
        }
        
        if (command.startsWith("<cid"))
        {
            // The id is everything after "<cid" and one more character; its character codes are
            // summed into charIdSum.
            MainCanvas.charId = command.substring(5);
            MainCanvas.charIdSum = 0;
            
            for (int i = 0; i < MainCanvas.charId.length(); i++)
            {
                MainCanvas.charIdSum += MainCanvas.charId.charAt(i);
            }
            
            return 1;
        }
        
        if (command.startsWith("<r>bird"))
        {
            return 1;
        }
        
        if (command.startsWith("<r>tns"))
        {
            // Replaces the rules with tokens of the form group|text. Example: "<r>tns 52|Hello"
            // makes zone ids 5200 to 5299 show "Hello".
            textRules = new Vector();
            MainCanvas.instance.startTokens(command, 7, ",");
            String token;
            
            while ((token = MainCanvas.instance.nextToken()) != null)
            {
                int separator = token.indexOf("|");
                textRules.addElement(new Integer(Integer.parseInt(token.substring(0, separator))));
                textRules.addElement(token.substring(separator + 1));
            }
            
            return 1;
        }
        
        if (command.startsWith("<r>wait"))
        {
            MainCanvas.instance.startTokens(command, 8, ",");
            // The first token times 10 is the countdown in rendered frames; the next tokens are
            // the command to send at the end and the text to show. Input stays locked until the
            // countdown ends.
            waitCountdown = MainCanvas.instance.nextTokenInt() * 10;
            waitTotal = waitCountdown;
            waitTitle = MainCanvas.instance.nextToken();
            waitText = MainCanvas.instance.nextToken();
            MainCanvas.loadingState = -1;
            MainCanvas.inputLocked = true;
            return 1;
        }
        
        if (command.equals("<r>stop"))
        {
            walkState = -4;
            return 1;
        }
        
        if (command.equals("<r>noenter"))
        {
            MainCanvas.inputLocked = false;
            MainCanvas.loadingState = -1;
            MainCanvas.panels.removeElement(MapTransitionScreen.instance);
            MainCanvas.panels.addElement(new MapTransitionScreen(0));
            return 1;
        }
        
        if (command.startsWith("<r>notl"))
        {
            // Zone ids are later matched by searching this text.
            noTransitionZones = command.substring(7);
            return 1;
        }
        
        if (command.equals("<r>cnt"))
        {
            MainCanvas.inputLocked = false;
            MainCanvas.loadingState = -1;
            return 1;
        }
        
        if (command.startsWith("<r>intros"))
        {
            SpriteCache.setMenuLines(command);
            return 1;
        }
        
        if (command.startsWith("<r>npc"))
        {
            // The format is "<r>npc", one more character, the actor id, ':' and the text; an empty
            // text clears the actor's raw text. Unknown ids are ignored.
            int separator = command.indexOf(":");
            SpriteCache actor;
            
            if ((actor = findActorById(Integer.parseInt(command.substring(7, separator)))) != null)
            {
                if (separator == command.length() - 1)
                {
                    actor.rawText = null;
                }
                else
                {
                    actor.rawText = command.substring(separator + 1);
                }
            }
            
            return 1;
        }
        
        if (command.startsWith("<r>auto"))
        {
            // charAt(8) is the character after "<r>auto" and one separator.
            if (command.charAt(8) == '1')
            {
                MainCanvas.autoFight = true;
            }
            else
            {
                MainCanvas.autoFight = false;
            }
            
            return 1;
        }
        
        if (command.startsWith("<r>turn"))
        {
            // Marks each listed actor for random turning in handleKey.
            MainCanvas.instance.startTokens(command, 8, ",");
            String token;
            
            while ((token = MainCanvas.instance.nextToken()) != null)
            {
                SpriteCache actor;
                
                if ((actor = findActorById(Integer.parseInt(token))) != null)
                {
                    actor.flag = true;
                }
            }
            
            return 1;
        }
        
        if (command.startsWith("<r>walk"))
        {
            // Makes the given actor the player and centres the view on it, which also rebuilds
            // mapImage, then allows walking again.
            playerId = (short)Integer.parseInt(command.substring(8));
            player = findActorById(playerId);
            
            if (player != null)
            {
                centerOn(player);
            }
            
            walkState = 0;
            return 1;
        }
        
        if (command.startsWith("<r>follow"))
        {
            // Works like "<r>walk" but sets walkState to -3, so keys do not move the player.
            playerId = (short)Integer.parseInt(command.substring(10));
            player = findActorById(playerId);
            
            if (player != null)
            {
                centerOn(player);
            }
            
            walkState = -3;
            return 1;
        }
        
        if (command.startsWith("<r>monster"))
        {
            encounterOdds = Integer.parseInt(command.substring(11));
            return 1;
        }
        
        if (command.startsWith("<r>killcycle "))
        {
            // Integer arithmetic: 3 gives 3000 / 150 = 20.
            killCycle = Integer.parseInt(command.substring(13)) * 1000 / 150;
            return 1;
        }
        
        if (command.startsWith("<r>combat"))
        {
            // Picks effect 3, 5 or 7 at random. While transitioning is set, handleCommand leaves
            // other text commands queued.
            MainCanvas.panels.addElement(new MapTransitionScreen(Math.abs(MainCanvas.random.nextInt() % 3) * 2 + 3));
            MapTransitionScreen.transitioning = true;
            MapTransitionScreen.combatId = (short)Integer.parseInt(command.substring(10));
            return 1;
        }
        
        if (command.startsWith("<r>rombat"))
        {
            // Builds the battle background from the map centred in the view plus its upper layer,
            // or from a blank screen-sized image when no view exists, then draws the banner and
            // "tou5" over it. The battle replaces the current screen, and -2 stops the queue so no
            // further map command runs.
            BattleScreen battle = new BattleScreen();
            battle.retainedValue = offsetX;
            battle.retainedExtra = offsetY;
            MainCanvas.popup = null;
            battle.combatId = MapTransitionScreen.combatId;
            Graphics graphics;
            
            if (viewWidth > 0 && viewHeight > 0)
            {
                setScrollPosition(mapWidth / 2 * 16 - viewWidth / 2, mapHeight / 2 * 16 - viewHeight / 2);
                buildViewImage(scrollX, scrollY);
                battle.background = mapImage;
                graphics = battle.background.getGraphics();
                drawUpperLayer(graphics, scrollX / 16 - 1, (scrollX + viewWidth) / 16 + 1, scrollY / 16 - 1, (scrollY + viewHeight) / 16 + 1);
            }
            else
            {
                viewWidth = MainCanvas.screenWidth;
                viewHeight = MainCanvas.screenHeight;
                battle.background = Image.createImage(viewWidth, viewHeight);
                graphics = battle.background.getGraphics();
            }
            
            MainCanvas.instance.drawBanner(graphics, MainCanvas.screenWidth / 2 - 72, MainCanvas.screenHeight / 2 - 49);
            MainCanvas.instance.drawBackground(graphics, "tou5", offsetX, offsetY, viewWidth, viewHeight);
            MainCanvas.currentScreen = battle;
            MainCanvas.panels.removeAllElements();
            // The new transition effect is one less than the running one's.
            int screenType = MapTransitionScreen.instance.effect - 1;
            MainCanvas.panels.addElement(new MapTransitionScreen(screenType));
            return -2;
        }
        
        if (command.startsWith("<r>hide"))
        {
            // "<r>hide" and "<r>show" set the visible flag of the objects listed by id.
            setLayerVisibility(command, (byte)0);
            return 1;
        }
        
        if (command.startsWith("<r>show"))
        {
            setLayerVisibility(command, (byte)1);
            return 1;
        }
        
        if (command.startsWith("<r>anim"))
        {
            setAnimParams(command);
            return 1;
        }
        
        if (command.startsWith("<r>exp"))
        {
            MainCanvas.instance.startTokens(command, 7, ",");
            
            try
            {
                expCurrent = Integer.parseInt(MainCanvas.instance.nextToken());
                expTotal = Integer.parseInt(MainCanvas.instance.nextToken());
            }
            catch (NumberFormatException e)
            {
                e.printStackTrace();
            }
            
            return 1;
        }
        
        if (command.startsWith("<r>"))
        {
            return 1;
        }
        
        return 0;
    }
    
    /**
     * Handles one binary packet. Bytes 0-1 are a big-endian count of the bytes after them, byte 2
     * is the type, and values from byte 3 are read through parseOffset. Short or truncated packets
     * are dropped. Returns 1, or -1 when a map had to be requested.
     */
    private byte handleBinaryCommand(byte[] packet)
    {
        if (packet.length < 3)
        {
            return 1;
        }
        
        if (packet.length < packet[0] * 256 + (packet[1] & 255) + 2)
        {
            return 1;
        }
        
        parseOffset = 3;
        
        if (packet[2] == 1)
        {
            // packet[3] is the name's length byte, 128 plus the length; 0 there means no map.
            if (packet[parseOffset] == 0 || packet.length < 7)
            {
                return 1;
            }
            
            String mapName = new String(packet, 4, (packet[3] & 255) - 128).trim();
            
            if ("".equals(mapName))
            {
                return 1;
            }
            
            textRules = new Vector();
            // The last two characters of the map name are replaced by "sj" to name the data
            // resource.
            String dataName = mapName.substring(0, mapName.length() - 2) + "sj";
            byte[] mapData = null;
            
            // When data for another map is already pending, no local copy is tried and this map is
            // requested.
            if (MainCanvas.pendingMapName != null && MainCanvas.pendingMapData != null)
            {
                if (dataName.equals(MainCanvas.pendingMapName))
                {
                    mapData = MainCanvas.pendingMapData;
                    MainCanvas.clearPendingMap();
                }
            }
            else
            {
                mapData = MainCanvas.loadMap(dataName);
            }
            
            // The request is answered asynchronously. takeMessages loads the scene once
            // MainCanvas.pendingMapData arrives and returns -1 until then.
            if (mapData == null)
            {
                MainCanvas.sendCommand("#map 60 " + dataName);
                MainCanvas.mapPending = true;
                MainCanvas.loadingState = 60;
                return -1;
            }
            
            loadScene(mapData);
        }
        else if (packet[2] == 4)
        {
            // Type 4 lists actors, each as name, title, facing, id, column and row; only titles of
            // 10 or more create an actor. The loop stops once fewer than 7 bytes remain.
            while (parseOffset < packet.length - 6)
            {
                String name = readString(packet, parseOffset);
                int title = readUnsigned(packet, parseOffset);
                byte facing = (byte)readUnsigned(packet, parseOffset);
                short id = (short)readUnsigned(packet, parseOffset);
                int column = readUnsigned(packet, parseOffset);
                int row = readUnsigned(packet, parseOffset);
                
                if (title >= 10)
                {
                    addActor(name, title, facing, id, column, row);
                }
            }
        }
        else if (packet[2] == 5)
        {
            // Type 5 skips one value, then appends each step value's decimal digits to the actor's
            // command string, which handleKey runs; a step of 6 appends "6".
            readUnsigned(packet, parseOffset);
            
            while (parseOffset < packet.length)
            {
                short id = (short)readUnsigned(packet, parseOffset);
                byte step = (byte)readUnsigned(packet, parseOffset);
                SpriteCache actor;
                
                if ((actor = findActorById(id)) != null)
                {
                    if (actor.pendingCommands == null)
                    {
                        actor.pendingCommands = "";
                    }
                    
                    actor.pendingCommands = actor.pendingCommands + step;
                }
            }
        }
        else if (packet[2] == 6)
        {
            while (parseOffset < packet.length)
            {
                // Type 6 removes each listed actor id.
                removeActor(readUnsigned(packet, parseOffset));
            }
        }
        else if (packet[2] == 7)
        {
            // Type 7 places an actor on a cell: id, column, row, two ignored values, then facing.
            // Queued steps are dropped, and the view recentres when the actor is the player.
            int id = readUnsigned(packet, parseOffset);
            byte column = (byte)readUnsigned(packet, parseOffset);
            byte row = (byte)readUnsigned(packet, parseOffset);
            readUnsigned(packet, parseOffset);
            readUnsigned(packet, parseOffset);
            byte facing = (byte)readUnsigned(packet, parseOffset);
            SpriteCache actor;
            
            if ((actor = findActorById(id)) != null)
            {
                setActorPosition(actor, column, row);
                actor.facing = facing;
                classifyMove(actor);
                
                if (actor == player)
                {
                    centerOn(actor);
                }
            }
        }
        else if (packet[2] == 13)
        {
            SpriteCache actor;
            
            if ((actor = findActorById(readUnsigned(packet, parseOffset))) != null)
            {
                // Type 13 replaces an actor's text lines.
                actor.parseLines(readString(packet, parseOffset), actor.npcId);
            }
        }
        else if (packet[2] == 15)
        {
            // Type 15 puts one actor on another actor's cell with a new facing.
            SpriteCache actor = findActorById(readUnsigned(packet, parseOffset));
            SpriteCache target = findActorById(readUnsigned(packet, parseOffset));
            readUnsigned(packet, parseOffset);
            readUnsigned(packet, parseOffset);
            byte facing = (byte)readUnsigned(packet, parseOffset);
            
            if (actor != null && target != null)
            {
                setActorPosition(actor, target.column, target.row);
                actor.facing = facing;
                classifyMove(actor);
            }
        }
        else if (packet[2] == 19)
        {
            SpriteCache actor = findActorById(readUnsigned(packet, parseOffset));
            int title = readUnsigned(packet, parseOffset);
            
            if (actor != null)
            {
                // Type 19 sets the title: a value ending in 0 gives its tens, any other value the
                // tens plus a letter counted from 'a'. Example: 120 gives "12" and 123 gives
                // "12c".
                if (title % 10 == 0)
                {
                    actor.title = "" + (title / 10);
                }
                else
                {
                    actor.title = "" + (title / 10) + (char)(title % 10 - 1 + 97);
                }
            }
        }
        else if (packet[2] == 23)
        {
            while (parseOffset < packet.length)
            {
                // Type 23 sets the sprite and tile bytes of cells, type 25 the overlay and flags,
                // and type 27 only the flags. Cells outside the map are skipped, and mapImage is
                // not rebuilt here.
                byte column = (byte)readUnsigned(packet, parseOffset);
                byte row = (byte)readUnsigned(packet, parseOffset);
                byte sprite = (byte)readUnsigned(packet, parseOffset);
                byte tile = (byte)readUnsigned(packet, parseOffset);
                
                if (isCellInMap(column, row))
                {
                    cellData[(row * mapWidth + column) * 4] = sprite;
                    cellData[(row * mapWidth + column) * 4 + 1] = tile;
                }
            }
        }
        else if (packet[2] == 25)
        {
            while (parseOffset < packet.length)
            {
                byte column = (byte)readUnsigned(packet, parseOffset);
                byte row = (byte)readUnsigned(packet, parseOffset);
                byte overlay = (byte)readUnsigned(packet, parseOffset);
                byte flags = (byte)readUnsigned(packet, parseOffset);
                
                if (isCellInMap(column, row))
                {
                    cellData[(row * mapWidth + column) * 4 + 2] = overlay;
                    cellData[(row * mapWidth + column) * 4 + 3] = flags;
                }
            }
        }
        else if (packet[2] == 27)
        {
            while (parseOffset < packet.length)
            {
                byte column = (byte)readUnsigned(packet, parseOffset);
                byte row = (byte)readUnsigned(packet, parseOffset);
                byte flags = (byte)readUnsigned(packet, parseOffset);
                
                if (isCellInMap(column, row))
                {
                    cellData[(row * mapWidth + column) * 4 + 3] = flags;
                }
            }
        }
        else if (packet[2] == 29)
        {
            // Type 29 sets the zone id of a cell, adding a new 4-byte zone record when the cell
            // has none.
            while (parseOffset < packet.length)
            {
                byte column = (byte)readUnsigned(packet, parseOffset);
                byte row = (byte)readUnsigned(packet, parseOffset);
                short zoneId = (short)readUnsigned(packet, parseOffset);
                boolean found = false;
                
                for (int i = 0; i < triggerZones.length / 4; i++)
                {
                    if (triggerZones[i * 4] == column && triggerZones[i * 4 + 1] == row)
                    {
                        triggerZones[i * 4 + 2] = (byte)(zoneId & 255);
                        triggerZones[i * 4 + 3] = (byte)(zoneId >> 8 & 255);
                        found = true;
                        break;
                    }
                }
                
                if (!found)
                {
                    byte[] zones = new byte[triggerZones.length + 4];
                    System.arraycopy(triggerZones, 0, zones, 0, triggerZones.length);
                    zones[triggerZones.length] = column;
                    zones[triggerZones.length + 1] = row;
                    zones[triggerZones.length + 2] = (byte)(zoneId & 255);
                    zones[triggerZones.length + 3] = (byte)(zoneId >> 8 & 255);
                    triggerZones = zones;
                }
            }
        }
        else
        {
            SpriteCache actor;
            
            // Type 31 sets an actor's mount: label, facing override (127 keeps the actor's own
            // facing) and x offset. A packet with nothing after the id removes the mount.
            if (packet[2] == 31 && (actor = findActorById(readUnsigned(packet, parseOffset))) != null)
            {
                if (parseOffset < packet.length)
                {
                    actor.label = "" + readUnsigned(packet, parseOffset);
                    actor.animPhase = (byte)readUnsigned(packet, parseOffset);
                    actor.animFrame = (byte)readUnsigned(packet, parseOffset);
                }
                else
                {
                    actor.label = null;
                }
            }
        }
        
        return 1;
    }
    
    /**
     * Plays one step of the story queue per call. Returns 0 while a step runs or a new one starts,
     * and -1 once the queue is empty, which tells handleKey to drop the story state.
     */
    private byte advanceScript()
    {
        if (activeScript != null)
        {
            if (activeScript[0] == 1)
            {
                // screen shake
                activeScript[1]--;
                // The previous translation is undone first so that offsets do not add up; each new
                // offset is between -3 and 3.
                MainCanvas.screenGraphics.translate(-shakeX, -shakeY);
                shakeX = MainCanvas.random.nextInt() % 4;
                shakeY = MainCanvas.random.nextInt() % 4;
                
                if (activeScript[1] != 0)
                {
                    MainCanvas.screenGraphics.translate(shakeX, shakeY);
                }
                else
                {
                    activeScript = null;
                    shakeX = 0;
                    shakeY = 0;
                }
            }
            else if (activeScript[0] == 2)
            {
                if (activeScript[1] <= 0)
                {
                    setScrollPosition(activeScript[2], activeScript[3]);
                    activeScript = null;
                }
                else
                {
                    // Each step covers 1/n of the remaining distance with n steps left, so the
                    // speed stays even. Example: going from 0 to 100 in 4 steps gives 25, 50, 75
                    // and 100, then the step with count 0 sets the target exactly.
                    setScrollPosition(scrollX + (activeScript[2] - scrollX) / activeScript[1], scrollY + (activeScript[3] - scrollY) / activeScript[1]);
                    activeScript[1]--;
                }
            }
            else if (activeScript[0] == 3)
            {
                activeScript[1]--;
                
                // A dialog with duration -1 never reaches 0 here and ends only when its panels
                // close.
                if (activeScript[1] == 0)
                {
                    MainCanvas.panels.removeAllElements();
                    MainCanvas.active = false;
                    activeScript = null;
                }
                
                if (MainCanvas.panels.size() == 0)
                {
                    activeScript = null;
                }
            }
            else if (activeScript[0] == 4)
            {
                // Kind 4 counts calls. Kind 5 has no branch, so it stays until buildViewImage
                // clears activeScript once the new map is centred.
                activeScript[1]--;
                
                if (activeScript[1] <= 0)
                {
                    activeScript = null;
                }
            }
        }
        
        if (activeScript != null)
        {
            return 0;
        }
        
        // An empty queue ends the story: "storyend" is sent, with nextStoryName if one is set, and
        // the view recentres on the player.
        if (pendingStoryLines.size() <= 0)
        {
            headerVisible = true;
            
            if (nextStoryName == null)
            {
                MainCanvas.sendCommand("storyend");
            }
            else
            {
                MainCanvas.sendCommand("storyend " + nextStoryName);
                nextStoryName = null;
            }
            
            MainCanvas.storyMode = false;
            centerOn(player);
            return -1;
        }
        
        // Lines that finish at once return null, and the loop takes the next line, so only lasting
        // steps use up a call.
        do
        {
            String line = (String)pendingStoryLines.firstElement();
            activeScript = parseScriptLine(line);
            pendingStoryLines.removeElement(line);
        }
        while (activeScript == null && pendingStoryLines.size() > 0);
        
        return 0;
    }
    
    /**
     * Starts the action of one story line "<a>x args": the type is the character at index 3 and
     * the arguments start at index 5. Types that need several frames return an activeScript array.
     * The others act at once and return null, which relies on activeScript being null on entry, as
     * advanceScript ensures.
     */
    private int[] parseScriptLine(String line)
    {
        char type;
        
        if ((type = line.charAt(3)) == 's')
        {
            int space = line.indexOf(" ", 5);
            int duration = Integer.parseInt(line.substring(5, space));
            activeScript = new int[2];
            activeScript[0] = 3;
            // "<a>s 30 text": a duration of 0 or less becomes -1, so the dialog stays until it is
            // closed. Text starting with "<pmg" goes to showDialog, and any other text to
            // showStory.
            activeScript[1] = duration > 0 ? duration : -1;
            String text;
            
            if ((text = line.substring(space + 1)).startsWith("<pmg"))
            {
                MainCanvas.showDialog(text);
            }
            else
            {
                MainCanvas.showStory(text);
            }
            
            MainCanvas.inputLocked = false;
        }
        else if (type == 'k')
        {
            activeScript = new int[4];
            activeScript[0] = 1;
            // "<a>k n" shakes for n calls, or 4 when n is below 1.
            activeScript[1] = Integer.parseInt(line.substring(5));
            
            if (activeScript[1] < 1)
            {
                activeScript[1] = 4;
            }
            
            shakeX = 0;
            shakeY = 0;
            activeScript[2] = shakeX;
            MainCanvas.inputLocked = true;
        }
        else if (type != 'f' && type != 'z')
        {
            if (type == 'c')
            {
                // "<a>c name title facing id column row" adds an actor; the name cannot contain a
                // space.
                int space = line.indexOf(" ", 5);
                String name = line.substring(5, space);
                int space1 = line.indexOf(" ", space + 1);
                int title = Integer.parseInt(line.substring(space + 1, space1));
                int space2 = line.indexOf(" ", space1 + 1);
                int facing = Integer.parseInt(line.substring(space1 + 1, space2));
                int space3 = line.indexOf(" ", space2 + 1);
                int id = Integer.parseInt(line.substring(space2 + 1, space3));
                int space4 = line.indexOf(" ", space3 + 1);
                addActor(name, title, facing, id, Integer.parseInt(line.substring(space3 + 1, space4)), Integer.parseInt(line.substring(space4 + 1)));
            }
            else if (type == 'n')
            {
                nextStoryName = line.substring(5);
            }
            else if (type == 'd')
            {
                removeActor(Integer.parseInt(line.substring(5)));
            }
            else if (type == 'm')
            {
                // "<a>m id steps": the text after the last space is appended to the actor's
                // command string.
                int space = line.lastIndexOf(' ');
                SpriteCache actor;
                
                if ((actor = findActorById(Integer.parseInt(line.substring(5, space)))) != null)
                {
                    if (actor.pendingCommands == null)
                    {
                        actor.pendingCommands = "";
                    }
                    
                    actor.pendingCommands = actor.pendingCommands + line.substring(space + 1);
                }
                
                MainCanvas.inputLocked = true;
            }
            else if (type == 'a')
            {
                // "<a>a zone" asks to enter a zone as a zone touch does, then waits in kind 5 for
                // the new map.
                MainCanvas.sendCommand("~t l " + line.substring(5));
                MainCanvas.panels.addElement(new MapTransitionScreen(1));
                MainCanvas.inputLocked = true;
                activeScript = new int[2];
                activeScript[0] = 5;
            }
            else if (type == 'w')
            {
                activeScript = new int[2];
                activeScript[0] = 4;
                activeScript[1] = Integer.parseInt(line.substring(5));
                MainCanvas.inputLocked = true;
            }
            else if (type == 'p')
            {
                if (player == null)
                {
                    player = findActorById(playerId);
                }
                
                if (player != null)
                {
                    if (player.pendingCommands == null)
                    {
                        player.pendingCommands = "";
                    }
                    
                    player.pendingCommands = player.pendingCommands + line.substring(5);
                }
                
                MainCanvas.inputLocked = true;
            }
            else if (type == 'l')
            {
                MainCanvas.inputLocked = false;
            }
            else if (type == 't')
            {
                char overlay;
                
                // "<a>t 0" removes the overlay and drops three images from the cache; any other
                // character c selects "tou" + c.
                if ((overlay = line.charAt(5)) == '0')
                {
                    overlayImageName = null;
                    MainCanvas.imageCache.remove("tou3");
                    MainCanvas.imageCache.remove("tou7");
                    MainCanvas.imageCache.remove("toua");
                }
                else
                {
                    overlayImageName = "tou" + overlay;
                }
            }
            else if (type == 'r')
            {
                MainCanvas.sendCommand(line.substring(5));
            }
            else if (type == 'h')
            {
                headerVisible = false;
            }
        }
        else
        {
            // 'f' scrolls to centre a cell, 'z' scrolls by a cell offset
            int space = line.indexOf(" ", 5);
            activeScript = new int[4];
            activeScript[0] = 2;
            // Number of pan steps, or 4 when it is below 1.
            activeScript[1] = Integer.parseInt(line.substring(5, space));
            
            if (activeScript[1] < 1)
            {
                activeScript[1] = 4;
            }
            
            int space1 = line.indexOf(" ", space + 1);
            activeScript[2] = Integer.parseInt(line.substring(space + 1, space1));
            activeScript[3] = Integer.parseInt(line.substring(space1 + 1));
            
            // 'z' targets are cell offsets from the current scroll, and 'f' targets centre the
            // given cell. Example: "<a>z 4 2 0" pans 32 pixels right in 4 steps.
            if (type == 'z')
            {
                activeScript[2] = activeScript[2] * 16 + scrollX;
                activeScript[3] = activeScript[3] * 16 + scrollY;
            }
            else
            {
                activeScript[2] = activeScript[2] * 16 - viewWidth / 2;
                activeScript[3] = activeScript[3] * 16 - viewHeight / 2;
            }
            
            // When the horizontal target differs from the current scroll, the vertical target
            // becomes the current scrollY. A pan therefore moves along one axis only, and a
            // diagonal move needs two lines.
            if (activeScript[2] != scrollX)
            {
                activeScript[3] = scrollY;
            }
            
            MainCanvas.inputLocked = true;
        }
        
        return activeScript;
    }
    
    /**
     * Creates an actor on a cell with its position, target and facing set, and appends it. An
     * existing actor with the same id is not replaced, and findActorById then returns the newer
     * one.
     */
    private void addActor(String name, int title, int facing, int id, int column, int row)
    {
        SpriteCache actor = new SpriteCache();
        actor.visible = true;
        actor.parseLines(name, id & 4095);
        
        if (title > 0)
        {
            if (title % 10 == 0)
            {
                actor.title = "" + (title / 10);
            }
            else
            {
                actor.title = "" + (title / 10) + (char)(title % 10 - 1 + 97);
            }
        }
        
        actor.facing = (byte)facing;
        actor.npcId = (short)id;
        actor.column = column;
        actor.row = row;
        // prevX/prevY and posX/posY count half cells, so cell 5 is 10.
        actor.prevX = actor.column * 2;
        actor.prevY = actor.row * 2;
        actor.posX = actor.prevX;
        actor.posY = actor.prevY;
        
        // the high bits of the id select the name colour
        if (actor.npcId < 0 || actor.npcId > 4096)
        {
            actor.colors[0] = pickColor(actor.npcId >> 12);
            actor.npcId &= 4095;
        }
        
        // Characters get a move direction that matches their facing.
        if (actor.npcId < 999)
        {
            classifyMove(actor);
        }
        
        actors.addElement(actor);
    }
    
    /**
     * Maps a facing to a MIDP game action: facings 0-1 give DOWN (6), 2-3 UP (1), 4-5 LEFT (2) and
     * 6-7 RIGHT (5), matching the facings that stepActor writes. Stores the result as the actor's
     * direction and returns it.
     */
    private static int classifyMove(SpriteCache actor)
    {
        if (actor.facing < 2)
        {
            actor.direction = 6;
        }
        else if (actor.facing < 4)
        {
            actor.direction = 1;
        }
        else if (actor.facing < 6)
        {
            actor.direction = 2;
        }
        else
        {
            actor.direction = 5;
        }
        
        return actor.direction;
    }
    
    /**
     * Tokens start at index 8, after "<r>hide" or "<r>show" and one separator. Each id sets byte
     * 10 of the first object record whose byte 11 holds that id.
     */
    private void setLayerVisibility(String command, byte visible)
    {
        MainCanvas.instance.startTokens(command, 8, ",");
        String token;
        
        while ((token = MainCanvas.instance.nextToken()) != null)
        {
            int objectId = Integer.parseInt(token);
            
            for (int i = 0; i < npcEntries.length / 12; i++)
            {
                if ((npcEntries[12 * i + 11] & 255) == objectId)
                {
                    npcEntries[12 * i + 10] = visible;
                    break;
                }
            }
        }
    }
    
    /**
     * Reads four integers after "<r>anim" and one separator: object id, mode, target x and target
     * y.
     */
    private void setAnimParams(String command)
    {
        animParams = new int[4];
        MainCanvas.instance.startTokens(command, 8, ",");
        
        for (int i = 0; i < animParams.length; i++)
        {
            animParams[i] = Integer.parseInt(MainCanvas.instance.nextToken());
        }
    }
    
    /**
     * Moves the object whose id matches params[0], and does nothing when none does. Mode 0 steps 8
     * pixels per axis per call while at least 8 pixels away; any other mode, or jump, sets the
     * target directly. Example: x 100 moving towards 130 goes 108, 116, 124 and stays at 124, 6
     * short.
     */
    private void updateObjectPosition(int[] params, boolean jump)
    {
        int index = -1;
        
        for (int i = 0; i < npcEntries.length / 12; i++)
        {
            if ((npcEntries[i * 12 + 11] & 255) == params[0])
            {
                index = i;
                break;
            }
        }
        
        if (index == -1)
        {
            return;
        }
        
        int base = index * 12;
        int x = (npcEntries[base + 4] & 255) + ((npcEntries[base + 5] & 255) << 8);
        int y = (npcEntries[base + 6] & 255) + ((npcEntries[base + 7] & 255) << 8);
        
        // mode 0 moves 8 pixels per frame towards the target, otherwise jumps there
        if (params[1] == 0 && !jump)
        {
            if (Math.abs(x - params[2]) >= 8)
            {
                x += x > params[2] ? -8 : 8;
            }
            
            if (Math.abs(y - params[3]) >= 8)
            {
                y += y > params[3] ? -8 : 8;
            }
        }
        else
        {
            x = params[2];
            y = params[3];
        }
        
        // Written back little-endian into the record, where drawObjects reads it.
        npcEntries[base + 4] = (byte)(x & 255);
        npcEntries[base + 5] = (byte)(x >> 8 & 255);
        npcEntries[base + 6] = (byte)(y & 255);
        npcEntries[base + 7] = (byte)(y >> 8 & 255);
        
        if (Math.abs(x - params[2]) <= 8)
        {
            Math.abs(y - params[3]);
        }
    }
    
    /**
     * Draws a new full view image for scroll (x, y): the frame and decorations, then every tile in
     * range, including tiles up to 16 pixels outside the view. Clearing activeScript here ends a
     * story step that waits for a map change.
     */
    private void buildViewImage(int x, int y)
    {
        mapImage = null;
        mapImage = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        mapGraphics = mapImage.getGraphics();
        mapGraphics.setFont(MainCanvas.font);
        drawBackground(mapGraphics);
        int firstColumn = x / 16 - 1;
        int lastColumn = (x + viewWidth) / 16 + 1;
        int firstRow = y / 16 - 1;
        int lastRow = (y + viewHeight) / 16 + 1;
        
        for (int row = firstRow; row < lastRow; row++)
        {
            if (row >= 0 && row < mapHeight)
            {
                int tileY = row * 16 - y;
                
                for (int column = firstColumn; column < lastColumn; column++)
                {
                    int tileX;
                    
                    if (column >= 0 && column < mapWidth && (tileX = column * 16 - x) >= -16 && tileX <= viewWidth && tileY >= -16 && tileY <= viewHeight)
                    {
                        drawTile(mapGraphics, column, row, tileX + offsetX, tileY + offsetY);
                    }
                }
            }
        }
        
        // A positive loading state ends once the view is built.
        if (MainCanvas.loadingState > 0)
        {
            MainCanvas.loadingState = -1;
        }
        
        activeScript = null;
    }
    
    /**
     * Fills the screen, draws frame1 along the top, scatters ten decorations from frame3 around
     * the view, and frames the view with pieces of frame2. The decorations move each time the view
     * is rebuilt.
     */
    private void drawBackground(Graphics graphics)
    {
        graphics.setColor(57);
        graphics.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        Image[] images = new Image[4];
        Random random = MainCanvas.random;
        
        for (int i = 0; i < 4; i++)
        {
            images[i] = MainCanvas.getImage("frame" + (i + 1));
        }
        
        for (int i = 0; i < MainCanvas.screenWidth / 16 + 1; i++)
        {
            graphics.drawImage(images[0], i * 16, 0, 20);
        }
        
        // scatter decorations outside the map area
        for (int i = 0; i < 5; i++)
        {
            int value = random.nextInt();
            
            if (i == 4)
            {
                // value / |value| is the sign, which puts the picture left or right of the view.
                // value % (margin + 1) has the same sign, so it pushes the picture further out
                // into the margin, and the y position is random over the screen. The second draw
                // does the same vertically.
                graphics.drawRegion(images[2], frameOffsets[i], 0, 33, 38, 0, value / Math.abs(value) * viewWidth / 2 - 20 + MainCanvas.screenWidth / 2 + value % (MainCanvas.screenWidth / 2 - viewWidth / 2 + 1), Math.abs(value) % MainCanvas.screenHeight, 20);
            }
            else
            {
                graphics.drawRegion(images[2], frameOffsets[i], 0, 40, 38, 0, value / Math.abs(value) * viewWidth / 2 - 20 + MainCanvas.screenWidth / 2 + value % (MainCanvas.screenWidth / 2 - viewWidth / 2 + 1), Math.abs(value) % MainCanvas.screenHeight, 20);
            }
            
            int value1 = random.nextInt();
            
            if (i == 4)
            {
                graphics.drawRegion(images[2], frameOffsets[i], 0, 33, 38, 0, Math.abs(value1) % MainCanvas.screenWidth, value1 / Math.abs(value1) * viewHeight / 2 - 20 + MainCanvas.screenHeight / 2 + value1 % (MainCanvas.screenHeight / 2 - viewHeight / 2 + 1), 20);
            }
            else
            {
                graphics.drawRegion(images[2], frameOffsets[i], 0, 40, 38, 0, Math.abs(value1) % MainCanvas.screenWidth, value1 / Math.abs(value1) * viewHeight / 2 - 20 + MainCanvas.screenHeight / 2 + value1 % (MainCanvas.screenHeight / 2 - viewHeight / 2 + 1), 20);
            }
        }
        
        // The clip limits the border to a 4-pixel band around the view.
        graphics.setClip(offsetX - 4, offsetY - 4, viewWidth + 8, viewHeight + 8);
        
        for (int i = 0; i < viewWidth / 30 + 1; i++)
        {
            // Top and bottom strips are 30 pixels wide and the side strips 37 tall; the four
            // 14-pixel corners are drawn over them.
            graphics.drawRegion(images[1], 14, 0, 30, 4, 0, offsetX + 30 * i - 4, offsetY - 4, 20);
            graphics.drawRegion(images[1], 14, 61, 30, 4, 0, offsetX + 30 * i - 4, offsetY + viewHeight, 20);
        }
        
        for (int i = 0; i < viewHeight / 37 + 1; i++)
        {
            graphics.drawRegion(images[1], 0, 14, 4, 37, 0, offsetX - 4, offsetY + 37 * i - 4, 20);
            graphics.drawRegion(images[1], 54, 14, 4, 37, 0, offsetX + viewWidth, offsetY + 37 * i - 4, 20);
        }
        
        graphics.drawRegion(images[1], 0, 0, 14, 14, 0, offsetX - 4, offsetY - 4, 20);
        graphics.drawRegion(images[1], 44, 0, 14, 14, 0, offsetX + viewWidth - 10, offsetY - 4, 20);
        graphics.drawRegion(images[1], 0, 51, 14, 14, 0, offsetX - 4, offsetY + viewHeight - 10, 20);
        graphics.drawRegion(images[1], 44, 51, 14, 14, 0, offsetX + viewWidth - 10, offsetY + viewHeight - 10, 20);
    }
    
    /**
     * Runs a short sparkle in the frame around the map. When the timer is used up, it picks a new
     * spot and a delay of 1 to 39 frames; at timer values 3, 2 and 1 it draws one of two frame4
     * regions.
     */
    private void drawSparkle(Graphics graphics)
    {
        // sparkles only appear in the frame around a map smaller than the screen
        if (MainCanvas.screenHeight != viewHeight && MainCanvas.screenWidth != viewWidth)
        {
            if (blinkTimer > 0)
            {
                blinkTimer--;
                
                if (blinkTimer == 3 || blinkTimer == 1)
                {
                    graphics.drawRegion(MainCanvas.getImage("frame4"), 24, 0, 24, 24, 0, sparkX - 12, sparkY - 12, 20);
                    return;
                }
                
                if (blinkTimer == 2)
                {
                    graphics.drawRegion(MainCanvas.getImage("frame4"), 0, 0, 24, 24, 0, sparkX - 12, sparkY - 12, 20);
                    return;
                }
            }
            else
            {
                blinkTimer = MainCanvas.random.nextInt() % 20 + 20;
                
                // Half of the spots go left or right of the view and the rest above or below it,
                // 12 pixels past its edge plus a random distance into the margin.
                if (MainCanvas.random.nextInt() % 2 == 0)
                {
                    int value = MainCanvas.random.nextInt();
                    sparkX = value / Math.abs(value) * (viewWidth / 2 + 12) + MainCanvas.screenWidth / 2 + value % (MainCanvas.screenWidth / 2 - viewWidth / 2 - 6);
                    sparkY = Math.abs(MainCanvas.random.nextInt()) % MainCanvas.screenHeight;
                    return;
                }
                
                sparkX = Math.abs(MainCanvas.random.nextInt()) % MainCanvas.screenWidth;
                int value = MainCanvas.random.nextInt();
                sparkY = value / Math.abs(value) * (viewHeight / 2 + 12) + MainCanvas.screenHeight / 2 + value % (MainCanvas.screenHeight / 2 - viewHeight / 2 - 6);
            }
        }
    }
    
    /**
     * Shows the cached map. After a scroll change, the view inside the frame is shifted into
     * backBuffer, only the newly exposed strip of tiles is redrawn, and the two buffers swap.
     * Example: scrolling 4 pixels right sets firstColumn to (lastScrollX + viewWidth) / 16, so
     * only the rightmost columns are drawn again.
     */
    private void drawView(Graphics graphics, int firstColumn, int lastColumn, int firstRow, int lastRow)
    {
        if (mapImage == null)
        {
            return;
        }
        
        if (scrollX != lastScrollX || scrollY != lastScrollY)
        {
            if (backBuffer == null)
            {
                backBuffer = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
                backGraphics = backBuffer.getGraphics();
                backGraphics.setFont(MainCanvas.font);
            }
            
            // shift the previous view and redraw only the newly exposed tiles
            backGraphics.drawImage(mapImage, 0, 0, 20);
            backGraphics.setClip(offsetX, offsetY, viewWidth, viewHeight);
            backGraphics.drawImage(mapImage, lastScrollX - scrollX, lastScrollY - scrollY, 20);
            
            if (scrollX != lastScrollX)
            {
                if (lastScrollX - scrollX > 0)
                {
                    lastColumn = lastScrollX / 16;
                }
                else
                {
                    firstColumn = (lastScrollX + viewWidth) / 16;
                }
                
                // lastScrollX is updated here, so each scroll change is shifted only once.
                lastScrollX = scrollX;
            }
            
            if (scrollY != lastScrollY)
            {
                if (lastScrollY - scrollY > 0)
                {
                    lastRow = lastScrollY / 16;
                }
                else
                {
                    firstRow = (lastScrollY + viewHeight) / 16;
                }
                
                lastScrollY = scrollY;
            }
            
            for (int row = firstRow; row <= lastRow; row++)
            {
                if (row >= 0 && row < mapHeight)
                {
                    int tileY = row * 16 - scrollY;
                    
                    for (int column = firstColumn; column <= lastColumn; column++)
                    {
                        int tileX;
                        
                        if (column >= 0 && column < mapWidth && (tileX = column * 16 - scrollX) > -16 && tileX < viewWidth && tileY > -16 && tileY < viewHeight)
                        {
                            drawTile(backGraphics, column, row, tileX + offsetX, tileY + offsetY);
                        }
                    }
                }
            }
            
            // Swapping keeps both images alive, so no image is created per scroll.
            Image image = mapImage;
            mapImage = backBuffer;
            backBuffer = image;
            Graphics imageGraphics = mapGraphics;
            mapGraphics = backGraphics;
            backGraphics = imageGraphics;
        }
        
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        graphics.drawImage(mapImage, 0, 0, 20);
        drawSparkle(graphics);
    }
    
    /**
     * Draws a cell's base, either its sprite or its tile clipped to 16 by 16, then its overlay
     * unless the cell is flagged upper. Example: tile index 75 is on sheet 1, and 75 & 63 = 11
     * gives column 3 and row 1, so the sheet is drawn 48 pixels left and 16 up.
     */
    private void drawTile(Graphics graphics, int column, int row, int x, int y)
    {
        int cell = (row * mapWidth + column) * 4;
        int spriteIndex;
        
        if ((spriteIndex = cellData[cell] & 15) < 15)
        {
            // The sprite receives byte 1 of the cell and the frame tick, which lets it animate.
            sprites[spriteIndex].drawTile(graphics, x, y, cellData[cell + 1], MainCanvas.frameTick);
        }
        else
        {
            graphics.setClip(x, y, 16, 16);
            int tile;
            
            if ((tile = cellData[cell + 1] & 255) < 255)
            {
                int image;
                
                if ((image = tileIndex[tile]) >= 192)
                {
                    image -= 192;
                    // Strips hold 16 tiles side by side: index 200 is tile 8 of strip 0.
                    graphics.drawImage(bigImages[image / 16], x - 16 * (image % 16), y, 20);
                }
                else
                {
                    graphics.drawImage(tileImages[image >> 6], x - 16 * (image & 63 & 7), y - 16 * ((image & 63) >> 3), 20);
                }
            }
        }
        
        if ((cellData[cell + 3] & 128) == 0)
        {
            drawTileOverlay(graphics, column, row, x, y, MainCanvas.frameTick);
        }
    }
    
    /**
     * Redraws the animated cells that are in view over the cached map each frame.
     */
    private void drawAnimatedCells(Graphics graphics)
    {
        int count = animatedCells.size();
        
        for (int i = 0; i < count; i++)
        {
            byte[] cell = (byte[])animatedCells.elementAt(i);
            int y = cell[1] * 16 - scrollY;
            int x;
            
            if ((x = cell[0] * 16 - scrollX) > -16 && x < viewWidth && y > -16 && y < viewHeight)
            {
                drawTile(graphics, cell[0], cell[1], x + offsetX, y + offsetY);
            }
        }
    }
    
    /**
     * Draws each object whose visible flag is set at its pixel position, clipped to its width and
     * height.
     */
    private void drawObjects(Graphics graphics)
    {
        for (int i = 0; i < npcEntries.length / 12; i++)
        {
            int entry = i * 12;
            
            if (npcEntries[entry + 10] != 0)
            {
                int x = (npcEntries[entry + 4] & 255) + ((npcEntries[entry + 5] & 255) << 8) - scrollX;
                int y = (npcEntries[entry + 6] & 255) + ((npcEntries[entry + 7] & 255) << 8) - scrollY;
                
                if (x > -(npcEntries[entry + 8] & 255) && x < viewWidth && y > -(npcEntries[entry + 9] & 255) && y < viewHeight)
                {
                    graphics.setClip(x + offsetX, y + offsetY, npcEntries[entry + 8] & 255, npcEntries[entry + 9] & 255);
                    Image image = (Image)npcImages.elementAt(npcEntries[entry]);
                    graphics.drawImage(image, x + offsetX, y + offsetY, 20);
                    graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                }
            }
        }
    }
    
    /**
     * Draws the overlays of upper-layer cells (flag 0x80) in range after the actors, so they cover
     * them.
     */
    private void drawUpperLayer(Graphics graphics, int firstColumn, int lastColumn, int firstRow, int lastRow)
    {
        for (int row = firstRow; row < lastRow + 1; row++)
        {
            if (row >= 0 && row < mapHeight)
            {
                int y = row * 16 - scrollY;
                
                for (int column = firstColumn; column < lastColumn + 1; column++)
                {
                    int x;
                    
                    if (column >= 0 && column < mapWidth && (x = column * 16 - scrollX) > -16 && x < viewWidth && y > -16 && y < viewHeight
                            && (cellData[(row * mapWidth + column) * 4 + 3] & 128) > 0)
                    {
                        drawTileOverlay(graphics, column, row, x + offsetX, y + offsetY, MainCanvas.frameTick);
                    }
                }
            }
        }
    }
    
    /**
     * Draws a cell's overlay tile. Animated overlays step through images base to base +
     * tileFrames, changing every 2 ticks. Example: 2 extra frames at tick 9 give 9 / 2 % 3 = 1,
     * the second image.
     */
    private void drawTileOverlay(Graphics graphics, int column, int row, int x, int y, int frame)
    {
        int cell = (row * mapWidth + column) * 4;
        int overlay;
        
        if ((overlay = cellData[cell + 2] & 255) == 255)
        {
            return;
        }
        
        graphics.setClip(x, y, 16, 16);
        
        if (tileIndex[overlay] >= 192)
        {
            if (tileFrames[overlay] > 0)
            {
                int image = tileIndex[overlay] - 192 + frame / 2 % (tileFrames[overlay] + 1);
                graphics.drawImage(bigImages[image / 16], x - 16 * (image % 16), y, 20);
                return;
            }
            
            int image = tileIndex[overlay] - 192;
            graphics.drawImage(bigImages[image / 16], x - 16 * (image % 16), y, 20);
            return;
        }
        
        if (tileFrames[overlay] > 0)
        {
            int image = tileIndex[overlay] + frame / 2 % (tileFrames[overlay] + 1);
            graphics.drawImage(tileImages[image >> 6], x - 16 * (image & 63 & 7), y - 16 * ((image & 63) >> 3), 20);
            return;
        }
        
        short image = tileIndex[overlay];
        graphics.drawImage(tileImages[image >> 6], x - 16 * (image & 63 & 7), y - 16 * ((image & 63) >> 3), 20);
    }
    
    /**
     * Draws an actor's body, and a mount when it has a label, both shifted by the cell's height;
     * hidden actors and actors without a title are skipped. Exceptions are caught, so one failing
     * actor does not end the frame.
     */
    private void drawActor(Graphics graphics, SpriteCache actor, int x, int y)
    {
        try
        {
            if (!actor.visible || actor.title == null)
            {
                return;
            }
            
            int height;
            
            // the upper nibble of the cell holds its ground height
            if ((height = cellData[(actor.column + actor.row * mapWidth) * 4] >> 4 & 15) > 11)
            {
                // Nibble values 12 to 15 stand for -3 to 0. Example: 13 gives -2, which moves
                // baseY down to y + 18.
                height -= 15;
            }
            
            int baseY = y + (16 - height);
            AnimatedSprite body;
            
            if ((body = SpriteCache.loadEntry(actor.title)) != null)
            {
                body.drawFrameFor(graphics, actor, x, baseY, MainCanvas.frameTick);
            }
            
            AnimatedSprite mount;
            
            if (actor.label == null || (mount = SpriteCache.loadEntry(actor.label)) == null)
            {
                return;
            }
            
            // animPhase 127 means the mount uses the actor's own facing.
            byte facing = actor.animPhase == 127 ? actor.facing : actor.animPhase;
            int mountX = x + actor.animFrame;
            
            if (MainCanvas.labelMode >= 2)
            {
                mount.drawFrame(graphics, mountX, baseY - actor.cachedHeight, facing, MainCanvas.frameTick);
                return;
            }
            
            // When names are shown, the mount also goes above the name line.
            mount.drawFrame(graphics, mountX, baseY - actor.cachedHeight - MainCanvas.fontHeight - 2, facing, MainCanvas.frameTick);
        }
        catch (Exception e)
        {
        }
    }
    
    /**
     * Draws the actor's name for the label mode: characters use MainCanvas.labelMode, with values
     * outside 0 and 1 falling back to 0, and objects always use name 0. A black copy one pixel
     * down and right gives a shadow. Names are placed from 12 - height, while bodies use 16 -
     * height.
     */
    private void drawActorLabel(Graphics graphics, SpriteCache actor, int x, int y)
    {
        int height;
        
        if ((height = cellData[(actor.column + actor.row * mapWidth) * 4] >> 4 & 15) > 11)
        {
            height -= 15;
        }
        
        byte mode;
        
        if ((mode = actor.npcId < 1000 ? MainCanvas.labelMode : (byte)0) < 0 || mode >= 2)
        {
            mode = 0;
        }
        
        int baseY = y + (12 - height);
        int textX = x + 8;
        int textY = baseY - actor.cachedHeight - MainCanvas.fontHeight;
        
        if (actor.names.length <= mode)
        {
            return;
        }
        
        if (actor.names[mode] != null)
        {
            MainCanvas.drawText(graphics, textX + 1, textY + 1, actor.names[mode], 0, 17);
            MainCanvas.drawText(graphics, textX, textY, actor.names[mode], actor.colors[mode], 17);
        }
    }
    
    /**
     * Swaps in a new map. It reloads the tables and drops the cached views, so render shows no map
     * until the next centerOn. It also re-enables walking unless the player was stopped, unlocks
     * input and resets the transition screen.
     */
    private void loadScene(byte[] data)
    {
        loadMapFile(data);
        mapImage = null;
        backBuffer = null;
        
        if (walkState != -4)
        {
            walkState = 0;
        }
        
        waitTimer = -1;
        MainCanvas.popup = null;
        encounterOdds = 0;
        MainCanvas.inputLocked = false;
        noTransitionZones = null;
        MainCanvas.panels.removeElement(MapTransitionScreen.instance);
        MainCanvas.panels.addElement(new MapTransitionScreen(0));
    }
    
    /**
     * Moves one half cell towards posX/posY, horizontally first, within the map, and updates
     * column, row and facing (5 left, 7 right, 3 up, 1 down). Always returns 2.
     */
    private byte stepActor(SpriteCache actor)
    {
        // move one half-cell towards the target position
        if (actor.posX < actor.prevX)
        {
            if (actor.prevX > 0)
            {
                actor.prevX--;
                actor.column = actor.prevX / 2;
                actor.facing = 5;
            }
        }
        else if (actor.posX > actor.prevX)
        {
            if (actor.prevX < (mapWidth - 1) * 2)
            {
                actor.prevX++;
                actor.column = actor.prevX / 2;
                actor.facing = 7;
            }
        }
        else if (actor.posY < actor.prevY)
        {
            if (actor.prevY > 0)
            {
                actor.prevY--;
                actor.row = actor.prevY / 2;
                actor.facing = 3;
            }
        }
        else if (actor.posY > actor.prevY && actor.prevY < (mapHeight - 1) * 2)
        {
            actor.prevY++;
            actor.row = actor.prevY / 2;
            actor.facing = 1;
        }
        
        return 2;
    }
    
    /**
     * Teleports the actor: target and current position are both set, so no stepping follows, and
     * queued steps are cleared.
     */
    private static byte setActorPosition(SpriteCache actor, int column, int row)
    {
        actor.column = column;
        actor.row = row;
        actor.posX = column * 2;
        actor.posY = row * 2;
        actor.prevX = actor.posX;
        actor.prevY = actor.posY;
        
        if (actor.pendingCommands != null)
        {
            actor.pendingCommands = "";
        }
        
        return 1;
    }
    
    /**
     * Removes only the first actor with the id; any duplicates stay in the list.
     */
    private void removeActor(int id)
    {
        for (int i = 0; i < actors.size(); i++)
        {
            SpriteCache actor = (SpriteCache)actors.elementAt(i);
            
            if (actor.npcId == id)
            {
                actors.removeElementAt(i);
                return;
            }
        }
    }
    
    /**
     * Keeps the view on the map. When the map is smaller than the screen the view equals the map
     * size, so the only allowed value is 0. A negative y returns early, since 0 always fits.
     */
    private void setScrollPosition(int x, int y)
    {
        scrollX = x;
        scrollY = y;
        
        if (scrollX < 0)
        {
            scrollX = 0;
        }
        else if (scrollX > mapWidth * 16 - viewWidth)
        {
            scrollX = mapWidth * 16 - viewWidth;
        }
        
        if (scrollY < 0)
        {
            scrollY = 0;
            return;
        }
        
        if (scrollY > mapHeight * 16 - viewHeight)
        {
            scrollY = mapHeight * 16 - viewHeight;
        }
    }
    
    /**
     * Centres the view on the actor's cell and rebuilds the cached image. Syncing lastScrollX and
     * lastScrollY stops drawView from shifting it again.
     */
    private void centerOn(SpriteCache actor)
    {
        setScrollPosition(actor.column * 16 - viewWidth / 2, actor.row * 16 - viewHeight / 2);
        buildViewImage(scrollX, scrollY);
        lastScrollX = scrollX;
        lastScrollY = scrollY;
    }
    
    /**
     * Searches from the end, so the newest of several actors with the same id is found.
     */
    private SpriteCache findActorById(int id)
    {
        for (int i = actors.size() - 1; i >= 0; i--)
        {
            SpriteCache actor = (SpriteCache)actors.elementAt(i);
            
            if (actor.npcId == id)
            {
                return actor;
            }
        }
        
        return null;
    }
    
    /**
     * Opens the dialog of an object standing on half-cell (x, y). buildDialogText's text is shown
     * locally, and a null result asks the server and locks input. Returns whether such an object
     * was found.
     */
    public final boolean interactAt(int x, int y)
    {
        // Accepts a position when both coordinates are even (a whole cell) or either one is 2 or
        // less. Example: (10, 7) is refused, while (10, 8) is cell (5, 4).
        if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2)
        {
            for (int i = 0; i < actors.size(); i++)
            {
                SpriteCache actor = (SpriteCache)actors.elementAt(i);
                
                if (actor.column == x / 2 && actor.row == y / 2 && actor.npcId >= 1000)
                {
                    String text = actor.buildDialogText();
                    MainCanvas.pendingTouch = null;
                    waitTimer = -1;
                    
                    if (text != null)
                    {
                        if (MainCanvas.panels.size() == 0)
                        {
                            MainCanvas.messageQueue.addElement(text);
                        }
                    }
                    else
                    {
                        MainCanvas.inputLocked = true;
                        MainCanvas.sendCommand("o 1 " + actor.npcId);
                        MainCanvas.loadingState = 60;
                    }
                    
                    return true;
                }
            }
            
            return false;
        }
        
        return false;
    }
    
    /**
     * Returns the zone id that fires when the player enters half-cell (x, y) moving in direction,
     * or 0 when none does. Ids 1001 to 3999 fire from any side.
     */
    public final int triggerAt(int x, int y, int direction)
    {
        if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2)
        {
            int column = x / 2;
            int row = y / 2;
            
            for (int i = 0; i < triggerZones.length / 4; i++)
            {
                if (triggerZones[i * 4] == column && triggerZones[i * 4 + 1] == row)
                {
                    short zoneId;
                    
                    if ((zoneId = (short)((triggerZones[i * 4 + 2] & 0xff) + ((triggerZones[i * 4 + 3] & 0xff) << 8))) > 1000 && zoneId < 4000)
                    {
                        return zoneId;
                    }
                    
                    // directional zones only fire when entered from their side
                    if (zoneId >= 4000 && zoneId < 20000)
                    {
                        // RIGHT fires 12000 to 19999, LEFT 8000 to 11999, DOWN 6000 to 7999 and UP
                        // 5000 to 5999, so ids 4000 to 4999 never fire here. Example: zone 6500
                        // fires only when moving DOWN.
                        if (direction == 5 && zoneId >= 12000)
                        {
                            return zoneId;
                        }
                        
                        if (direction == 2 && zoneId >= 8000 && zoneId < 12000)
                        {
                            return zoneId;
                        }
                        
                        if (direction == 6 && zoneId >= 6000 && zoneId < 8000)
                        {
                            return zoneId;
                        }
                        
                        if (direction == 1 && zoneId >= 5000 && zoneId < 6000)
                        {
                            return zoneId;
                        }
                    }
                }
            }
            
            return 0;
        }
        
        return 0;
    }
    
    /**
     * Returns the text for the zone under the player's whole cell, chosen by zone id / 100.
     * Example: zone 5230 uses group 52.
     */
    private String getDialogAt(int x, int y)
    {
        if (x % 2 != 1 && y % 2 != 1 || x <= 2 || y <= 2)
        {
            int column = x / 2;
            int row = y / 2;
            
            if (textRules == null)
            {
                return null;
            }
            
            for (int i = 0; i < triggerZones.length / 4; i++)
            {
                if (triggerZones[i * 4] == column && triggerZones[i * 4 + 1] == row)
                {
                    int zoneId = (triggerZones[i * 4 + 2] & 0xff) + ((triggerZones[i * 4 + 3] & 0xff) << 8);
                    
                    // No text is shown when the player faces the opposite way to a directional
                    // zone's entry: facing down on a 5xxx zone, up on 6xxx, left on 12xxx or right
                    // on 8xxx.
                    if (player.facing / 2 == 0 && zoneId / 1000 == 5 || player.facing / 2 == 1 && zoneId / 1000 == 6
                            || player.facing / 2 == 2 && zoneId / 1000 == 12
                            || player.facing / 2 == 3 && zoneId / 1000 == 8)
                    {
                        return null;
                    }
                    
                    // textRules holds pairs of zone group and text
                    for (int j = 0; j < textRules.size(); j += 2)
                    {
                        if (textRules.elementAt(j).equals(new Integer(zoneId / 100)))
                        {
                            return (String)textRules.elementAt(j + 1);
                        }
                    }
                    
                    return null;
                }
            }
            
            return null;
        }
        
        return null;
    }
    
    /**
     * Also false before any map has been loaded.
     */
    private boolean isCellInMap(int column, int row)
    {
        return cellData != null && column >= 0 && column < mapWidth && row >= 0 && row < mapHeight;
    }
    
    /**
     * Reads one value at offset and moves parseOffset past it. A byte below 127 is the value
     * itself, and bytes 0x80 and up come back negative because bytes are signed. The byte 127
     * introduces a little-endian 16-bit value in the next two bytes. Past the end, -1 is returned
     * and parseOffset moves to the end, so loops stop. Example: 7F 34 12 gives 0x1234 = 4660 and
     * advances 3.
     */
    private int readUnsigned(byte[] data, int offset)
    {
        if (offset >= data.length)
        {
            parseOffset = data.length;
            return -1;
        }
        
        // 127 marks a two-byte little-endian value
        if (data[offset] == 127)
        {
            if (offset + 2 >= data.length)
            {
                parseOffset = data.length;
                return -1;
            }
            
            parseOffset = offset + 3;
            return ((data[offset + 2] & 0xff) << 8) + (data[offset + 1] & 0xff);
        }
        
        if (data[offset] < 127)
        {
            parseOffset = offset + 1;
            return data[offset];
        }
        
        return -1;
    }
    
    /**
     * Reads a string whose first byte is 128 plus L, followed by L - 1 bytes of UTF-8; parseOffset
     * moves to offset + L + 1, one byte past the text. Example: 0x85 gives 4 bytes and a next
     * offset of offset + 6. Any failure returns "".
     */
    private String readString(byte[] data, int offset)
    {
        try
        {
            int length = (data[offset] & 0xff) - 128;
            byte[] text = new byte[length - 1];
            System.arraycopy(data, offset + 1, text, 0, length - 1);
            parseOffset = offset + length + 1;
            return new String(text, "UTF-8");
        }
        catch (Exception e)
        {
            return "";
        }
    }
    
    /**
     * Eight fixed colours, chosen by the low 3 bits of the index.
     */
    private static int pickColor(int index)
    {
        int[] colors = new int[] {16777215, 16776960, 65535, 65280, 16711935, 12632256, 16711680, 255};
        return colors[index & 7];
    }
    
    /**
     * Selection sort on prevY, smallest first, done in place; actors with equal values may change
     * order.
     */
    private static void sortActorsByY(Vector list)
    {
        int size = list.size();
        
        for (int i = 0; i < size - 1; i++)
        {
            int minIndex = i;
            SpriteCache min = (SpriteCache)list.elementAt(i);
            
            for (int j = i + 1; j < size; j++)
            {
                SpriteCache other = (SpriteCache)list.elementAt(j);
                
                if (min.prevY > other.prevY)
                {
                    min = other;
                    minIndex = j;
                }
            }
            
            if (i != minIndex)
            {
                SpriteCache current = (SpriteCache)list.elementAt(i);
                list.setElementAt(min, i);
                list.setElementAt(current, minIndex);
            }
        }
    }
    
    /**
     * Copies length + 4 bytes starting at offset into scratchBuffer and also returns it; length is
     * the big-endian int in the 4 bytes before offset.
     */
    public static byte[] extractChunk(byte[] data, int offset)
    {
        int length = (255 & data[offset - 4]) << 24 | (255 & data[offset - 3]) << 16 | (255 & data[offset - 2]) << 8 | 255 & data[offset - 1];
        scratchBuffer = new byte[length + 4];
        System.arraycopy(data, offset, scratchBuffer, 0, scratchBuffer.length);
        return scratchBuffer;
    }
    
    /**
     * Reads a resource whose 4-byte big-endian header gives the total length including the header,
     * then reads the rest into an array. Any failure, such as a missing resource, returns null.
     */
    public static byte[] readResource(String path)
    {
        byte[] data = null;
        
        try
        {
            DataInputStream stream = new DataInputStream((new Object()).getClass().getResourceAsStream(path));
            byte[] header = new byte[4];
            
            for (int i = 0; i < 4; i++)
            {
                header[i] = stream.readByte();
            }
            
            int length = (header[0] & 255) << 24 | (header[1] & 255) << 16 | (header[2] & 255) << 8 | header[3] & 255;
            data = new byte[length - 4];
            stream.read(data);
            stream.close();
        }
        catch (Exception e)
        {
        }
        
        return data;
    }
    
    /**
     * Builds the standard reflected CRC-32 table, one entry per byte value.
     */
    private static void initCrcTable()
    {
        crcTable = new int[256];
        
        for (int i = 0; i < 256; i++)
        {
            int value = i;
            
            for (int bit = 0; bit < 8; bit++)
            {
                if ((value & 1) == 1)
                {
                    value = -306674912 ^ value >>> 1;
                }
                else
                {
                    value >>>= 1;
                }
            }
            
            crcTable[i] = value;
        }
    }
    
    /**
     * Table-driven CRC-32 over length bytes from offset, starting from -1; the final inversion is
     * left to computeChecksum.
     */
    private static int crc32(byte[] data, int offset, int length)
    {
        int crc = -1;
        
        if (crcTable == null)
        {
            initCrcTable();
        }
        
        for (int i = offset; i < length + offset; i++)
        {
            crc = crcTable[(crc ^ data[i]) & 255] ^ crc >>> 8;
        }
        
        return crc;
    }
    
    /**
     * Inverts crc32's result, giving the usual CRC-32 value that appendChecksum writes.
     */
    private static int computeChecksum(byte[] data, int offset, int length)
    {
        return ~crc32(data, offset, length);
    }
}
