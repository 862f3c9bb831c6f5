/*
 * Stand-in for the phone's Nokia UI API, written over MIDP 2.0 so that the
 * MIDlet runs in MicroEmulator. On a Nokia phone this interface is the phone's.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Drawing beyond MIDP's Graphics: turned images and 16-bit pixels.
 */
public interface DirectGraphics {

    /** Pixels as shorts: 4 bits each of alpha, red, green and blue. */
    int TYPE_USHORT_4444_ARGB = 4444;

    /**
     * Draws the image turned by manipulation degrees (0, 90, 180 or 270).
     */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /**
     * Draws width x height pixels of the given format, taken from offset
     * on with scanlength pixels from row to row, at x, y.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format);
}
