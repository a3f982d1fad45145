import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Writes every resource file of the game (java tools/GenData.java src/main/resources).
 * Formats follow the loaders: BitmapFont (fontN.fnt), ResourceLoader (frames.bin, block.bin,
 * lang_ui_N.mo, N-dialogs.bin, menu.bin, *.cut). Texts are glyph codes: ASCII, 1 space, 5 line break,
 * 2 box marker (2, type 4 inline / 3 absolute, block.bin row). Every number is big-endian.
 * Signed shorts (block.bin, menu sprite positions) are read by GameLoop.signedShort, which is
 * sign-magnitude: this file writes only values >= 0 there.
 */
public class GenData {
    static String out;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        out = args.length > 0 ? args[0] : "src/main/resources";
        new File(out).mkdirs();
        fonts();
        pictures();
        frames();
        block();
        texts();
        menu();
        GenContent.write(new File(out));
    }

    // ---------------------------------------------------------------- bytes

    static class Buf extends ByteArrayOutputStream {
        Buf b(int v) { write(v & 255); return this; }
        Buf s(int v) {
            if (v < -32768 || v > 65535) throw new IllegalArgumentException("short " + v);
            write((v >> 8) & 255); write(v & 255); return this;
        }
        Buf sb(int v) { // signed byte
            if (v < -128 || v > 127) throw new IllegalArgumentException("byte " + v);
            return b(v);
        }
        Buf u8(int v) {
            if (v < 0 || v > 255) throw new IllegalArgumentException("ubyte " + v);
            return b(v);
        }
        Buf bytes(byte[] a) { write(a, 0, a.length); return this; }
    }

    static void save(String name, Buf b) throws Exception {
        try (FileOutputStream f = new FileOutputStream(new File(out, name))) {
            b.writeTo(f);
        }
        System.out.println(name + " " + b.size());
    }

    /** PNG without signature, IHDR length/type (16 bytes) and IEND (12 bytes), with a 2-byte length. */
    static Buf cut(BufferedImage img) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        byte[] p = png.toByteArray();
        byte[] iend = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
        for (int i = 0; i < 12; i++)
            if (p[p.length - 12 + i] != iend[i]) throw new IllegalStateException("no IEND at the end");
        if (p[12] != 'I' || p[13] != 'H' || p[14] != 'D' || p[15] != 'R') throw new IllegalStateException("no IHDR");
        int n = p.length - 28;
        Buf b = new Buf();
        b.s(n);
        b.write(p, 16, n);
        return b;
    }

    static Graphics2D gfx(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
        return g;
    }

    static Font sysFont(boolean bold, int px) {
        String file = "/usr/share/fonts/truetype/dejavu/DejaVuSans" + (bold ? "-Bold" : "") + ".ttf";
        try {
            return Font.createFont(Font.TRUETYPE_FONT, new File(file)).deriveFont((float) px);
        } catch (Exception e) {
            return new Font("DejaVu Sans", bold ? Font.BOLD : Font.PLAIN, px);
        }
    }

    // ---------------------------------------------------------------- fonts

    static int[][] adv = new int[2][128]; // advance of each char as the game computes it
    static int[] lineH = new int[2];

    static void fonts() throws Exception {
        font(0, sysFont(true, 12));
        font(1, sysFont(false, 11));
    }

    /** White glyphs with a dark drop shadow, one cell per glyph, packed in rows of one atlas. */
    static void font(int id, Font f) throws Exception {
        BufferedImage scratch = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
        Graphics2D sg = gfx(scratch);
        sg.setFont(f);
        FontMetrics fm = sg.getFontMetrics();
        int n = 126 - 33 + 1, base = 24, pen = 16;
        int[] lo = new int[n], hi = new int[n];
        int top = 99, bottom = -99;
        for (int i = 0; i < n; i++) {
            char c = (char) (33 + i);
            sg.setComposite(java.awt.AlphaComposite.Clear);
            sg.fillRect(0, 0, 64, 64);
            sg.setComposite(java.awt.AlphaComposite.SrcOver);
            glyph(sg, c, pen, base);
            int minX = 99, maxX = -99;
            for (int y = 0; y < 64; y++)
                for (int x = 0; x < 64; x++) {
                    int argb = scratch.getRGB(x, y);
                    if ((argb >>> 24) != 0) {
                        top = Math.min(top, y - base); bottom = Math.max(bottom, y - base);
                    }
                    if ((argb >>> 24) > 40 && (argb & 255) > 128) { // the white body, not its shadow
                        minX = Math.min(minX, x - pen); maxX = Math.max(maxX, x - pen);
                    }
                }
            // the cell runs from the pen (or the body's left edge) to the advance (or the body's right edge);
            // the game advances by cell width + x offset + 1, which is then the font's own advance
            int a = fm.charWidth(c);
            lo[i] = Math.min(0, minX);
            hi[i] = Math.max(a - 1, maxX + 1);
        }
        int cellH = bottom - top + 1;
        lineH[id] = cellH;
        // pack
        int aw = 256, x = 0, y = 0;
        int[] gx = new int[n], gy = new int[n];
        for (int i = 0; i < n; i++) {
            int w = hi[i] - lo[i];
            if (x + w > aw) { x = 0; y += cellH; }
            gx[i] = x; gy[i] = y; x += w;
        }
        BufferedImage atlas = new BufferedImage(aw, y + cellH, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = gfx(atlas);
        g.setFont(f);
        for (int i = 0; i < n; i++) {
            g.setClip(gx[i], gy[i], hi[i] - lo[i], cellH);
            glyph(g, (char) (33 + i), gx[i] - lo[i], gy[i] - top);
        }
        g.dispose();
        Buf b = cut(atlas);
        b.u8(n).u8(cellH);
        for (int i = 0; i < n; i++) {
            int w = hi[i] - lo[i];
            b.u8(33 + i).u8(gx[i]).u8(gy[i]).u8(w).u8(cellH).sb(lo[i]).sb(0);
            adv[id][33 + i] = w + lo[i] + 1;
        }
        int space = fm.charWidth(' ') - 1;
        b.u8(space);
        adv[id][' '] = space + 1;
        StringBuilder cs = new StringBuilder();
        for (int i = 0; i < n; i++) cs.append((char) (33 + i));
        byte[] csb = cs.toString().getBytes("UTF-8");
        b.s(csb.length).bytes(csb);
        save("font" + id + ".fnt", b);
    }

    static void glyph(Graphics2D g, char c, int x, int base) {
        g.setColor(new Color(0, 0, 0, 200));
        g.drawString(String.valueOf(c), x + 1, base + 1);
        g.setColor(Color.WHITE);
        g.drawString(String.valueOf(c), x, base);
    }

    /** Width of a text as BitmapFont.measure computes it. */
    static int measure(int font, String s) {
        int w = 0;
        for (char c : s.toCharArray()) w += c < 128 && adv[font][c] > 0 ? adv[font][c] : adv[font]['?'];
        return w;
    }

    // ---------------------------------------------------------------- pictures (logos, splash)

    static void pictures() throws Exception {
        String[] lines = {"Program", "presents", "a MIDP 2.0 game", "PROGRAM"};
        int[] colors = {0x203060, 0x205030, 0x503020, 0x604010};
        for (int i = 0; i < 4; i++) {
            BufferedImage img = new BufferedImage(200, 120, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = gfx(img);
            g.setColor(new Color(colors[i]));
            g.fillRect(0, 0, 200, 120);
            g.setColor(new Color(0xE0E0E0));
            g.setStroke(new BasicStroke(2));
            g.drawRect(3, 3, 193, 113);
            centered(g, "Program", sysFont(true, i == 3 ? 26 : 20), 100, 52);
            if (i > 0) centered(g, lines[i], sysFont(false, 13), 100, 80);
            for (int k = 0; k <= i; k++) g.fillRect(84 + k * 9, 98, 5, 5);
            save("logo" + i + ".cut", cut(img));
        }
        BufferedImage img = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = gfx(img);
        g.setColor(new Color(0x1C3A1C));
        g.fillRect(0, 0, 240, 320);
        g.setColor(new Color(0x2E5A2E));
        for (int y = 0; y < 320; y += 20) for (int x = (y / 20) % 2 * 20; x < 240; x += 40) g.fillRect(x, y, 20, 20);
        g.setColor(new Color(0x202020));
        g.fillRect(0, 70, 240, 70);
        g.setColor(new Color(0xF0C040));
        centered(g, "PROGRAM", sysFont(true, 34), 120, 118);
        g.setColor(new Color(0x3050D0)); g.fillRect(70, 190, 12, 12);   // the player
        g.setColor(new Color(0xB04020)); g.fillRect(150, 210, 12, 12);  // a creature
        g.setColor(new Color(0xD09020)); g.fillRect(170, 180, 12, 12);
        save("splash0.cut", cut(img));
    }

    static void centered(Graphics2D g, String s, Font f, int cx, int baseY) {
        g.setFont(f);
        g.drawString(s, cx - g.getFontMetrics().stringWidth(s) / 2, baseY);
    }

    // ---------------------------------------------------------------- sprites and animations (frames.bin)

    interface Painter { void paint(Graphics2D g, int w, int h); }

    static final int SHEETS = 6;
    static BufferedImage[] sheet = new BufferedImage[SHEETS];
    static int[] shX = new int[SHEETS], shY = new int[SHEETS], shH = new int[SHEETS], usedW = new int[SHEETS], usedH = new int[SHEETS];
    static List<int[]> cells = new ArrayList<>();

    /** Allocates a w x h cell on a sprite sheet (shelf packing, 256 wide), paints it, returns the cell (sprite) index. */
    static int cell(int s, int w, int h, Painter p) {
        if (sheet[s] == null) sheet[s] = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
        if (shX[s] + w > 256) { shX[s] = 0; shY[s] += shH[s]; shH[s] = 0; }
        int x = shX[s], y = shY[s];
        if (y + h > 256) throw new IllegalStateException("sheet " + s + " full");
        shX[s] += w; shH[s] = Math.max(shH[s], h);
        usedW[s] = Math.max(usedW[s], x + w); usedH[s] = Math.max(usedH[s], y + h);
        Graphics2D g = gfx(sheet[s]);
        g.translate(x, y);
        g.setClip(0, 0, w, h);
        p.paint(g, w, h);
        g.dispose();
        cells.add(new int[]{s, x, y, w, h});
        return cells.size() - 1;
    }

    static Painter solid(int rgb) {
        return (g, w, h) -> { g.setColor(new Color(rgb)); g.fillRect(0, 0, w, h); };
    }

    /** Solid block with a darker 1px border. */
    static Painter block(int rgb) {
        return (g, w, h) -> {
            g.setColor(new Color(rgb).darker()); g.fillRect(0, 0, w, h);
            g.setColor(new Color(rgb)); g.fillRect(1, 1, w - 2, h - 2);
        };
    }

    /** An actor body: block with a light mark on its lower edge (its front when facing down, direction 0). */
    static Painter body(int rgb) {
        return (g, w, h) -> {
            block(rgb).paint(g, w, h);
            g.setColor(new Color(rgb).brighter().brighter()); g.fillRect(w / 2 - 2, h - 4, 4, 3);
        };
    }

    static Painter triangleDown(int rgb) {
        return (g, w, h) -> {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(rgb));
            g.fillPolygon(new Polygon(new int[]{0, w, w / 2}, new int[]{0, 0, h}, 3));
        };
    }

    static Painter triangleUp(int rgb) {
        return (g, w, h) -> {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(rgb));
            g.fillPolygon(new Polygon(new int[]{0, w, w / 2}, new int[]{h, h, 0}, 3));
        };
    }

    static Painter triangleRight(int rgb) {
        return (g, w, h) -> {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(rgb));
            g.fillPolygon(new Polygon(new int[]{0, w, 0}, new int[]{0, h / 2, h}, 3));
        };
    }

    static Painter labelled(int rgb, String text, int px) {
        return (g, w, h) -> {
            block(rgb).paint(g, w, h);
            g.setColor(Color.WHITE);
            g.setFont(sysFont(true, px));
            FontMetrics fm = g.getFontMetrics();
            g.drawString(text, (w - fm.stringWidth(text)) / 2, (h + fm.getAscent() - fm.getDescent()) / 2);
        };
    }

    static final int ANIMS = 97;
    static int[] animW = new int[ANIMS], animH = new int[ANIMS], delay = new int[ANIMS];
    static int[][][] animFrames = new int[ANIMS][][];

    /**
     * Defines animation id with pair (w, h) and frames; a frame is {cell, cx, cy, cell, cx, cy, ...} where (cx, cy)
     * is the part's top-left relative to the painted point. AnimationPlayer.paint (anchor 0) draws a part at
     * (x + dx, y + dy + h/2), so dx = cx and dy = cy - h/2.
     */
    static void anim(int id, int delay10ms, int w, int h, int[]... frames) {
        animW[id] = w; animH[id] = h; delay[id] = delay10ms;
        int[][] fr = new int[frames.length][];
        for (int f = 0; f < frames.length; f++) {
            fr[f] = frames[f].clone();
            for (int p = 0; p < fr[f].length; p += 3) fr[f][p + 2] -= h / 2;
        }
        animFrames[id] = fr;
    }

    /** Frame helper: one part whose top-left is (cx, cy) relative to the painted point. */
    static int[] f(int... parts) { return parts; }

    /** A part of size w x h centred on the painted point, shifted by (ox, oy). */
    static int[] c(int cell, int ox, int oy) {
        int[] k = cells.get(cell);
        return new int[]{cell, -k[3] / 2 + ox, -k[4] / 2 + oy};
    }

    static int[] join(int[]... parts) {
        int n = 0;
        for (int[] p : parts) n += p.length;
        int[] r = new int[n];
        n = 0;
        for (int[] p : parts) { System.arraycopy(p, 0, r, n, p.length); n += p.length; }
        return r;
    }

    static void frames() throws Exception {
        // sheet 0: map tiles, cells 0..7 (20x20): floor, corners 1..4, wall, path, door
        int floor = 0x3C6E32, wall = 0x8C8C8C;
        cell(0, 20, 20, tile(floor));
        for (int k = 1; k <= 4; k++) {
            final int kind = k;
            cell(0, 20, 20, (g, w, h) -> {
                tile(floor).paint(g, w, h);
                g.setColor(new Color(wall));
                int[][] xs = {null, {20, 20, 0}, {0, 20, 0}, {0, 20, 20}, {0, 20, 0}};
                int[][] ys = {null, {0, 20, 20}, {0, 20, 20}, {0, 0, 20}, {0, 0, 20}};
                g.fillPolygon(xs[kind], ys[kind], 3);
            });
        }
        cell(0, 20, 20, block(wall));
        cell(0, 20, 20, tile(0xB4A064));
        cell(0, 20, 20, (g, w, h) -> {
            block(0x7A4A20).paint(g, w, h);
            g.setColor(new Color(0xD8B040)); g.fillRect(14, 9, 3, 3);
        });

        // sheet 1: player
        int pBody = cell(1, 12, 12, body(0x3060E0));
        int pBody2 = cell(1, 12, 12, body(0x4878F0));
        // sheet 2: creatures
        int cBody = cell(2, 12, 12, body(0xA03C1E));
        int cAlert = cell(2, 12, 12, body(0xE0A020));
        int cAttack = cell(2, 12, 12, body(0xF02020));
        int cDead = cell(2, 12, 8, block(0x606060));
        // sheet 3: user interface
        int uiCursor = cell(3, 6, 6, block(0xFFD040));
        int uiPick = cell(3, 8, 10, triangleRight(0xFFD040));
        int uiDown = cell(3, 12, 8, triangleDown(0xFFFFFF));
        int uiUp = cell(3, 12, 8, triangleUp(0xFFFFFF));
        int[] uiWeapon = new int[5];
        int[] weaponColor = {0x6080A0, 0xA06040, 0x408060, 0x806090, 0xA09030};
        for (int k = 0; k < 5; k++) uiWeapon[k] = cell(3, 20, 20, labelled(weaponColor[k], String.valueOf(k + 1), 12));
        int uiAim = cell(3, 4, 4, solid(0xFF3030));
        int uiTarget = cell(3, 12, 12, triangleDown(0x40F040));
        int uiNear = cell(3, 12, 12, triangleDown(0xFF6040));
        int uiLine = cell(3, 200, 2, solid(0xC8C8C8));
        int uiFrame = cell(3, 48, 48, (g, w, h) -> {
            g.setColor(new Color(0xC8C8C8)); g.fillRect(0, 0, w, h);
            g.setColor(new Color(0x202020)); g.fillRect(2, 2, w - 4, h - 4);
        });
        int[] uiPicture = new int[5];
        String[] weaponName = {"PST", "SHG", "RFL", "XBW", "HRP"};
        for (int k = 0; k < 5; k++) uiPicture[k] = cell(3, 40, 40, labelled(weaponColor[k], weaponName[k], 11));
        int uiLock = cell(3, 40, 40, (g, w, h) -> {
            block(0x505050).paint(g, w, h);
            g.setColor(new Color(0xC0C0C0));
            g.setStroke(new BasicStroke(3));
            g.drawArc(13, 7, 14, 16, 0, 180);
            g.fillRect(10, 17, 20, 15);
        });
        int uiReady = cell(3, 16, 16, (g, w, h) -> {
            block(0x30A030).paint(g, w, h);
            g.setColor(Color.WHITE);
            g.setStroke(new BasicStroke(2));
            g.drawPolyline(new int[]{4, 7, 12}, new int[]{8, 11, 4}, 3);
        });
        int uiSpeaker = cell(3, 12, 12, (g, w, h) -> {
            g.setColor(new Color(0xE0E0E0));
            g.fillRect(1, 4, 4, 4);
            g.fillPolygon(new int[]{4, 10, 10, 4}, new int[]{4, 0, 12, 8}, 4);
        });
        int uiGlobe = cell(3, 12, 12, (g, w, h) -> {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(0x4090E0)); g.fillOval(0, 0, 12, 12);
            g.setColor(new Color(0x40C040)); g.fillOval(2, 3, 5, 4); g.fillOval(6, 7, 4, 3);
        });
        // sheet 4: blood (hidden unless the JAD sets blood=1)
        int blood = cell(4, 16, 16, (g, w, h) -> {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(0xA00000));
            g.fillOval(2, 3, 12, 10); g.fillOval(0, 6, 5, 4); g.fillOval(11, 1, 4, 4); g.fillOval(10, 11, 5, 5);
        });
        // sheet 5: misc
        int platform = cell(5, 20, 20, (g, w, h) -> {
            block(0x806040).paint(g, w, h);
            g.setColor(new Color(0x5A4028));
            for (int y = 5; y < 20; y += 5) g.drawLine(1, y, 18, y);
        });
        int special = cell(5, 14, 14, body(0xD040D0));
        int portrait = cell(5, 32, 32, (g, w, h) -> {
            block(0x4A6A8A).paint(g, w, h);
            g.setColor(new Color(0xE8C8A0)); g.fillOval(7, 5, 18, 22);
            g.setColor(new Color(0x603010)); g.fillRect(7, 3, 18, 6);
            g.setColor(Color.BLACK); g.fillRect(12, 14, 2, 2); g.fillRect(18, 14, 2, 2); g.fillRect(13, 21, 6, 1);
        });
        int flash = cell(5, 6, 6, solid(0xFFF060));
        int bigFlash = cell(5, 20, 20, (g, w, h) -> {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(new Color(0xFFF060)); g.fillOval(0, 0, 20, 20);
            g.setColor(Color.WHITE); g.fillOval(5, 5, 10, 10);
        });

        int[] none = f();
        for (int id = 0; id < ANIMS; id++) anim(id, 10, 0, 0, none); // empty: one frame, no part
        anim(1, 20, 12, 12, c(pBody, 0, 0));
        anim(2, 15, 12, 12, c(pBody, 0, 0), c(pBody2, 0, -1));
        anim(3, 20, 12, 12, c(cBody, 0, 0));
        anim(4, 15, 12, 12, c(cBody, 0, 0), c(cBody, 0, -1));
        anim(5, 12, 12, 12, c(cAlert, 0, 0), c(cAlert, 0, -1));
        anim(6, 10, 12, 12, c(cAttack, 0, 0), c(cBody, 0, 0));
        anim(7, 10, 14, 6, f(uiCursor, -3, lineH[0] / 2 - 3));
        for (int w = 0; w < 5; w++) // fire with weapon w: body plus a flash in front (the lower side, rotated with the actor)
            anim(8 + w, 10, 12, 12, join(c(pBody2, 0, 0), c(flash, 0, 9)), c(pBody, 0, 0));
        anim(13, 30, 12, 12, join(c(blood, 0, 0), c(cDead, 0, 2)));
        anim(14, 20, 20, 20, c(platform, 0, 0));
        anim(15, 25, 10, 10, c(uiPick, 0, 0), c(uiPick, 1, 0));
        anim(16, 20, 14, 14, c(special, 0, 0), c(special, 0, -1));
        anim(17, 50, 36, 32, f(portrait, -18, -16));
        anim(18, 40, 12, 8, c(uiDown, 0, 0), none);
        anim(19, 40, 12, 8, c(uiUp, 0, 0));
        anim(20, 50, 200, 2, c(uiLine, 0, 0));
        anim(21, 50, 48, 48, c(uiFrame, 0, 0));
        for (int k = 0; k < 5; k++) anim(22 + k, 50, 40, 40, c(uiPicture[k], 0, 0));
        anim(27, 50, 40, 40, c(uiLock, 0, 0));
        anim(28, 50, 16, 16, c(uiReady, 0, 0));
        anim(29, 50, 12, 12, c(uiSpeaker, 0, 0));
        anim(30, 50, 12, 12, c(uiGlobe, 0, 0));
        // 34: weapon icon, painted at the screen centre (120,160): frames put it in the lower left corner (6, 294)
        int[][] icons = new int[6][];
        icons[0] = none;
        for (int k = 0; k < 5; k++) icons[k + 1] = f(uiWeapon[k], 6 - 120, 294 - 160);
        anim(34, 50, 20, 20, icons);
        // 35: aim marker closing in on the aimed creature (played once, stays on the last frame)
        int[][] aim = new int[3][];
        for (int k = 0; k < 3; k++) {
            int s = 14 - 3 * k;
            aim[k] = f(uiAim, -s, -s, uiAim, s - 4, -s, uiAim, -s, s - 4, uiAim, s - 4, s - 4);
        }
        anim(35, 6, 16, 16, aim);
        anim(36, 30, 12, 12, c(uiTarget, 0, 0), c(uiTarget, 0, 2));
        anim(37, 30, 12, 12, c(uiNear, 0, 0), c(uiNear, 0, 2));
        anim(96, 8, 12, 12, join(c(pBody2, 0, 0), c(flash, 0, 9)),
                join(c(pBody2, 0, 0), c(bigFlash, 0, 14)), join(c(pBody, 0, 0), c(flash, 0, 9)));

        // sprite sheets
        for (int s = 0; s < SHEETS; s++) {
            BufferedImage img = sheet[s].getSubimage(0, 0, usedW[s], usedH[s]);
            BufferedImage copy = new BufferedImage(usedW[s], usedH[s], BufferedImage.TYPE_INT_ARGB);
            copy.createGraphics().drawImage(img, 0, 0, null);
            save("sprite" + s + ".cut", cut(copy));
        }

        // frames.bin
        Buf d = new Buf();
        d.s(SHEETS).s(cells.size()).s(ANIMS);
        for (int s = 0; s < SHEETS; s++) d.b(0).b(0).b(0).b(0); // transform 0: load /sprite<s>.cut
        for (int[] k : cells) d.u8(k[0]).u8(k[1]).u8(k[2]).u8(k[3]).u8(k[4]);
        for (int id = 0; id < ANIMS; id++) d.u8(delay[id]);
        for (int id = 0; id < ANIMS; id++) d.s(animW[id]).s(animH[id]);
        int pos = d.size() + 2 * ANIMS;
        int[] chunk = new int[ANIMS];
        for (int id = 0; id < ANIMS; id++) {
            chunk[id] = pos;
            pos += 4 + 2 * animFrames[id].length;
            for (int[] fr : animFrames[id]) pos += 1 + 4 * (fr.length / 3);
        }
        for (int id = 0; id < ANIMS; id++) d.s(chunk[id]);
        for (int id = 0; id < ANIMS; id++) {
            if (d.size() != chunk[id]) throw new IllegalStateException("offset");
            int[][] fr = animFrames[id];
            d.s(fr.length).b(0).b(0);
            int at = chunk[id] + 4 + 2 * fr.length;
            for (int[] x : fr) { d.s(at); at += 1 + 4 * (x.length / 3); }
            for (int[] x : fr) {
                d.u8(x.length / 3);
                for (int p = 0; p < x.length; p += 3) d.s(x[p]).sb(x[p + 1]).sb(x[p + 2]);
            }
        }
        Buf file = new Buf();
        file.s(d.size()).bytes(d.toByteArray());
        save("frames.bin", file);
    }

    static Painter tile(int rgb) {
        return (g, w, h) -> {
            g.setColor(new Color(rgb)); g.fillRect(0, 0, w, h);
            g.setColor(new Color(rgb).darker()); g.drawLine(0, h - 1, w - 1, h - 1); g.drawLine(w - 1, 0, w - 1, h - 1);
        };
    }

    // ---------------------------------------------------------------- block.bin (TextLayout.glyphMetrics)

    // dialog text area (menu states 12 and 25): origin and size; the portrait box sits at its top-left corner
    static final int DLG_X = 12, DLG_Y = 56, DLG_W = 216, DLG_H = 150;

    static void block() throws Exception {
        int[][] rows = {
            {2, 0, 0, 0, 0, 0, 0},               // 0: version label (kind 2; TextLayout.reset sets w, h)
            {1, 17, DLG_X, DLG_Y, 36, 32, 0},    // 1: dialog portrait (kind 1, anim 17), absolute when used as (2,3,1)
        };
        Buf b = new Buf();
        b.s(rows.length);
        for (int[] r : rows) {
            b.s(r.length);
            for (int v : r) { if (v < 0) throw new IllegalStateException("negative"); b.s(v); }
        }
        save("block.bin", b);
    }

    // ---------------------------------------------------------------- texts

    static final String VERSION = "\u0002\u0004\u0000", PORTRAIT = "\u0002\u0003\u0001";
    static final int UI_COUNT = 96;
    static String[][] ui = new String[3][UI_COUNT];

    static void u(int id, String en, String fr) {
        if (ui[1][id] != null) throw new IllegalStateException("ui id twice " + id);
        ui[1][id] = en; ui[2][id] = fr;
    }

    static byte[] enc(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            char c = s.charAt(i);
            if (c > 126) throw new IllegalArgumentException("not ASCII: " + s);
            b[i] = (byte) (c == ' ' ? 1 : c == '\n' ? 5 : c);
        }
        return b;
    }

    static void uiStrings() {
        u(0, "-", "-");
        u(1, "PROGRAM\nVersion " + VERSION + "\n\nA top-down hunt for MIDP 2.0 phones.\n\n"
                + "Walk the valley, find the creatures and bring them down before they get you.\n\n"
                + "The texts, fonts and pictures of this version were made by tools/GenData.java.\n\n"
                + "Up/down: turn the page. 5: next page. Right soft key: back.",
            "PROGRAM\nVersion " + VERSION + "\n\nUne chasse vue de dessus pour telephones MIDP 2.0.\n\n"
                + "Parcourez la vallee, trouvez les creatures et abattez-les avant qu'elles ne vous attrapent.\n\n"
                + "Les textes, polices et images de cette version ont ete faits par tools/GenData.java.\n\n"
                + "Haut/bas: changer de page. 5: page suivante. Touche droite: retour.");
        u(2, "HOW TO PLAY\nWalk with 2/4/6/8 or the arrow keys. Press 5 to fire at the nearest creature in the "
                + "direction you face. Press 0 to switch weapon. The right soft key opens the game menu.\n\n"
                + "The bars at the top show the creatures left and your health. The arrows at the screen edge "
                + "point to your next goal and to the nearest creature.\n\n"
                + "LOADOUT\nBefore a stage you pick a weapon and two different perks. Locked ones open up as you play.\n\n"
                + "TIMED STAGES\nClear a stage as fast as you can. Your best score is kept.",
            "COMMENT JOUER\nMarchez avec 2/4/6/8 ou les fleches. Appuyez sur 5 pour tirer sur la creature la plus "
                + "proche devant vous. Appuyez sur 0 pour changer d'arme. La touche droite ouvre le menu du jeu.\n\n"
                + "Les barres en haut montrent les creatures restantes et votre sante. Les fleches au bord de "
                + "l'ecran montrent votre but et la creature la plus proche.\n\n"
                + "EQUIPEMENT\nAvant une epreuve, choisissez une arme et deux atouts differents. Les choix "
                + "verrouilles s'ouvrent en jouant.\n\n"
                + "CONTRE LA MONTRE\nFinissez une epreuve le plus vite possible. Votre meilleur score est garde.");
        u(3, "New game", "Nouvelle partie");
        u(4, "Continue", "Continuer");
        u(5, "Timed stages", "Contre la montre");
        u(6, "Loading...", "Chargement...");
        u(7, "Options", "Options");
        u(8, "Help", "Aide");
        u(9, "About", "A propos");
        u(10, "Stats", "Statistiques");
        u(11, "Exit", "Quitter");
        u(12, "More games", "Plus de jeux");
        u(13, "Resume", "Reprendre");
        u(14, "Save game", "Sauvegarder");
        u(15, "Sound: on", "Son: oui");
        u(16, "Sound: off", "Son: non");
        u(17, "Vibration: on", "Vibreur: oui");
        u(18, "Vibration: off", "Vibreur: non");
        u(19, "Loadout", "Equipement");
        u(20, "Locked", "Verrouille");
        // perks: name id = MenuScreen.perkNames[perk], description = name id + 1
        u(23, "Tough", "Robuste");                 u(24, "Your health is raised by 300.", "Votre sante augmente de 300.");
        u(29, "Quick fire", "Tir rapide");         u(30, "Your weapon fires faster.", "Votre arme tire plus vite.");
        u(21, "Wide aim", "Visee large");          u(22, "You aim at creatures in a wider sector.", "Vous visez les creatures dans un secteur plus large.");
        u(25, "Heavy hits", "Coups lourds");       u(26, "Every hit counts twice.", "Chaque coup compte double.");
        u(31, "Fast feet", "Pieds legers");        u(32, "You walk half as fast again.", "Vous marchez moitie plus vite.");
        u(33, "Silent", "Silencieux");             u(34, "Creatures hear you less.", "Les creatures vous entendent moins.");
        u(27, "Patient", "Patient");               u(28, "You take more time before each shot.", "Vous prenez plus de temps avant chaque tir.");
        u(35, "Thick skin", "Peau dure");          u(36, "Creatures hurt you less.", "Les creatures vous blessent moins.");
        // weapons 0..4 (MenuScreen.weaponTexts)
        u(37, "PISTOL\nA light gun that is always at hand.", "PISTOLET\nUne arme legere, toujours a portee de main.");
        u(38, "SHOTGUN\nStrong at short range.", "FUSIL A POMPE\nPuissant a courte portee.");
        u(39, "RIFLE\nHits from far away.", "CARABINE\nTouche de tres loin.");
        u(40, "CROSSBOW\nSlow but quiet.", "ARBALETE\nLente mais silencieuse.");
        u(41, "HARPOON\nA heavy finishing shot.", "HARPON\nUn lourd coup de grace.");
        u(42, "LOCKED\nPlay on to unlock it.", "VERROUILLE\nContinuez a jouer pour le debloquer.");
        // stats 0..4 (states 15, 19)
        u(43, "Targets left", "Cibles restantes");
        u(44, "Targets", "Cibles");
        u(45, "Shots", "Tirs");
        u(46, "Hits", "Touches");
        u(47, "Bonus", "Bonus");
        u(48, "Statistics", "Statistiques");
        u(49, "Results", "Resultats");
        u(50, "Back", "Retour");
        u(51, "Score", "Score");
        u(52, "Best", "Record");
        u(53, "Rank", "Rang");
        u(54, "Main menu", "Menu principal");
        u(55, "Yes", "Oui");
        u(56, "No", "Non");
        u(57, "Enable sound?", "Activer le son ?");
        u(58, "Press any key", "Appuyez sur une touche");
        u(59, "Easy", "Facile");
        u(60, "Normal", "Normal");
        u(61, "Hard", "Difficile");
        u(62, "Stage 1", "Epreuve 1");
        u(63, "Stage 2", "Epreuve 2");
        u(64, "Stage 3", "Epreuve 3");
        u(65, "Choose a mode", "Choisissez un mode");
        u(66, "OK", "OK");
        u(67, "5: select   right soft key: back", "5: choisir   touche droite: retour");
        u(68, "A timed stage", "Une epreuve chronometree");
        u(69, "cannot be continued.", "ne peut pas etre continuee.");
        u(70, "Well done!", "Bravo !");
        u(71, "You have cleared every stage.", "Vous avez fini toutes les epreuves.");
        u(72, "Thank you for playing.", "Merci d'avoir joue.");
        u(73, "up/down: choose   4/6: change", "haut/bas: choisir   4/6: changer");
        u(74, "5: start", "5: commencer");
        u(75, "Time", "Temps");
        u(76, "00:00.00", "00:00.00");
        u(77, "5: next   right soft key: skip", "5: suite   touche droite: passer");
        u(78, "Language", "Langue");
        u(79, "Game menu", "Menu du jeu");
        u(80, "Weapon", "Arme");
        u(81, "PROGRAM", "PROGRAM");
        u(82, "LOCKED\nSome choices are locked. Pick others to start.",
              "VERROUILLE\nCertains choix sont verrouilles. Choisissez-en d'autres.");
        // ranks: a script sets stat 6 to one of these ids (state 14)
        u(83, "Rookie", "Debutant");
        u(84, "Tracker", "Pisteur");
        u(85, "Hunter", "Chasseur");
        u(86, "Expert", "Expert");
        u(87, "Master", "Maitre");
        // options, last item: items[9][2] (88) + GameLoop.language (1, 2)
        u(88, "Language", "Langue");
        u(89, "Language: English", "Langue: English");
        u(90, "Language: Francais", "Langue: Francais");
        u(91, "Perks", "Atouts");
        u(92, "Paused. Press 5 to continue.", "Pause. Appuyez sur 5 pour continuer.");
        u(93, "English", "English");
        u(94, "Francais", "Francais");
        u(95, "5: select", "5: choisir");
        for (int i = 0; i < UI_COUNT; i++) if (ui[1][i] == null) throw new IllegalStateException("ui id missing " + i);
    }

    static String[][] dialogs = {null, {
        PORTRAIT + "Ranger: Welcome to the valley, hunter. Strange creatures came down from the hills last week "
            + "and the farmers no longer dare to leave their houses.\nWalk with the arrow keys and press 5 to fire at "
            + "the nearest creature in front of you. The arrows at the edge of the screen show where the next one "
            + "hides. Keep an eye on the health bar at the top, and never let them corner you.",
        "Ranger: Clear the whole map, then come back to me. Good luck!",
        PORTRAIT + "Ranger: Well done! The valley is quiet again. New weapons and perks wait for you in the loadout.",
        "Ranger: Rest a little. The next stage will not be so easy.",
        "Hint: press 0 to switch weapon.",
        PORTRAIT + "Timer: clear the stage as fast as you can. The clock is running!",
    }, {
        PORTRAIT + "Garde: Bienvenue dans la vallee, chasseur. D'etranges creatures sont descendues des collines "
            + "la semaine derniere et les fermiers n'osent plus sortir de chez eux.\nMarchez avec les fleches et "
            + "appuyez sur 5 pour tirer sur la creature la plus proche devant vous. Les fleches au bord de l'ecran "
            + "montrent ou se cache la suivante. Surveillez la barre de sante en haut.",
        "Garde: Nettoyez toute la carte, puis revenez me voir. Bonne chance !",
        PORTRAIT + "Garde: Bravo ! La vallee est calme. De nouvelles armes et de nouveaux atouts vous attendent.",
        "Garde: Reposez-vous un peu. L'epreuve suivante sera plus dure.",
        "Astuce: appuyez sur 0 pour changer d'arme.",
        PORTRAIT + "Chrono: finissez l'epreuve le plus vite possible. Le temps tourne !",
    }};
    // sequences of dialog text ids: 0 intro briefing of map 0, 1 end-of-stage talk, 2 hint, 3 timed stage briefing
    static int[][] sequences = {{0, 1}, {2, 3}, {4}, {5}};

    static void texts() throws Exception {
        uiStrings();
        for (int lang = 1; lang <= 2; lang++) {
            Buf b = new Buf();
            b.s(UI_COUNT);
            for (int i = 0; i < UI_COUNT; i++) { byte[] t = enc(ui[lang][i]); b.s(t.length).bytes(t); }
            save("lang_ui_" + lang + ".mo", b);
            Buf d = new Buf();
            d.s(sequences.length);
            for (int[] q : sequences) { d.s(q.length); for (int v : q) d.s(v); }
            d.s(dialogs[lang].length);
            for (String s : dialogs[lang]) { byte[] t = enc(s); d.s(t.length).bytes(t); }
            save(lang + "-dialogs.bin", d);
        }
    }

    // ---------------------------------------------------------------- menu.bin

    static final int STATES = 28;
    static int[][] extra = new int[STATES][], modes = new int[STATES][], items = new int[STATES][], actions = new int[STATES][],
            layout = new int[STATES][], sprites = new int[STATES][];
    static int[] bg = new int[STATES];

    static int[] a(int... v) { return v; }

    static void state(int s, int mode, int color, int[] it, int[] act, int[] lay, int[] ex, int[] sp) {
        modes[s] = a(mode); bg[s] = color; items[s] = it; actions[s] = act; layout[s] = lay; extra[s] = ex; sprites[s] = sp;
    }

    /** Mode 0 row of two soft-key items: item 0 at the left edge, item 1 ending near the right edge. */
    static int[] softRow(int y, int left, int right) {
        int gap = 999;
        for (int lang = 1; lang <= 2; lang++)
            gap = Math.min(gap, 240 - 6 - 6 - measure(0, ui[lang][left]) - measure(0, ui[lang][right]));
        return a(6, y, gap);
    }

    static int[] listTitle(int title) { return a(title, 0, 36); }

    static final int UNDERLINE = 20, TITLE_LINE_Y = 58;

    static void menu() throws Exception {
        int blue = 0x1E3250;
        int hintY = 302;
        int listY = 84;
        int[] under = a(UNDERLINE, 20, TITLE_LINE_Y, 1);
        int[] listLayout = a(0, listY, 0);
        int[] back2 = a(-2, -2);
        int[] toMenu = a(1, 1);
        for (int s = 0; s < STATES; s++) state(s, 0, 0x000000, null, toMenu, a(0, 0, 0), null, null); // unused states
        // 0 intro logos
        state(0, 0, 0x000000, null, a(-1, -1), a(0, 0, 0), null, null);
        // 1 main menu; 20 with a saved game (Continue); 27 / 26 the same with More games (catalogue URL in the JAD)
        int[] mainEx = a(81, 0, 30, 95, 0, hintY);
        state(1, 1, blue, a(3, 5, 7, 8, 9, 10, 11), a(6, 7, 9, 11, 2, 19, -3), listLayout, mainEx, under);
        state(20, 1, blue, a(4, 3, 5, 7, 8, 9, 10, 11), a(-8, 6, 7, 9, 11, 2, 19, -3), listLayout, mainEx, under);
        state(27, 1, blue, a(3, 5, 7, 8, 9, 10, 12, 11), a(6, 7, 9, 11, 2, 19, -42, -3), listLayout, mainEx, under);
        state(26, 1, blue, a(4, 3, 5, 7, 8, 9, 10, 12, 11), a(-8, 6, 7, 9, 11, 2, 19, -42, -3), listLayout, mainEx, under);
        // 2 about, 11 help: paged text panel (origin x, y, area w, h); sprite 1 "more" arrow, sprite 2 "back" arrow
        int[] pageSprites = join(under, a(18, 114, 292, 1), a(19, 114, 292, 1));
        int[] panel = a(14, 70, 212, 176);
        state(2, 1, 0x203040, null, back2, panel, a(9, 0, 30), pageSprites);
        state(11, 1, 0x203040, null, back2, panel, a(8, 0, 30), pageSprites);
        // 3 in-game menu
        state(3, 1, 0x2A2A3A, a(13, 14, 19, 7, 8, 54, 11), a(-5, -7, 13, 9, 11, 1, -3), listLayout,
                a(79, 0, 30, 67, 0, hintY), under);
        // 4 splash: any key -> -17
        state(4, 0, 0x000000, null, a(-17, -17), a(0, 0, 0), a(58, 0, 290), null);
        // 5 sound question: left soft key yes, right soft key no
        state(5, 0, blue, a(55, 56), a(-11, -10), softRow(300, 55, 56), a(57, 0, 140), null);
        // 6 new game: choose the mode
        state(6, 1, blue, a(59, 60, 61, 50), a(-20, -4, -21, -2), a(0, 100, 0), a(65, 0, 30, 67, 0, hintY), under);
        // 7 timed stages 1-3
        state(7, 1, blue, a(62, 63, 64, 50), a(-19, -32, -33, -2), a(0, 100, 0), a(5, 0, 30, 67, 0, hintY), under);
        // 9 options: sound, vibration, language (88 + language); right soft key goes back
        int optY = 100, optStep = lineH[0] + 6;
        state(9, 1, 0x283C28, a(15, 17, 88), a(-15, -16, -41), a(0, optY, 0), a(7, 0, 30, 67, 0, hintY),
                join(under, a(0, 0, 0, 0), a(30, 14, optY + 2 * optStep + 1, 1), a(29, 14, optY + 1, 1)));
        // 10 results: labels 51, 52, 75 and score, best, time; 14 results with rank (51, 52, 53 and rank text)
        int[] resultsLayout = a(0, 80, 0, 98, 0, 130, 0, 148, 0, 180, 0, 198);
        // 10 -> 14 -> 15 with 5 or the left soft key, the right soft key to the main menu
        state(10, 0, 0x402020, null, a(14, 1), resultsLayout, a(49, 0, 30, 66, 0, hintY), under);
        state(14, 0, 0x402020, null, a(15, 1), resultsLayout, a(49, 0, 30, 66, 0, hintY), under);
        // 12, 25 dialogs: text origin and area; sprite 1 "more" arrow (not done), sprite 2 "end" arrow (done)
        int[] dlgSprites = join(a(UNDERLINE, 20, DLG_Y + DLG_H + 8, 1), a(18, 114, DLG_Y + DLG_H + 16, 1),
                a(19, 114, DLG_Y + DLG_H + 16, 1));
        state(12, 1, 0x102030, null, a(-1, -1), a(DLG_X, DLG_Y, DLG_W, DLG_H), a(77, 0, hintY), dlgSprites);
        state(25, 1, 0x301020, null, a(-1, -1), a(DLG_X, DLG_Y, DLG_W, DLG_H), a(77, 0, hintY), dlgSprites);
        // 13 loadout: weapon (option 0, picture sprites 4..8, lock 9) and two perks (options 1, 2);
        // select confirms (-18), actions[13][3] = -5 resumes the game
        int perk1 = 112, perk2 = 136, half = lineH[1] / 2;
        state(13, 2, 0x303020, a(80, 91, 91), a(-18, -18, -18, -5),
                a(60, 170, 0, 60, 0, perk1 + half, 0, perk2 + half, 16, 170, 208, 112, 0, perk1, 0, perk2),
                a(19, 0, 10, 73, 0, 288, 74, 0, hintY),
                join(a(21, 96, 36, 1), a(UNDERLINE, 20, 30, 1), a(UNDERLINE, 20, 162, 1), a(28, 216, 8, 1),
                     a(22, 100, 40, 1), a(23, 100, 40, 1), a(24, 100, 40, 1), a(25, 100, 40, 1), a(26, 100, 40, 1),
                     a(27, 100, 40, 1)));
        // 15, 19 stats: label x, right margin, five row ys
        int[] statsLayout = a(24, 24, 80, 104, 128, 152, 176);
        state(15, 0, 0x203828, null, toMenu, statsLayout, a(48, 0, 30, 50, 0, hintY), under);
        state(19, 0, 0x203828, null, back2, statsLayout, a(48, 0, 30, 50, 0, hintY), under);
        // 21 a timed stage cannot be continued
        state(21, 0, 0x402828, a(66), toMenu, a(6, 300, 0), a(4, 0, 30, 68, 0, 130, 69, 0, 148), under);
        // 23 end of the game message
        state(23, 0, blue, a(66), toMenu, a(6, 300, 0), a(70, 0, 30, 71, 0, 130, 72, 0, 148), under);
        // 24 language menu: items = language names, -35 / -36 load language 1 / 2
        state(24, 1, 0x101010, a(93, 94), a(-35, -36), a(0, 130, 0), a(78, 0, 30), under);

        Buf b = new Buf();
        table(b, extra, true);
        table(b, modes, false);
        table(b, items, false);
        table(b, actions, false);
        table(b, layout, true);
        b.s(STATES);
        for (int c : bg) b.b(c).b(c >> 8).b(c >> 16);
        table(b, sprites, true);
        save("menu.bin", b);
    }

    static void table(Buf b, int[][] t, boolean shorts) {
        b.s(t.length);
        for (int[] row : t) {
            if (row == null) { b.s(0); continue; }
            b.s(row.length);
            for (int v : row) {
                if (shorts) { if (v < 0) throw new IllegalStateException("negative short"); b.s(v); }
                else b.sb(v);
            }
        }
    }
}

/**
 * Writes the gameplay content: /script.bin (ScriptInterpreter bytecode, from the assembly below) and
 * /map0.bin../map3.bin (MapLoader format). Run: java tools/GenContent.java src/main/resources
 */
class GenContent {
    // Script ids (the order of SCRIPTS): what the maps, MapLoader entries and opcodes 6/7/8 refer to.
    static final String[] SCRIPTS = {"MAP0", "MAP1", "MAP2", "MAP3", "PLAYER", "CREATURE", "PROP",
            "W0", "W1", "W2", "W3", "W4", "W5"};
    // Weapons 0-4 (the player's, chosen in the loadout) and 5 (the creatures' spit):
    // range px, reload ms, damage, sound id.
    static final int[][] WEAPONS = {{120, 600, 100, 2}, {80, 1000, 200, 2}, {200, 1400, 250, 2},
            {150, 900, 150, 2}, {60, 300, 60, 2}, {100, 1500, 50, 3}};
    // Rank (stat 6 = a UI text id) by the time a stage took, in 250 ms ticks: Master .. Rookie.
    static final int[] RANK = {87, 86, 85, 84, 83};
    static final int[] RANK_TICKS = {180, 360, 600, 960};

    // ---------------------------------------------------------------- the scripts
    // Assembly: numbers push; #NAME pushes a script id; gN / >gN get / set a global, lN / >lN a local
    // (arguments first); + - * / % < > <= >= == != not and or pop; jmp L, jz L (jump if zero), L: ;
    // call M (own method), super M (parent's method), ret; built-ins by the names in BUILTINS, arguments
    // pushed in order. ';' starts a comment. Every method ends in an implicit ret.
    // Engine-called methods: 0 (load, no args), 1/2/3 (touch start, touch end, hit: the other actor's id),
    // 4 (two args for actors, none for weapons), 5 (no args). The player is actor 0.

    static final String PLAYER = """
        ; globals: 0-2 weapon slots, 3 current slot, 4 health, 5 max health, 6 damage being taken,
        ; 9 hit factor (perk 3 "heavy hits" sets 2), 10 damage taken off in % (perk 7 "thick skin" sets 30)
        method 0 args 0 locals 0
          -1 >g0  -1 >g1  -1 >g2  0 >g3          ; PlayerUnit.load fills the slots
          1000 >g4  1000 >g5  0 >g6  1 >g9  0 >g10
          self select
          5 1 tileId  2 2 tileId                 ; idle, walk
          6 8 tileId  7 9 tileId  8 10 tileId  9 11 tileId  10 12 tileId   ; firing with weapon 0..4
        method 1 args 1 locals 0
        method 2 args 1 locals 0
        method 3 args 1 locals 1                 ; hit by actor l0, damage in g6
          g6 100 g10 - * 100 / >l1  0 >g6
          g4 0 > jz done                         ; already down
          g4 l1 - >g4
          g4 0 > not jz done
          0 >g4
          self select  -7 4 set                  ; down: PlayerUnit opens the results after 5 s
        done:
        method 4 args 2 locals 0
        method 5 args 0 locals 0
        """;

    static final String CREATURE = """
        ; globals: 0-2 weapon slots, 3 current slot, 4 health, 5 max health, 6 damage being taken, 7 points,
        ; 9 hit factor, 10 damage taken off in %
        method 0 args 0 locals 0
          5 >g0  -1 >g1  -1 >g2  0 >g3            ; weapon 5, the spit
          300 >g4  300 >g5  0 >g6  100 >g7  1 >g9  0 >g10
          self select
          0 4 tileId  1 3 tileId  2 4 tileId  3 5 tileId  4 5 tileId  5 3 tileId
          6 6 tileId  7 3 tileId  11 6 tileId  12 5 tileId  19 4 tileId
          -7 1 set                               ; roam
        method 1 args 1 locals 0                 ; touched: the player startles a roaming creature
          l0 0 == jz done
          self select
          -7 get 1 ==  -7 get 3 ==  or jz done
          -7 4 set
        done:
        method 2 args 1 locals 0
        method 3 args 1 locals 1                 ; hit by actor l0, damage in g6
          self select
          g6 >l1  0 >g6
          l1 0 > jz done                         ; a bump, no damage
          -7 get 10 != jz done                   ; already dying
          g4 l1 - >g4
          3 0 sound
          g4 0 > jz die
          g4 2 * g5 < jz attack
          -7 4 set  jmp done                     ; below half health: flee
        attack:
          -7 6 set  jmp done
        die:
          0 >g4
          -7 10 set                              ; CreatureAi locks it, it expires after 5 s
          -5 0 set
          13 0 anim pop
          5  5 stat g7 +  setStat                ; score
          0  0 stat 1 -  setStat                 ; targets left (the map's loop ends the stage at 0)
        done:
        method 4 args 2 locals 0
        method 5 args 0 locals 0
        """;

    static final String PROP = """
        ; the platform (type 6) and the special actor (type 7): an animation, no health
        method 0 args 0 locals 0
          0 >g4  1 >g5
          self select
          -19 get 6 == jz special
          14 1 anim pop  ret
        special:
          16 1 anim pop
        method 1 args 1 locals 0
        method 2 args 1 locals 0
        method 3 args 1 locals 0
        method 4 args 2 locals 0
        method 5 args 0 locals 0
        """;

    // %1$d range, %2$d reload, %3$d damage, %4$d sound, %5$s a shot counted, %6$s a hit counted
    static final String WEAPON = """
        ; globals: 0,1 aimed actor x,y (-1: none), 2 its distance px, 3 reload ms (result), 4 range px,
        ; 5 quick fire perk, 6 wide aim perk (extra range), 7 noise (0: silent perk), 8 damage, 9 sound, 10 reload
        method 0 args 0 locals 0
          %1$d >g4  %2$d >g10  %2$d >g3  %3$d >g8  %4$d >g9  1 >g7  0 >g5  0 >g6
        method 1 args 0 locals 0
        method 2 args 0 locals 0
        method 3 args 0 locals 0
        method 4 args 0 locals 2                 ; fire; target = the shooter
          g10 >g3
          g5 jz full
          g10 2 / >g3
        full:
          self select  9 get g8 * >l1            ; damage times the shooter's hit factor
        %5$s
          g7 jz quiet
          g9 0 sound
        quiet:
          g0 -1 != jz done                       ; nothing aimed at
          g2  g4 g6 +  <= jz done                ; out of range
          -13 get >l0  l0 select                 ; the shooter's aimed actor
          -19 get 5 ==  -19 get 0 ==  or jz done ; creatures and the player only
          -7 get 10 != jz done                   ; not a dying creature
          6 l1 set                               ; its damage global
        %6$s
          self 3 callm                           ; its hit method, with the shooter's id
        done:
        """;
    static final String PLAYER_SHOT = """
          2  2 stat 1 +  setStat                 ; shots
          g3 fireDelay * 50 / >g3                ; perk 6 "patient": slower shots that hit harder
          l1 fireDelay * 50 / >l1
        """;
    static final String PLAYER_HIT = """
          3  3 stat 1 +  setStat                 ; hits
        """;

    // Map scripts. globals: 0 beacon id, 3 mode (GameManager writes gameMode), 5 time in 250 ms ticks.
    // %1$d targets, %2$s the stage's start, %3$s each tick, %4$s the end of the stage, %5$s the rank.
    static final String MAP = """
        method 0 args 0 locals 0                 ; runs when loading ends, before the player's script
          0 #W0 weapon  1 #W1 weapon  2 #W2 weapon  3 #W3 weapon  4 #W4 weapon  5 #W5 weapon
          #PLAYER playerScript
          0 unlockWeapon                         ; the player gets its weapons when it loads
          0 %1$d setStat  1 %1$d setStat
          0 >g5
        %2$s
        loop:
          250 wait  g5 1 + >g5
        %3$s
          0 stat 0 > jz clear
          jmp loop
        clear:
          1500 wait
        %4$s
        %5$s
        ranked:
          4  0 select 4 get 10 /  setStat        ; bonus: the health left
          5  5 stat 4 stat +  setStat
          0 select  -7 4 set                     ; the player stops, results after 5 s
        """;

    static final String MAP0_INTRO = """
          0 select  -20 1 set                    ; the player waits for the intro
          130 230 7 #PROP spawn >g0              ; a beacon below the door
          g0 mapTarget
          300 wait                               ; the game screen is up, the player loaded
          0 dialog  100 wait                     ; the briefing (the level waits for it)
          0 select  24 88 walk waitTok           ; the player walks to (30,110) px
          3 0 wipe  600 wait                     ; letterbox
          130 210 pan  1500 wait                 ; look at the door
          1 shake  4 0 sound  500 wait  0 shake
          6 10 0 setCode  6 10 6 setGround  6 9 7 setOverlay   ; the door opens
          800 wait
          0 camTrack                             ; follow the player again
          stopWipe  600 wait
          2 1 wipe  100 wait                     ; a blocking wipe (the level and this script stand still)
          save
          0 select  -20 0 set
        """;
    static final String MAP0_HINT = """
          g5 120 ==  0 stat 1 stat ==  and jz nohint
          2 dialog25  100 wait                   ; a hint after 30 s when nothing was hunted
        nohint:
        """;
    static final String MAP0_END = """
          1 dialog  100 wait                     ; the end talk
          1 unlockWeapon  2 unlockPerk           ; (these reload the player: not while it plays)
        """;
    static final String STAGE_START = """
          300 wait
          3 dialog  100 wait                     ; the timed stage briefing (the clock waits for it)
          4 0 wipe  400 wait  stopWipe           ; a shake to start the clock
        """;

    static final String[] BUILTINS = {"drop0", "rand", "anim", "wait", "waitTok", "walk", "playerScript",
            "weapon", "spawn", "tileAt", "tileAtActor", "shake", "pan", "camFollow", "camTrack", "event", "self",
            "set", "get", "select", "expire", "tileId", "callm", "hasScript", "remove", "playTileId", "mapTarget",
            "setOverlay", "setCode", "wipe", "stopWipe", "animB", "dialog", "setGround", "nop", "dirTo", "screen",
            "fill", "stage", "fireDelay", "setStat", "stat", "unlockPerk", "unlockWeapon", "sound", "save",
            "dialog25"};
    // built-ins whose result is kept (opcode 30+i); the others drop it (77+i). wait/waitTok leave their
    // 0 on the stack even when they suspend, so they are emitted as 30+i then pop.
    static final String VALUE_BUILTINS = " drop0 rand anim walk spawn tileAt tileAtActor self get hasScript"
            + " playTileId dirTo fireDelay stat ";
    static final String[] OPS = {"ret", "+", "-", "*", "/", "%", "<", ">", ">=", "<=", "==", "", "", "", "",
            "pop", "", "", "", "", "", "", "not", "or", "and", "!="};

    static final class Asm {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final Map<String, Integer> labels = new HashMap<>();
        final List<Object[]> fixups = new ArrayList<>();
        final String[] names;
        final int[] offsets;
        String scope;                                    // labels are local to a method

        Asm(String[] names) {
            this.names = names;
            offsets = new int[names.length];
            for (int i = 0; i < names.length; i++) short16(0);
        }

        void b(int v) { out.write(v); }
        void short16(int v) { out.write(v >> 8 & 255); out.write(v & 255); }
        void ref(String label) { fixups.add(new Object[]{out.size(), label}); short16(0); }

        int id(String name) {
            for (int i = 0; i < names.length; i++) if (names[i].equals(name)) return i;
            throw new IllegalArgumentException("no script " + name);
        }

        void script(String name, int globals, String parent, String src) {
            int sn = id(name), start = out.size();
            offsets[sn] = start;
            List<int[]> methods = new ArrayList<>();
            for (String line : src.split("\n")) {
                String[] t = line.split(";")[0].trim().split("\\s+");
                if (t[0].equals("method")) methods.add(new int[]{Integer.parseInt(t[1]), Integer.parseInt(t[3]), Integer.parseInt(t[5])});
            }
            b(globals); b(0); short16(id(parent == null ? name : parent));
            for (int m = 0; m < methods.size(); m++) {
                int[] md = methods.get(m);
                if (md[0] != m) throw new IllegalStateException(name + ": methods must be 0..n in order");
                b(md[2]); b(md[1]); ref(name + ".m" + m);
            }
            int method = -1;
            for (String line : src.split("\n")) {
                String[] t = line.split(";")[0].trim().split("\\s+");
                if (t[0].isEmpty()) continue;
                if (t[0].equals("method")) {
                    if (method >= 0) b(0);
                    method = Integer.parseInt(t[1]);
                    labels.put(name + ".m" + method, out.size());
                    scope = name + "." + method + ".";
                    continue;
                }
                for (int i = 0; i < t.length; i++) i = token(name, t, i);
            }
            b(0);
        }

        int token(String sc, String[] t, int i) {
            String s = t[i];
            int op;
            if (s.endsWith(":")) {
                if (labels.put(scope + s.substring(0, s.length() - 1), out.size()) != null) throw new IllegalStateException("label twice: " + scope + s);
                return i;
            }
            if (s.matches("-?\\d+")) { int v = Integer.parseInt(s); b(16); short16(v < 0 ? 0x8000 | -v : v); return i; }
            if (s.startsWith("#")) { b(16); short16(id(s.substring(1))); return i; }
            if (s.matches(">?[gl]\\d+")) {
                boolean set = s.startsWith(">");
                String r = set ? s.substring(1) : s;
                b(r.charAt(0) == 'g' ? (set ? 11 : 13) : (set ? 12 : 14));
                b(Integer.parseInt(r.substring(1)));
                return i;
            }
            switch (s) {
                case "jmp": b(17); ref(scope + t[i + 1]); return i + 1;
                case "jz": b(18); ref(scope + t[i + 1]); return i + 1;
                case "call": b(19); b(Integer.parseInt(t[i + 1])); return i + 1;
                case "super": b(21); b(Integer.parseInt(t[i + 1])); return i + 1;
            }
            for (op = 0; op < OPS.length; op++) if (OPS[op].equals(s)) { b(op); return i; }
            for (op = 0; op < BUILTINS.length; op++) {
                if (!BUILTINS[op].equals(s)) continue;
                if (op == 3 || op == 4) { b(30 + op); b(15); }
                else b(VALUE_BUILTINS.contains(" " + s + " ") ? 30 + op : 77 + op);
                return i;
            }
            throw new IllegalArgumentException(sc + ": unknown token " + s);
        }

        byte[] link() {
            byte[] code = out.toByteArray();
            for (int i = 0; i < names.length; i++) { code[2 * i] = (byte) (offsets[i] >> 8); code[2 * i + 1] = (byte) offsets[i]; }
            for (Object[] f : fixups) {
                Integer pos = labels.get((String) f[1]);
                if (pos == null) throw new IllegalArgumentException("no label " + f[1]);
                int at = (Integer) f[0];
                code[at] = (byte) (pos >> 8);
                code[at + 1] = (byte) (int) pos;
            }
            return code;
        }
    }

    static byte[] scripts() {
        Asm a = new Asm(SCRIPTS);
        int[] targets = {4, 3, 5, 7};
        String rank = "  6 " + RANK[RANK.length - 1] + " setStat\n";
        for (int r = RANK_TICKS.length - 1; r >= 0; r--)
            rank += "  g5 " + RANK_TICKS[r] + " < jz ranked  6 " + RANK[r] + " setStat\n";
        for (int m = 0; m < 4; m++) {
            a.script("MAP" + m, 8, null, String.format(MAP, targets[m], m == 0 ? MAP0_INTRO : STAGE_START,
                    m == 0 ? MAP0_HINT : "", m == 0 ? MAP0_END : "", rank));
        }
        a.script("PLAYER", 11, null, PLAYER);
        a.script("CREATURE", 11, null, CREATURE);
        a.script("PROP", 6, null, PROP);
        for (int w = 0; w < WEAPONS.length; w++) {
            int[] p = WEAPONS[w];
            a.script("W" + w, 11, null, String.format(WEAPON, p[0], p[1], p[2], p[3],
                    w < 5 ? PLAYER_SHOT : "", w < 5 ? PLAYER_HIT : ""));
        }
        byte[] code = a.link();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(code.length >> 8); o.write(code.length & 255);
        o.write(code, 0, code.length);
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- the maps
    // Cells: '#' wall, '.' floor, '1'-'4' corners (collision code = sprite), 'D' closed door (code 5, sprite 7),
    // '=' path (sprite 6, code 0), '^' '>' 'v' '<' route arrows (codes 6,7,8,9 on a path), 'a'-'j' route
    // junctions (codes 10-19 on a path: a up/right, b down/right, c down/left, d up/left), 'P' the start.
    static final String[] MAP0 = {
        "################",
        "#4............3#",
        "#P.............#",
        "#.......b===c..#",
        "#.......=...=..#",
        "#.......=...=..#",
        "#.......=...=..#",
        "#.......a===d..#",
        "#..............#",
        "#..............#",
        "######D#####..##",
        "#..............#",
        "#..b=======c...#",
        "#..=.......=...#",
        "#..=.......=...#",
        "#..=.......=...#",
        "#..=.......=...#",
        "#..a=======d...#",
        "#2............1#",
        "################"};
    static final String[] MAP1 = {
        "################",
        "#4.....##.....3#",
        "#......##......#",
        "#.b====##====c.#",
        "#.=....##....=.#",
        "#.=....##....=.#",
        "#.=....43....=.#",
        "#.=..........=.#",
        "#.=..........=.#",
        "#.=....P.....=.#",
        "#.=..........=.#",
        "#.=..........=.#",
        "#.=..........=.#",
        "#.=....21....=.#",
        "#.=....##....=.#",
        "#.=....##....=.#",
        "#.a====##====d.#",
        "#......##......#",
        "#2.....##.....1#",
        "################"};
    static final String[] MAP2 = {
        "################",
        "#4............3#",
        "#.b==========c.#",
        "#.=..........=.#",
        "#.a==========d.#",
        "#..............#",
        "#####.....######",
        "#..............#",
        "#......P.......#",
        "#..............#",
        "#..............#",
        "#.>..........<.#",
        "#..............#",
        "######.....#####",
        "#..............#",
        "#.b==========c.#",
        "#.=..........=.#",
        "#.a==========d.#",
        "#2............1#",
        "################"};
    static final String[] MAP3 = {
        "####################",
        "#4................3#",
        "#.b======c..b=====c#",
        "#.=......=..=.....=#",
        "#.=..##..=..=..##.=#",
        "#.=..##..=..=..##.=#",
        "#.=......=..=.....=#",
        "#.a======d..a=====d#",
        "#..................#",
        "#........P.........#",
        "#..................#",
        "#....21......21....#",
        "#....##......##....#",
        "#....43......43....#",
        "#..................#",
        "#..................#",
        "#.b======c..b=====c#",
        "#.=......=..=.....=#",
        "#.=..##..=..=..##.=#",
        "#.=..##..=..=..##.=#",
        "#.=......=..=.....=#",
        "#.a======d..a=====d#",
        "#2................1#",
        "####################"};
    // map actors: {type, cell x, cell y, facing}; type 5 creature, 6 platform, 7 special actor
    static final int[][][] ACTORS = {
        {{5, 5, 12, 3}, {5, 9, 17, 1}, {5, 10, 3, 3}, {5, 3, 15, 2}, {6, 13, 14, 0}, {7, 13, 4, 0}},
        {{5, 5, 3, 1}, {5, 13, 10, 0}, {5, 9, 16, 3}, {6, 4, 9, 0}, {7, 11, 9, 0}},
        {{5, 6, 2, 3}, {5, 9, 4, 1}, {5, 6, 15, 3}, {5, 9, 17, 1}, {5, 13, 16, 0}, {6, 3, 10, 0}, {7, 12, 10, 0}},
        {{5, 5, 2, 3}, {5, 9, 5, 0}, {5, 15, 2, 3}, {5, 12, 6, 2}, {5, 5, 16, 3}, {5, 15, 21, 1}, {5, 2, 19, 2},
         {6, 9, 14, 0}, {7, 10, 8, 0}}};

    static byte[] map(int stage, String[] art) {
        int w = art[0].length(), h = art.length, sx = 0, sy = 0;
        byte[] ground = new byte[w * h], codes = new byte[w * h];
        for (int y = 0; y < h; y++) {
            if (art[y].length() != w) throw new IllegalStateException("map " + stage + " row " + y);
            for (int x = 0; x < w; x++) {
                char c = art[y].charAt(x);
                int g = 0, k = 0;
                if (c == '#') g = k = 5;
                else if (c >= '1' && c <= '4') g = k = c - '0';
                else if (c == 'D') { g = 7; k = 5; }
                else if (c == '=') g = 6;
                else if ("^>v<".indexOf(c) >= 0) { g = 6; k = 6 + "^>v<".indexOf(c); }
                else if (c >= 'a' && c <= 'j') { g = 6; k = 10 + c - 'a'; }
                else if (c == 'P') { sx = x; sy = y; }
                ground[y * w + x] = (byte) g;
                codes[y * w + x] = (byte) k;
            }
        }
        int[][] actors = ACTORS[stage];
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        short16(o, 0);                                   // total length, patched below
        short16(o, new Asm(SCRIPTS).id("MAP" + stage));
        short16(o, w * 20); short16(o, h * 20);
        o.write(0); o.write(0);
        o.write(3);                                      // layers: ground, collision, overlay
        o.write(actors.length);
        o.write(sx); o.write(sy); o.write(0);            // start cell, facing down
        o.write(0); o.write(0); o.write(0); o.write(0);  // unused, layer flags
        layer(o, 0, w, h, ground);
        o.write(1); o.write(0); short16(o, w); short16(o, h); o.write(0);
        o.write(codes, 0, codes.length);
        o.write(actors.length);
        for (int i = 0; i < actors.length; i++) {
            int[] a = actors[i];
            int script = new Asm(SCRIPTS).id(a[0] == 5 ? "CREATURE" : "PROP");
            o.write(i + 1);                              // ids 1..n (the player is 0)
            short16(o, a[1] * 20 + 10); short16(o, a[2] * 20 + 10);
            o.write(a[3]); o.write(a[0]); o.write(a[1]); o.write(a[2]);
            o.write(0); o.write(0); o.write(0); o.write(0);
            // options: 1 collidable, 2 visible, 4 collision checks, 16 kept alive (CreatureAi expires without it)
            o.write(a[0] == 5 ? 1 | 2 | 4 | 16 : a[0] == 6 ? 1 | 2 : 2);
            o.write(0);
            o.write(2); short16(o, script);
        }
        byte[] over = new byte[w * h];
        java.util.Arrays.fill(over, (byte) 255);         // empty: no sprite
        layer(o, 2, w, h, over);
        // One byte more than MapLoader reads: the loading screen goes on when bytesRead == the total, and
        // MapLoader makes them equal itself at its very end, after the map's method 0 has set the player's script.
        o.write(0);
        byte[] b = o.toByteArray();
        b[0] = (byte) (b.length >> 8); b[1] = (byte) b.length;
        return b;
    }

    static void layer(ByteArrayOutputStream o, int type, int w, int h, byte[] cells) {
        o.write(type); o.write(0); short16(o, w); short16(o, h);
        o.write(8);
        for (int v = 0; v < 8; v++) o.write(v);          // value v -> sprite v
        for (int v = 0; v < 8; v++) { o.write(0); o.write(0); }   // no animated tiles
        o.write(cells, 0, cells.length);
    }

    static void short16(ByteArrayOutputStream o, int v) { o.write(v >> 8 & 255); o.write(v & 255); }

    static void write(File dir) throws Exception {
        dir.mkdirs();
        save(new File(dir, "script.bin"), scripts());
        String[][] arts = {MAP0, MAP1, MAP2, MAP3};
        for (int m = 0; m < 4; m++) save(new File(dir, "map" + m + ".bin"), map(m, arts[m]));
    }

    static void save(File f, byte[] b) throws Exception {
        try (FileOutputStream o = new FileOutputStream(f)) { o.write(b); }
    }
}
