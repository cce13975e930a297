package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the phone's Nokia UI API: a DirectGraphics that draws through MIDP 2.0
 * Graphics.drawRegion.
 */
public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {

            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                // The whole image, mirrored when FLIP_HORIZONTAL is asked for.
                int transform = Sprite.TRANS_NONE;
                if ((manipulation & FLIP_HORIZONTAL) != 0) {
                    transform = Sprite.TRANS_MIRROR;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
            }
        };
    }
}
