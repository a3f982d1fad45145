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
    static int bytesToRead = 1;

    // Path prefixes for image loading
    private static final String[] resourcePrefixes = {"/logo", "/tileset", "/sprite", "/splash"};

    // Resource class reference (for getResourceAsStream)
    private static Class resourceClass;

    byte[] scriptData;

    // Frame data layout offsets (frames.bin structure)
    private static int indexOffset;
    private static int delayOffset;
    private static int sizeOffset;
    private static int spriteCount;
    private static int imageCount;
    private static int animationCount;
    private static int imageOffset;
    private static int spriteOffset;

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
        // The reader is dropped before the collection request so its buffers can be reclaimed
        // between file loads.
        System.gc();
    }

    /**
     * Loads the core game data files:
     * - block.bin
     * - Frame definitions (frames.bin)
     * - Script bytecode (script.bin)
     */
    public final void loadGameData() {
        // One try covers all three files, so a failure in an earlier file skips the later ones.
        // Errors are swallowed and leave the fields unset.
        try {
            openReader("/block.bin");
            TextLayout.blocks = readIntTable(false, true);
            closeReader();

            openReader("/frames.bin");
            int frameDataLength = readShort();
            frameData = new byte[frameDataLength];
            for (int i = 0; i < frameDataLength; i++) {
                frameData[i] = readByte();
            }
            // The header is three 2-byte counts, and the image count comes first even though the
            // sprite count is read first here.
            spriteCount = GameLoop.unsignedShort(frameData[2], frameData[3]);
            imageCount = GameLoop.unsignedShort(frameData[0], frameData[1]);
            animationCount = GameLoop.unsignedShort(frameData[4], frameData[5]);
            // Table layout after the 6-byte header: 4 bytes per image, 5 per sprite, then 1 delay
            // byte, 4 size bytes and 2 index bytes per animation. For example, 3 images, 10
            // sprites and 2 animations give sprite 18, delay 68, size 70 and index 78.
            imageOffset = 6;
            spriteOffset = imageOffset + 4 * imageCount;
            delayOffset = spriteOffset + 5 * spriteCount;
            sizeOffset = delayOffset + animationCount;
            // Each index entry holds an absolute offset into frameData, not an offset relative to
            // this table.
            indexOffset = sizeOffset + (animationCount << 2);
            closeReader();

            openReader("/script.bin");
            int scriptLength = readShort();
            scriptData = new byte[scriptLength];
            for (int i = 0; i < scriptLength; i++) {
                scriptData[i] = readByte();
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
                    uiStrings[i][j] = readByte();
                }
            }
            closeReader();

            // The dialog sequence table comes before the dialog texts in the same file.
            openReader("/" + languageIndex + "-dialogs.bin");
            DialogPlayer.sequences = readIntTable(true, true);
            int dialogCount = readShort();
            dialogTexts = new byte[dialogCount][];
            for (int i = 0; i < dialogCount; i++) {
                int dialogLength = readShort();
                dialogTexts[i] = new byte[dialogLength];
                for (int j = 0; j < dialogLength; j++) {
                    dialogTexts[i][j] = readByte();
                }
            }
            closeReader();
        } catch (Exception e) {
        }

        // The menu is read in its own try, so it still loads when the language files fail.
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
                // The first byte goes in the low bits, so the bytes 0x10, 0x20, 0x30 give
                // 0x302010.
                MenuScreen.bgColor[k] = GameLoop.unsignedByte(readByte())
                        + (GameLoop.unsignedByte(readByte()) << 8)
                        + (GameLoop.unsignedByte(readByte()) << 16);
            }
            MenuScreen.spritePositions = readIntTable(false, true);
        } catch (Exception e) {
        }
        closeReader();
    }

    /**
     * Reads a 2D array of integers from the resource stream.
     */
    private int[][] readIntTable(boolean unsigned, boolean wide) {
        int[][] table = null;
        try {
            // Rows whose column count is 0 are left null. If the stream fails, the partly filled
            // table is returned, or null if it fails before the row array is allocated.
            int rowCount = readShort();
            table = new int[rowCount][];
            for (int i = 0; i < rowCount; i++) {
                int colCount = readShort();
                if (colCount > 0) {
                    table[i] = new int[colCount];
                }
                for (int j = 0; j < colCount; j++) {
                    // wide with unsigned reads an unsigned short, and wide alone reads a signed
                    // short. Narrow with unsigned reads 0-255, and narrow alone reads a signed
                    // byte.
                    if (wide) {
                        if (unsigned) {
                            table[i][j] = readShort();
                        } else {
                            table[i][j] = GameLoop.signedShort(readByte(), readByte());
                        }
                    } else if (unsigned) {
                        table[i][j] = GameLoop.unsignedByte(readByte());
                    } else {
                        table[i][j] = readByte();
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
    private byte readByte() throws IOException {
        // This counter is static, so it accumulates across every file read through this loader.
        bytesRead++;
        return reader.readByte();
    }

    /**
     * Reads an unsigned 16-bit short from the resource stream.
     */
    private int readShort() throws IOException {
        // Two bytes are taken in the order GameLoop.unsignedShort expects, so lengths and counts
        // range from 0 to 65535.
        return GameLoop.unsignedShort(readByte(), readByte());
    }

    /**
     * Gets a localized UI string by index.
     *
     * @param index String index
     * @return Localized string bytes
     */
    public final byte[] getUiString(int index) {
        // An out-of-range index falls back to entry 0. loadLocalized must have run first, and the
        // table must not be empty.
        if (index >= 0 && index < uiStrings.length) {
            return uiStrings[index];
        }
        return uiStrings[0];
    }

    /**
     * Gets dialog text by index.
     */
    public final byte[] getDialog(int index) {
        // An out-of-range index falls back to dialog 0 and needs at least one loaded dialog.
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
        // For example, category 2 with index 7 opens "/sprite7.cut". A category outside 0-3
        // throws, and a ResourceLoader must already have been constructed to set resourceClass.
        String imagePath = resourcePrefixes[category] + index;
        return readImage(resourceClass.getResourceAsStream(imagePath + ".cut"));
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
            // The stored data must begin with the 13-byte IHDR body and its CRC, because the
            // header ends at the IHDR chunk type. The trailer supplies the complete IEND chunk.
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
            // The 2-byte length prefix limits the stored PNG body to 65535 bytes.
            int dataLength = GameLoop.unsignedShort(dataStream.readByte(), dataStream.readByte());
            byte[] pngData = new byte[dataLength + pngHeader.length + pngTrailer.length];
            System.arraycopy(pngHeader, 0, pngData, 0, pngHeader.length);
            int i;
            for (i = 0; i < dataLength; i++) {
                pngData[pngHeader.length + i] = dataStream.readByte();
            }
            // After the loop, i equals dataLength, so the trailer lands directly after the body.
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
     * Gets a field of a sprite: its image, then its x, y, width and height in that image.
     */
    public static int getSpriteValue(int sprite, int field) {
        // Each sprite has 5 bytes, and field ranges from 0 to 4.
        return GameLoop.unsignedByte(frameData[spriteOffset + sprite * 5 + field]);
    }

    /**
     * Gets a field of an image: its transform (0 for a loaded image), then the image it transforms.
     */
    public static int getImageValue(int image, int field) {
        // Each image record has 4 bytes.
        return GameLoop.unsignedByte(frameData[imageOffset + (image << 2) + field]);
    }

    /**
     * Gets the image count from frame data.
     */
    public static int getImageCount() {
        return imageCount;
    }

    /**
     * Gets the animation count from frame data.
     */
    public static int getAnimationCount() {
        return animationCount;
    }

    /**
     * Gets the frame delay of an animation.
     * Multiplied by 10.
     */
    public static int getDelay(int animation) {
        // A stored delay of 5 gives 50.
        return GameLoop.unsignedByte(frameData[delayOffset + animation]) * 10;
    }

    /**
     * Gets the width (axis 0) or height (axis 1) of an animation.
     */
    public static int getAnimationSize(int animation, int axis) {
        // Each animation has 4 bytes. axis << 1 selects the width or height half.
        return GameLoop.unsignedShort(
            frameData[sizeOffset + (animation << 2) + (axis << 1)],
            frameData[sizeOffset + (animation << 2) + (axis << 1) + 1]);
    }

    /**
     * Gets the number of parts in a frame of an animation.
     */
    public static int getPartCount(int animation, int frame) {
        // An animation record holds its frame count in bytes 0-1 and its wide flag in byte 2, and
        // its 2-byte frame offsets start at byte 4. A frame record starts with its part count.
        int animationOffset = GameLoop.unsignedShort(
            frameData[indexOffset + (animation << 1)],
            frameData[indexOffset + (animation << 1) + 1]);

        int frameOffset = GameLoop.unsignedShort(
            frameData[animationOffset + 4 + (frame << 1)],
            frameData[animationOffset + 4 + (frame << 1) + 1]);

        return GameLoop.unsignedByte(frameData[frameOffset]);
    }

    /**
     * Gets the sprite of a part of a frame.
     */
    public static int getPartSprite(int animation, int frame, int part) {
        int animationOffset = GameLoop.unsignedShort(
            frameData[indexOffset + (animation << 1)],
            frameData[indexOffset + (animation << 1) + 1]);

        byte wide = frameData[animationOffset + 2];

        int frameOffset = GameLoop.unsignedShort(
            frameData[animationOffset + 4 + (frame << 1)],
            frameData[animationOffset + 4 + (frame << 1) + 1]);

        // Narrow parts take 4 bytes (sprite short, x byte, y byte) and wide parts take 6 bytes
        // (sprite, x and y as shorts). Part 2 of a wide frame therefore starts at frameOffset +
        // 13.
        if (wide == 0) {
            return GameLoop.unsignedShort(
                frameData[frameOffset + 1 + (part << 2)],
                frameData[frameOffset + 1 + (part << 2) + 1]);
        } else {
            return GameLoop.unsignedShort(
                frameData[frameOffset + 1 + part * 6],
                frameData[frameOffset + 1 + part * 6 + 1]);
        }
    }

    /**
     * Gets the x offset of a part (a signed byte, or a signed short when the animation is wide).
     */
    public static int getPartX(int animation, int frame, int part) {
        int animationOffset = GameLoop.unsignedShort(
            frameData[indexOffset + (animation << 1)],
            frameData[indexOffset + (animation << 1) + 1]);

        byte wide = frameData[animationOffset + 2];

        int frameOffset = GameLoop.unsignedShort(
            frameData[animationOffset + 4 + (frame << 1)],
            frameData[animationOffset + 4 + (frame << 1) + 1]);

        if (wide == 0) {
            // This is returned as a raw signed byte, so narrow offsets range from -128 to 127.
            return frameData[frameOffset + 1 + (part << 2) + 2];
        } else {
            return GameLoop.signedShort(
                frameData[frameOffset + 1 + part * 6 + 2],
                frameData[frameOffset + 1 + part * 6 + 1 + 2]);
        }
    }

    /**
     * Gets the y offset of a part (a signed byte, or a signed short when the animation is wide).
     */
    public static int getPartY(int animation, int frame, int part) {
        int animationOffset = GameLoop.unsignedShort(
            frameData[indexOffset + (animation << 1)],
            frameData[indexOffset + (animation << 1) + 1]);

        byte wide = frameData[animationOffset + 2];

        int frameOffset = GameLoop.unsignedShort(
            frameData[animationOffset + 4 + (frame << 1)],
            frameData[animationOffset + 4 + (frame << 1) + 1]);

        if (wide == 0) {
            return frameData[frameOffset + 1 + (part << 2) + 3];
        } else {
            return GameLoop.signedShort(
                frameData[frameOffset + 1 + part * 6 + 4],
                frameData[frameOffset + 1 + part * 6 + 1 + 4]);
        }
    }

    /**
     * Gets the number of frames of an animation.
     */
    public static int getFrameCount(int animation) {
        int animationOffset = GameLoop.unsignedShort(
            frameData[indexOffset + (animation << 1)],
            frameData[indexOffset + (animation << 1) + 1]);
        return GameLoop.unsignedShort(frameData[animationOffset], frameData[animationOffset + 1]);
    }
}
