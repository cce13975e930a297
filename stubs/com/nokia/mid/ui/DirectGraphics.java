package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the phone's Nokia UI API: drawing with a manipulation such as a horizontal flip.
 */
public interface DirectGraphics {

    int FLIP_HORIZONTAL = 8192;

    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
