/*
 * Stand-in for the Nokia UI API type com.nokia.mid.ui.DirectGraphics, which no registry serves.
 * Written for this game from its own calls, on MIDP 2.0 Graphics: drawImage with the flip flags
 * (drawRegion) and drawPixels of ARGB 4444 pixels (drawRGB).
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    private static final int FLIP_HORIZONTAL = 0x2000;
    private static final int FLIP_VERTICAL = 0x4000;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Rotation values (90, 180, 270) are ignored here, unlike Nokia's DirectGraphics, which
     * rotates by them.
     */
    private static int transform(int manipulation) {
        boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & FLIP_VERTICAL) != 0;
        if (h && v) {
            return Sprite.TRANS_ROT180;
        }
        if (h) {
            return Sprite.TRANS_MIRROR;
        }
        return v ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform(manipulation), x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * The format argument is ignored and pixels are always read as ARGB 4444, unlike Nokia, which
     * takes other formats too.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
            int y, int width, int height, int manipulation, int format) {
        boolean h = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean v = (manipulation & FLIP_VERTICAL) != 0;
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                int a = transparency ? (p >> 12) & 0xF : 0xF;
                int argb = (a * 0x11) << 24 | ((p >> 8) & 0xF) * 0x11 << 16
                        | ((p >> 4) & 0xF) * 0x11 << 8 | (p & 0xF) * 0x11;
                rgb[(v ? height - 1 - row : row) * width + (h ? width - 1 - col : col)] = argb;
            }
        }
        g.drawRGB(rgb, 0, width, x, y, width, height, transparency);
    }
}
