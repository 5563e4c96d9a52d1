/**
 * Colour rows for recolouring a sprite by the letter that ends its name (AnimatedSprite). Row 0
 * holds the key colours looked for in the image palette, row n the colours that replace them for
 * letter n ('A' or 'a' is 1). Upper-case letters use the first three rows of
 * PixelCipher.palettes, lower-case letters the last three, whose key row differs slightly.
 */
public final class ImagePalette {
    /**
     * These rows are the same arrays as PixelCipher.palettes, not copies, so a change to either
     * shows in both.
     */
    public static int[][] upperPalette = {PixelCipher.palettes[0], PixelCipher.palettes[1], PixelCipher.palettes[2]};
    public static int[][] lowerPalette = {PixelCipher.palettes[3], PixelCipher.palettes[4], PixelCipher.palettes[5]};
}
