// Stand-in for the Nokia UI API (no registry serves it): the Nokia drawing calls the game makes,
// done by DirectUtils through MIDP's own Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Nokia's interface declares more methods, constants.
 */
public interface DirectGraphics {
    /** manipulation 8192 draws the image mirrored left to right */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);

    /** format 4444: one short a pixel, 4 bits each of alpha, red, green, blue */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width,
            int height, int manipulation, int format);
}
