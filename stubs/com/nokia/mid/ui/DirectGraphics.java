/*
 * Stand-in for the phone's own API (Nokia UI), on top of MicroEmulator's MIDP: drawing with
 * flips and rotations, and pixels in the 4444 ARGB format, handed on to the wrapped Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    /**
     * MIDP transforms for a rotation of 0, 90, 180 and 270 degrees counter-clockwise, without and
     * with a horizontal flip before it.
     */
    private static final int[] turns = {Sprite.TRANS_NONE, Sprite.TRANS_ROT270, Sprite.TRANS_ROT180, Sprite.TRANS_ROT90};
    private static final int[] mirroredTurns = {Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90};
    private Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * manipulation: 0x2000 flips horizontally, 0x4000 vertically, and 90, 180 or 270 rotate
     * counter-clockwise after the flips. A vertical flip is a horizontal one turned by 180.
     */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & 0x2000) != 0;
        boolean flipV = (manipulation & 0x4000) != 0;
        int turn = ((manipulation & 0x1FFF) / 90 + (flipV ? 2 : 0)) % 4;
        int transform = flipH != flipV ? mirroredTurns[turn] : turns[turn];
        this.graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * Without transparency every pixel is drawn opaque. The pixels go through an RGB image, so
     * they are clipped and blended like any image.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; ++row) {
            for (int column = 0; column < width; ++column) {
                int pixel = pixels[offset + row * scanlength + column];
                int alpha = transparency ? (pixel >> 12 & 15) * 17 : 255;
                argb[row * width + column] = alpha << 24 | (pixel >> 8 & 15) * 0x110000 | (pixel >> 4 & 15) * 0x1100 | (pixel & 15) * 0x11;
            }
        }
        this.drawImage(Image.createRGBImage(argb, width, height, true), x, y, 0, manipulation);
    }

    /**
     * Reads back what the wrapped Graphics has drawn: MicroEmulator's Graphics names its target
     * image in getImage(), which MIDP itself does not offer.
     */
    public void getPixels(short[] pixels, int offset, int scanlength, int x, int y, int width, int height, int format) {
        int[] argb = new int[width * height];
        try {
            Image target = (Image) this.graphics.getClass().getMethod("getImage", new Class[0]).invoke(this.graphics, new Object[0]);
            target.getRGB(argb, 0, width, x, y, width, height);
        }
        catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        for (int row = 0; row < height; ++row) {
            for (int column = 0; column < width; ++column) {
                int pixel = argb[row * width + column];
                pixels[offset + row * scanlength + column] = (short)((pixel >>> 28) << 12 | (pixel >> 20 & 15) << 8 | (pixel >> 12 & 15) << 4 | (pixel >> 4 & 15));
            }
        }
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        int color = this.graphics.getColor();
        this.graphics.setColor(argb);
        this.graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        this.graphics.setColor(color);
    }
}
