/**
 * Lays out one page of dialog text at a time: layoutText flows word and separator runs into glyph
 * positions and places embedded sprite or label boxes, wrapping lines within the area and stopping
 * when no further line fits, then records in resumeIndex where the next page begins. pushState and
 * popState move between pages by keeping earlier page starts on a small stack, and render draws
 * the boxes and then the glyphs. setFont, setOrigin, setArea and setText must precede reset, which
 * lays out the first page.
 */
public final class TextLayout {

    public TextLayout() {
        // Ten reusable players back the sprite boxes, so a page can show at most ten.
        for (int i = 0; i < this.sprites.length; ++i) {
            this.sprites[i] = new AnimationPlayer(null);
            this.sprites[i].mirrored = true;
        }
    }

    public final void setFont(BitmapFont font) {
        this.font = font;
        this.labelBytes = font.encode(GameMIDlet.version);
    }

    public final void setArea(int w, int h) {
        this.areaWidth = w;
        this.areaHeight = h;
    }

    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    public final void update(int dt) {
        for (int i = 0; i < this.spriteCount; ++i) {
            this.sprites[i].update(dt);
        }
    }

    public final void render(GameRenderer g) {
        AnimationPlayer a;
        for (int i = 0; i < this.boxCount; ++i) {
            switch (this.boxes[i][4]) {
                case 1: {
                    (a = this.sprites[this.boxes[i][5]]).paint(g, this.boxes[i][0] + this.originX + a.getWidth() / 2, this.boxes[i][1] + this.originY + a.getHeight() / 2);
                    break;
                }
                case 2: {
                    // Kind 2 boxes draw the version label encoded in setFont.
                    g.drawString(this.font.fontId, this.labelBytes, this.boxes[i][0] + this.originX, this.boxes[i][1] + this.originY);
                    break;
                }
            }
        }
        for (int i = 0; i < this.glyphCount; ++i) {
            // Glyph positions already include the origin, unlike box positions.
            g.drawChar(this.font.fontId, this.glyphs[i], this.glyphPos[i][0], this.glyphPos[i][1]);
        }
    }

    /**
     * Text bytes 1 and 5 are separators, 5 also forcing a line break, and byte 2 starts a
     * three-byte box entry (marker, type, blocks index); every other byte is a glyph. pos counts
     * from scrollPos, and glyphs (350), boxes (15) and sprites (10) are the per-page capacities.
     */
    private void layoutText() {
        this.glyphCount = 0;
        this.boxCount = 0;
        this.spriteCount = 0;
        int pos = 0;
        int curX = 0;
        int curY = 0;
        int maxH = this.font.lineHeight;
        do {
            if (this.text[pos + this.scrollPos] != 2) {
                // measure the run of separators (1, 5) or of word characters starting here
                int start = pos + this.scrollPos;
                boolean separators = this.text[start] == 1 || this.text[start] == 5;
                int end = start;
                int runLength;
                while (true) {
                    if (end >= this.text.length) {
                        runLength = this.text.length - start;
                        break;
                    }
                    boolean isSeparator = this.text[end] == 1 || this.text[end] == 5;
                    if (isSeparator == separators) {
                        ++end;
                        continue;
                    }
                    runLength = end - start;
                    break;
                }
                int runWidth = this.font.measureBytes(this.text, pos + this.scrollPos, runLength);
                // A zero-width run ends the page at once, with resumeIndex at its start.
                if (runWidth != 0) {
                    curX = this.findFreeX(curX, curY, runWidth, maxH);
                    if (this.text[pos + this.scrollPos] == 5) {
                        // line break
                        curX = 0;
                        curY += maxH + this.baseSpacing;
                        maxH = this.font.lineHeight;
                        // Only the break byte itself is consumed, so several 5s in a row leave
                        // several empty lines.
                        ++pos;
                    } else if (curX + runWidth < this.areaWidth) {
                        for (int n = 0; n < runLength && pos + this.scrollPos < this.text.length; ++pos, ++n) {
                            byte ch = this.text[pos + this.scrollPos];
                            this.glyphs[this.glyphCount] = ch;
                            this.glyphPos[this.glyphCount][0] = curX + this.originX;
                            this.glyphPos[this.glyphCount][1] = curY + this.originY;
                            ++this.glyphCount;
                            curX = curX + this.font.widthOf(this.font.charIndex[GameLoop.unsignedByte(ch)]) + this.font.spacing + this.font.offsetXOf(ch);
                        }
                    } else {
                        // the run does not fit: wrap, skipping a leading separator run
                        if (this.text[pos + this.scrollPos] == 1) {
                            // A separator run that wraps is dropped; a word run is not consumed
                            // and is tried again at the start of the next line.
                            pos += runLength;
                        }
                        curX = 0;
                        curY += maxH + this.baseSpacing;
                        maxH = this.font.lineHeight;
                    }
                    // In this do-while, continue jumps to the loop test, so the page ends once
                    // another line of lineHeight would not fit.
                    if (pos + this.scrollPos < this.text.length) continue;
                }
                this.resumeIndex = this.scrollPos + pos;
                return;
            }
            // embedded box: marker 2, box type, metrics index
            boolean ghost = false;
            byte type = this.text[++pos + this.scrollPos];
            int id = GameLoop.unsignedByte(this.text[++pos + this.scrollPos]);
            ++pos;
            // Type 3 boxes keep the fixed position from blocks and are not flowed; type 4 boxes
            // also raise the line height to their own height.
            if (type == 3) {
                ghost = true;
            }
            int kind = blocks[id][0];
            int animId = blocks[id][1];
            int boxX = blocks[id][2];
            int boxY = blocks[id][3];
            int boxW = blocks[id][4];
            int boxH = blocks[id][5];
            int orientation = blocks[id][6];
            if (type == 3) {
                ghost = true;
            }
            boolean overflow = false;
            if (!ghost) {
                // Moves the box right past overlaps and down a line at a time until it fits; if no
                // line is left, pos steps back over the three box bytes so the box opens the next
                // page.
                while ((curX = this.findFreeX(curX, curY, boxW, boxH)) + boxW > this.areaWidth || curY + boxH > this.areaHeight) {
                    curX = 0;
                    if ((curY += maxH + this.baseSpacing) + boxH <= this.areaHeight) continue;
                    overflow = true;
                    pos -= 3;
                    break;
                }
            }
            if (overflow) break;
            if (!ghost) {
                boxX = curX;
                boxY = curY;
                curX += boxW;
            }
            this.boxes[this.boxCount][0] = boxX;
            this.boxes[this.boxCount][1] = boxY;
            this.boxes[this.boxCount][2] = boxW;
            this.boxes[this.boxCount][3] = boxH;
            this.boxes[this.boxCount][4] = kind;
            this.boxes[this.boxCount][5] = animId;
            if (kind == 1) {
                this.sprites[this.spriteCount].play(animId, true);
                this.sprites[this.spriteCount].setOrientation(orientation);
                if (ghost) {
                    // render adds the origin back, so a fixed sprite box ends up exactly at the
                    // blocks coordinates.
                    int[] box = this.boxes[this.boxCount];
                    box[0] = box[0] - this.originX;
                    box[1] = box[1] - this.originY;
                }
                // Sprite boxes take the sprite's actual size, and slot 5 changes from animation id
                // to sprite index.
                this.boxes[this.boxCount][2] = this.sprites[this.spriteCount].getWidth();
                this.boxes[this.boxCount][3] = this.sprites[this.spriteCount].getHeight();
                this.boxes[this.boxCount][5] = this.spriteCount;
                ++this.spriteCount;
            }
            ++this.boxCount;
            if (type == 4) {
                maxH = Math.max(boxH, maxH);
            }
        } while (curY + this.font.lineHeight < this.areaHeight);
        this.resumeIndex = this.scrollPos + pos;
    }

    /**
     * Single pass in insertion order: whenever the rectangle at x overlaps box i, x jumps to that
     * box's right edge; e.g. x=10, w=20 against a box at x 15 with width 30 on the same row gives
     * 45.
     */
    private int findFreeX(int x, int y, int w, int h) {
        for (int i = 0; i < this.boxCount; ++i) {
            boolean free = x >= this.boxes[i][0] + this.boxes[i][2] || this.boxes[i][0] >= x + w || y >= this.boxes[i][1] + this.boxes[i][3] || this.boxes[i][1] >= y + h;
            if (free) continue;
            x = this.boxes[i][0] + this.boxes[i][2];
        }
        return x;
    }

    public final void reset() {
        this.scrollPos = 0;
        this.pageIndex = 0;
        this.boxCount = 0;
        this.spriteCount = 0;
        this.baseSpacing = 3;
        // Block 0 is sized to the version label in the current font.
        TextLayout.blocks[0][4] = (byte)this.font.measure(this.labelBytes);
        TextLayout.blocks[0][5] = (byte)this.font.lineHeight;
        this.layoutText();
    }

    public final void setText(byte[] source) {
        this.text = source;
    }

    public final void popState() {
        if (this.canPop()) {
            // pageStarts[pageIndex] holds the start of the page before the current one, so popping
            // restores it; e.g. after one push from the first page, pageStarts[1] is 0 and popping
            // returns to offset 0.
            this.scrollPos = this.pageStarts[this.pageIndex];
            --this.pageIndex;
            this.layoutText();
        }
    }

    public final void pushState() {
        if (this.canPush()) {
            ++this.pageIndex;
            this.pageStarts[this.pageIndex] = this.scrollPos;
            this.scrollPos = this.resumeIndex;
            this.layoutText();
        }
    }

    public final boolean canPush() {
        // More pages remain while the last layout stopped before the end of the text.
        if (this.resumeIndex < this.text.length) {
            return true;
        }
        return false;
    }

    public final boolean canPop() {
        if (this.pageIndex > 0) {
            return true;
        }
        return false;
    }

    private byte[] text;
    private int areaWidth;
    private int areaHeight;
    private int pageIndex;
    /**
     * Start offsets of earlier pages, indexed by page number; 20 entries.
     */
    private int[] pageStarts = new int[20];
    private int resumeIndex;
    private int scrollPos;
    private int originX;
    private int originY;
    private BitmapFont font;
    private byte[] glyphs = new byte[350];
    private int[][] glyphPos = new int[350][2];
    private int glyphCount;
    private int[][] boxes = new int[15][6];
    private int boxCount;
    private int baseSpacing;
    private byte[] labelBytes;
    private int spriteCount;
    private AnimationPlayer[] sprites = new AnimationPlayer[10];
    static int[][] blocks;
}
