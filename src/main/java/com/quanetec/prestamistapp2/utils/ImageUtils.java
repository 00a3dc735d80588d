/*
 * Prepares images for the receipt printer: resizing, and turning a bitmap into a 1-bit ESC/POS
 * raster command.
 */
package com.quanetec.prestamistapp2.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ImageUtils {

    public static Bitmap resizeBitmap(Bitmap image, int alto, int ancho) {
        // Takes the height before the width, the reverse of createScaledBitmap. Scaling without
        // filtering keeps hard edges for the 1-bit threshold.
        return Bitmap.createScaledBitmap(image, ancho, alto, false);
    }

    /**
     * ESC/POS raster image (GS v 0): one bit a pixel, set for dark opaque pixels, rows padded to
     * whole bytes.
     */
    public static byte[] decodeBitmap(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        // Each row is rounded up to whole bytes. An image 100 px wide needs 13 bytes per row, with
        // 4 padding bits left white, and 50 rows make 8 + 650 = 658 bytes.
        int bytesPerRow = (width + 7) / 8;
        byte[] command = new byte[8 + bytesPerRow * height];
        command[0] = 0x1D;
        command[1] = 0x76;
        command[2] = 0x30;
        command[3] = 0x00;
        command[4] = (byte) (bytesPerRow & 0xFF);
        command[5] = (byte) (bytesPerRow >> 8);
        command[6] = (byte) (height & 0xFF);
        command[7] = (byte) (height >> 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = image.getPixel(x, y);
                int gray = (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
                // Transparent pixels stay white. For pixel x=10, y=2 of that image, bit 0x20 of
                // byte 8 + 26 + 1 = 35 is set.
                if (Color.alpha(color) > 127 && gray < 128) {
                    command[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return command;
    }
}
