// Stand-in for the Nokia UI API (no registry serves it): DirectUtils, drawing through MIDP's own Graphics and Image.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform = Sprite.TRANS_NONE;
                // Only horizontal flip is applied; the Nokia API also honours vertical flip and
                // rotations.
                if ((manipulation & 8192) != 0) {
                    transform = Sprite.TRANS_MIRROR;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }

            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
                    int width, int height, int manipulation, int format) {
                int[] argb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col];
                        // Pixels are always read as 4444 ARGB, ignoring format and manipulation,
                        // unlike the Nokia API.
                        int c = (p >> 12 & 0xf) << 24 | (p >> 8 & 0xf) << 16 | (p >> 4 & 0xf) << 8 | p & 0xf;
                        argb[row * width + col] = c * 17;
                    }
                }
                g.drawRGB(argb, 0, width, x, y, width, height, transparency);
            }
        };
    }

    /** a mutable image filled with the colour argb (MIDP's mutable images have no alpha) */
    public static Image createImage(int width, int height, int argb) {
        Image img = Image.createImage(width, height);
        Graphics g = img.getGraphics();
        g.setColor(argb);
        g.fillRect(0, 0, width, height);
        return img;
    }
}
