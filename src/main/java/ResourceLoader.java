import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Resource loader and parser for the game engine.
 *
 * Loads the game data files (dialogs, scripts, menus, frames, images, etc.)
 * and provides access to the parsed data structures.
 *
 * All file formats are custom binary formats.
 *
 * Supported resource types:
 * - Dialog/string tables (with language support)
 * - Menu data
 * - Script bytecode
 * - Frame data
 * - Images (logos, tilesets, sprites, splash screens)
 *
 * @see GameLoop
 */
public final class ResourceLoader {

    private byte[][] dialogTexts;
    private byte[][] uiStrings;
    private DataInputStream reader;

    // PNG header for reconstructing PNG images from stripped format
    private static byte[] pngHeader = new byte[]{
        -119, 80, 78, 71, 13, 10, 26, 10, // PNG signature
        0, 0, 0, 13,   // IHDR length
        73, 72, 68, 82 // "IHDR" chunk type
    };

    // PNG trailer for reconstructing PNG images
    private static byte[] pngTrailer = new byte[]{
        0, 0, 0, 0,  // IEND length
        73, 69, 78, 68, // "IEND" chunk type
        -82, 66, 96, -126 // CRC
    };

    static int bytesRead;
    static int formatVersion = 1;

    // Path prefixes for image loading
    private static final String[] resourcePrefixes = {"/logo", "/tileset", "/sprite", "/splash"};

    // Resource class reference (for getResourceAsStream)
    private static Class resourceClass;

    byte[] scriptData;

    // Frame data layout offsets (frames.bin structure)
    private static int indexOffset;
    private static int delayOffset;
    private static int pairOffset;
    private static int spriteCount;
    private static int layerCount;
    private static int flagCount;
    private static int entryOffset;
    private static int cellOffset;

    private static byte[] frameData;

    public ResourceLoader(GameLoop loop) {
        resourceClass = getClass();
    }

    /**
     * Opens a resource file for reading.
     */
    private void openReader(String resourcePath) {
        InputStream inputStream = getClass().getResourceAsStream(resourcePath);
        reader = new DataInputStream(inputStream);
    }

    /**
     * Closes and drops the resource reader and requests garbage collection.
     */
    private void closeReader() {
        try {
            reader.close();
        } catch (Exception e) {
        }
        reader = null;
        System.gc();
    }

    /**
     * Loads the core game data files:
     * - block.bin
     * - Frame definitions (frames.bin)
     * - Script bytecode (script.bin)
     */
    public final void loadGameData() {
        try {
            openReader("/block.bin");
            TextLayout.glyphMetrics = readIntTable(false, true);
            closeReader();

            openReader("/frames.bin");
            int frameDataLength = readShort();
            frameData = new byte[frameDataLength];
            for (int i = 0; i < frameDataLength; i++) {
                frameData[i] = readByte2();
            }
            spriteCount = GameLoop.unsignedShort(frameData[2], frameData[3]);
            layerCount = GameLoop.unsignedShort(frameData[0], frameData[1]);
            flagCount = GameLoop.unsignedShort(frameData[4], frameData[5]);
            entryOffset = 6;
            cellOffset = entryOffset + 4 * layerCount;
            delayOffset = cellOffset + 5 * spriteCount;
            pairOffset = delayOffset + flagCount;
            indexOffset = pairOffset + (flagCount << 2);
            closeReader();

            openReader("/script.bin");
            int scriptLength = readShort();
            scriptData = new byte[scriptLength];
            for (int i = 0; i < scriptLength; i++) {
                scriptData[i] = readByte2();
            }
            closeReader();
            System.gc();
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Loads localized resources for the specified language:
     * - UI strings (lang_ui_X.mo)
     * - Dialog text and actions (X-dialogs.bin)
     * - Menu data (menu.bin)
     *
     * @param languageIndex Language index
     */
    public final void loadLocalized(int languageIndex) {
        try {
            openReader("/lang_ui_" + languageIndex + ".mo");
            int uiStringCount = readShort();
            uiStrings = new byte[uiStringCount][];
            for (int i = 0; i < uiStringCount; i++) {
                int stringLength = readShort();
                uiStrings[i] = new byte[stringLength];
                for (int j = 0; j < stringLength; j++) {
                    uiStrings[i][j] = readByte2();
                }
            }
            closeReader();

            openReader("/" + languageIndex + "-dialogs.bin");
            DialogPlayer.actionTable = readIntTable(true, true);
            int dialogCount = readShort();
            dialogTexts = new byte[dialogCount][];
            for (int i = 0; i < dialogCount; i++) {
                int dialogLength = readShort();
                dialogTexts[i] = new byte[dialogLength];
                for (int j = 0; j < dialogLength; j++) {
                    dialogTexts[i][j] = readByte2();
                }
            }
            closeReader();
        } catch (Exception e) {
        }

        try {
            openReader("/menu.bin");
            MenuScreen.extraLabels = readIntTable(true, true);
            MenuScreen.modes = readIntTable(false, false);
            MenuScreen.items = readIntTable(false, false);
            MenuScreen.actions = readIntTable(false, false);
            MenuScreen.layout = readIntTable(true, true);
            int bgColorCount = readShort();
            MenuScreen.bgColor = new int[bgColorCount];
            for (int k = 0; k < bgColorCount; k++) {
                MenuScreen.bgColor[k] = GameLoop.unsignedByte(readByte2())
                        + (GameLoop.unsignedByte(readByte2()) << 8)
                        + (GameLoop.unsignedByte(readByte2()) << 16);
            }
            MenuScreen.spritePositions = readIntTable(false, true);
        } catch (Exception e) {
        }
        closeReader();
    }

    /**
     * Reads a 2D array of integers from the resource stream.
     */
    private int[][] readIntTable(boolean flag1, boolean flag2) {
        int[][] table = null;
        try {
            int rowCount = readShort();
            table = new int[rowCount][];
            for (int i = 0; i < rowCount; i++) {
                int colCount = readShort();
                if (colCount > 0) {
                    table[i] = new int[colCount];
                }
                for (int j = 0; j < colCount; j++) {
                    if (flag2) {
                        if (flag1) {
                            table[i][j] = readShort();
                        } else {
                            table[i][j] = GameLoop.signedShort(readByte2(), readByte2());
                        }
                    } else if (flag1) {
                        table[i][j] = GameLoop.unsignedByte(readByte2());
                    } else {
                        table[i][j] = readByte2();
                    }
                }
            }
        } catch (Exception e) {
        }
        return table;
    }

    /**
     * Reads a single byte from the resource stream.
     */
    private byte readByte2() throws IOException {
        bytesRead++;
        return reader.readByte();
    }

    /**
     * Reads an unsigned 16-bit short from the resource stream.
     */
    private int readShort() throws IOException {
        return GameLoop.unsignedShort(readByte2(), readByte2());
    }

    /**
     * Gets a localized UI string by index.
     *
     * @param index String index
     * @return Localized string bytes
     */
    public final byte[] getUiString(int index) {
        if (index >= 0 && index < uiStrings.length) {
            return uiStrings[index];
        }
        return uiStrings[0];
    }

    /**
     * Gets dialog text by index.
     */
    public final byte[] getDialog(int index) {
        if (index >= 0 && index < dialogTexts.length) {
            return dialogTexts[index];
        }
        return dialogTexts[0];
    }

    /**
     * Loads an image from the resource system.
     *
     * @param category Category index (0=logos, 1=tilesets, 2=sprites, 3=splash)
     * @param index Image index within the category
     * @return Loaded Image object
     */
    public static Image loadImage(int category, int index) {
        String imagePath = resourcePrefixes[category] + index;
        Image result = readImage(resourceClass.getResourceAsStream(imagePath + ".cut"));
        return result;
    }

    /**
     * Creates an image from PNG bytes stripped of the header and trailer.
     *
     * @param pngData PNG data without signature/IHDR header and IEND trailer
     * @return Created Image, or null on failure
     */
    public static Image createImage(byte[] pngData) {
        return createPngImage(pngData, 0, pngData.length);
    }

    /**
     * Creates an image from stripped PNG data of the given length.
     */
    private static Image createPngImage(byte[] pngData, int offset, int length) {
        Image image = null;
        try {
            byte[] fullPng = new byte[length + pngHeader.length + pngTrailer.length];
            System.arraycopy(pngHeader, 0, fullPng, 0, pngHeader.length);
            System.arraycopy(pngData, 0, fullPng, pngHeader.length, length);
            System.arraycopy(pngTrailer, 0, fullPng, pngHeader.length + length, pngTrailer.length);
            image = Image.createImage(fullPng, 0, fullPng.length);
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Reads an image from a custom-format InputStream.
     * Custom format stores PNG without header/trailer, prefixed by its length.
     */
    private static Image readImage(InputStream inputStream) {
        Image image = null;
        try {
            DataInputStream dataStream = new DataInputStream(inputStream);
            int dataLength = GameLoop.unsignedShort(dataStream.readByte(), dataStream.readByte());
            byte[] pngData = new byte[dataLength + pngHeader.length + pngTrailer.length];
            System.arraycopy(pngHeader, 0, pngData, 0, pngHeader.length);
            int i;
            for (i = 0; i < dataLength; i++) {
                pngData[pngHeader.length + i] = dataStream.readByte();
            }
            System.arraycopy(pngTrailer, 0, pngData, pngHeader.length + i, pngTrailer.length);
            image = Image.createImage(pngData, 0, pngData.length);
            dataStream.close();
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Gets the total sprite count from frame data.
     */
    public static int getSpriteCount() {
        return spriteCount;
    }

    /**
     * Gets a cell value from the sprite grid.
     */
    public static int getCellValue(int cellIndex, int row) {
        return GameLoop.unsignedByte(frameData[cellOffset + cellIndex * 5 + row]);
    }

    /**
     * Gets an entry value from the layer table.
     */
    public static int getEntryValue(int entryIndex, int row) {
        return GameLoop.unsignedByte(frameData[entryOffset + (entryIndex << 2) + row]);
    }

    /**
     * Gets the layer count from frame data.
     */
    public static int getLayerCount() {
        return layerCount;
    }

    /**
     * Gets the flag count from frame data.
     */
    public static int getFlagCount() {
        return flagCount;
    }

    /**
     * Gets frame delay/duration.
     * Multiplied by 10.
     */
    public static int getDelay(int frameIndex) {
        return GameLoop.unsignedByte(frameData[delayOffset + frameIndex]) * 10;
    }

    /**
     * Gets a pair value from frame data.
     */
    public static int getPairValue(int pairIndex, int row) {
        return GameLoop.unsignedShort(
            frameData[pairOffset + (pairIndex << 2) + (row << 1)],
            frameData[pairOffset + (pairIndex << 2) + (row << 1) + 1]);
    }

    /**
     * Gets a frame value by chunk and frame index.
     */
    public static int getFrameValue(int frameIndex, int chunkIndex) {
        int chunkOffset = GameLoop.unsignedShort(
            frameData[indexOffset + (frameIndex << 1)],
            frameData[indexOffset + (frameIndex << 1) + 1]);

        int dataOffset = GameLoop.unsignedShort(
            frameData[chunkOffset + 4 + (chunkIndex << 1)],
            frameData[chunkOffset + 4 + (chunkIndex << 1) + 1]);

        return GameLoop.unsignedByte(frameData[dataOffset]);
    }

    /**
     * Gets a 16-bit word from frame animation data.
     */
    public static int getFrameWord(int frameIndex, int chunkIndex, int wordIndex) {
        int chunkOffset = GameLoop.unsignedShort(
            frameData[indexOffset + (frameIndex << 1)],
            frameData[indexOffset + (frameIndex << 1) + 1]);

        byte compressionFlag = frameData[chunkOffset + 2];

        int dataOffset = GameLoop.unsignedShort(
            frameData[chunkOffset + 4 + (chunkIndex << 1)],
            frameData[chunkOffset + 4 + (chunkIndex << 1) + 1]);

        if (compressionFlag == 0) {
            return GameLoop.unsignedShort(
                frameData[dataOffset + 1 + (wordIndex << 2)],
                frameData[dataOffset + 1 + (wordIndex << 2) + 1]);
        } else {
            return GameLoop.unsignedShort(
                frameData[dataOffset + 1 + wordIndex * 6],
                frameData[dataOffset + 1 + wordIndex * 6 + 1]);
        }
    }

    /**
     * Gets value A from frame animation data (a signed byte, or a signed short when the flag is set).
     */
    public static int getFrameByteA(int frameIndex, int chunkIndex, int wordIndex) {
        int chunkOffset = GameLoop.unsignedShort(
            frameData[indexOffset + (frameIndex << 1)],
            frameData[indexOffset + (frameIndex << 1) + 1]);

        byte compressionFlag = frameData[chunkOffset + 2];

        int dataOffset = GameLoop.unsignedShort(
            frameData[chunkOffset + 4 + (chunkIndex << 1)],
            frameData[chunkOffset + 4 + (chunkIndex << 1) + 1]);

        if (compressionFlag == 0) {
            return frameData[dataOffset + 1 + (wordIndex << 2) + 2];
        } else {
            return GameLoop.signedShort(
                frameData[dataOffset + 1 + wordIndex * 6 + 2],
                frameData[dataOffset + 1 + wordIndex * 6 + 1 + 2]);
        }
    }

    /**
     * Gets value B from frame animation data (a signed byte, or a signed short when the flag is set).
     */
    public static int getFrameByteB(int frameIndex, int chunkIndex, int wordIndex) {
        int chunkOffset = GameLoop.unsignedShort(
            frameData[indexOffset + (frameIndex << 1)],
            frameData[indexOffset + (frameIndex << 1) + 1]);

        byte compressionFlag = frameData[chunkOffset + 2];

        int dataOffset = GameLoop.unsignedShort(
            frameData[chunkOffset + 4 + (chunkIndex << 1)],
            frameData[chunkOffset + 4 + (chunkIndex << 1) + 1]);

        if (compressionFlag == 0) {
            return frameData[dataOffset + 1 + (wordIndex << 2) + 3];
        } else {
            return GameLoop.signedShort(
                frameData[dataOffset + 1 + wordIndex * 6 + 4],
                frameData[dataOffset + 1 + wordIndex * 6 + 1 + 4]);
        }
    }

    /**
     * Gets the base offset for a chunk index.
     */
    public static int getFrameOffset(int chunkIndex) {
        int chunkOffset = GameLoop.unsignedShort(
            frameData[indexOffset + (chunkIndex << 1)],
            frameData[indexOffset + (chunkIndex << 1) + 1]);
        return GameLoop.unsignedShort(frameData[chunkOffset], frameData[chunkOffset + 1]);
    }
}
