/*
 * Stand-in for the phone's Nokia UI API, written over MIDP 2.0 so that the
 * MIDlet runs in MicroEmulator. On a Nokia phone this class is the phone's.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Hands out the DirectGraphics of a Graphics.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new MidpDirectGraphics(g);
    }

    /** DirectGraphics drawn with MIDP 2.0's Graphics. */
    private static class MidpDirectGraphics implements DirectGraphics {
        private Graphics g;

        MidpDirectGraphics(Graphics g) {
            this.g = g;
        }

        public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
            int transform = Sprite.TRANS_NONE;
            if (manipulation == 90) {
                transform = Sprite.TRANS_ROT90;
            } else if (manipulation == 180) {
                transform = Sprite.TRANS_ROT180;
            } else if (manipulation == 270) {
                transform = Sprite.TRANS_ROT270;
            }
            if (anchor == 0) {
                anchor = Graphics.TOP | Graphics.LEFT;
            }
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
        }

        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                               int x, int y, int width, int height, int manipulation, int format) {
            if (format != TYPE_USHORT_4444_ARGB) {
                throw new IllegalArgumentException("format " + format);
            }
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    argb[row * width + col] = expand(pixels[offset + row * scanlength + col]);
                }
            }
            g.drawRGB(argb, 0, width, x, y, width, height, transparency);
        }

        /** Each 4-bit channel n becomes the 8-bit n * 17. */
        private static int expand(int p) {
            int a = (p >> 12) & 0xf;
            int r = (p >> 8) & 0xf;
            int gr = (p >> 4) & 0xf;
            int b = p & 0xf;
            return (a * 17) << 24 | (r * 17) << 16 | (gr * 17) << 8 | (b * 17);
        }
    }
}
