/*
 * Stand-in for the phone's own API (Nokia UI), on top of MicroEmulator's MIDP: mutable images
 * with an alpha channel, and the DirectGraphics of a Graphics.
 */
package com.nokia.mid.ui;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {
    /**
     * MicroEmulator's mutable images have no alpha channel, so the new image gets an ARGB buffer,
     * filled with argb, in place of its own.
     */
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        BufferedImage buffer = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                buffer.setRGB(x, y, argb);
            }
        }
        try {
            Field field = image.getClass().getDeclaredField("img");
            field.setAccessible(true);
            field.set(image, buffer);
        }
        catch (Exception exception) {
            throw new RuntimeException(exception.toString());
        }
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
