public class GameData {
    // Folder of the images under /res/ (empty: the images lie in /res/ itself)
    public static String imageFolder = "";
    
    // Folder of the font faces under /fonts/
    public static String fontFolder = "";
    
    // Sparkle (x, y) points on the win screen logo
    static final int[] sparklePoints = {43, 20, 30, 223, 132, 8, 205, 235, 240, 152, 10, 106, 126, 132, 183, 34, 184, 223};
    
    // Per-type sprite x/y offsets
    static final int[] offsetTable = {8, -16, 32, 8, 8, 32, -16, 8};
    
    // Indicator rectangles {x, y, width, height, ...}
    static final int[][] indicatorRects = {{43, 23, 9, 7, 0}, {76, 23, 9, 7, 0}, {35, 37, 13, 7, 0}, {80, 37, 13, 7, 0}, {6, 50, 12, 12, 0}, {110, 50, 12, 12, 0}, {32, 54, 16, 10, 0}, {80, 54, 16, 10, 0}, {35, 74, 13, 15, 0}, {80, 74, 13, 15, 0}};
    
    // Pixel offsets of the preview pieces, by slide step and cell
    static final int[][] previewOffsets = {{3, 5}, {2, 2}, {1, -2}};

    public static void init() {
    }
}
