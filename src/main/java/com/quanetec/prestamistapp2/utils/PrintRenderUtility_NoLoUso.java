/*
 * Builds ticket text into one shared string buffer, padding and aligning each piece to a
 * configurable character width, and encodes a bitmap into 24-row bands of column bytes. Most text
 * methods append to print_out_text and return a string: some return only the new piece, others the
 * whole buffer, and right() never appends. Widths are measured on text after clean() strips
 * markers, so markers left in the output do not count toward alignment. The buffer grows until
 * clear() is called, and getPrintText() reads it without resetting it.
 */
package com.quanetec.prestamistapp2.utils;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PrintRenderUtility_NoLoUso {

    public static byte[] PRINTER_PRINT_CENTER = { 0x1B, 0x61, 0x01 };
    public static byte[] PRINTER_PRINT_LEFT = { 0x1B, 0x61, 0x00 };
    public static byte[] FONT_BOLD = { 0x1B, 0x45, 0x01 };


    private static final byte[] PRINTER_SELECT_BIT_IMAGE_MODE = { 0x1B, 0x2A,
            33 };
    private final byte ESC_CHAR = 0x1B;
    private final byte[] PRINTER_SET_LINE_SPACE_24 = new byte[] { ESC_CHAR, 0x33,
            24 };
    private final byte BYTE_LF = 0x0A;
    private final byte[] PRINTER_PRINT_AND_FEED = new byte[] { ESC_CHAR, 0x64 };

    /**
     * Line width in characters that every padding calculation is measured against; setCharLen
     * changes it for later calls only.
     */
    private int char_len;
    private String print_out_text = "";

    public PrintRenderUtility_NoLoUso(int char_len) {
        this.char_len = char_len;
    }

    //region Basic Util

    private String TAG = getClass().getName();

    /**
     * Pads txt on the right to len characters, so left("ab", 5) appends "ab   ", and returns the
     * whole buffer rather than the piece.
     */
    public String left(String txt, int len){
        txt = String.format("%1$-" + len + "s", txt);
        this.print_out_text += txt;
        return this.print_out_text;
    }

    public String right(String txt) {
        return right(txt, this.char_len);
    }

    /**
     * Right-aligns txt in a field of len characters without touching the buffer; text longer than
     * len is kept whole, not cut.
     */
    public String right(String txt, int len){
        return String.format("%" + len + "s", txt);
    }


    public String left(String txt)
    {
        this.print_out_text+= txt + "\r\n";
        return txt;
    }

    public String plaint(String txt){
        this.print_out_text+= txt;
        return txt;
    }

    /**
     * The right field is char_len minus the cleaned length of text1: with char_len 32 and "Total:"
     * text2 is right-aligned in 26, ending at column 32 before CRLF. text1 itself is written
     * uncleaned.
     */
    public String twoColumns(String text1, String text2)
    {
        String txt = "";
        int right_chars_len = this.char_len - this.clean(text1).length();
        txt = text1 + right(this.clean(text2), right_chars_len) + "\r\n";
        this.print_out_text+= txt;
        return txt;
    }

    public String twoColumns(String text1, String text2, int rightSpace)
    {
        String txt = "";
        // rightSpace leaves that many characters free at the line end: char_len 32, rightSpace 2
        // and "Total:" give a 24-wide field.
        int right_chars_len = this.char_len - rightSpace - this.clean(text1).length();
        txt = text1 + right(this.clean(text2), right_chars_len) + "\r\n";
        this.print_out_text+= txt;
        return txt;
    }

    public String center(String txt, int padd_left)
    {
        // Half the space left after padd_left and the cleaned text, floored and at least 1:
        // char_len 32 and "Titulo" give (32 - 6) / 2 = 13 spaces. padd_left only shrinks this
        // padding and adds no spaces itself.
        int len = this.char_len - padd_left - this.clean(txt).length();
        len = len/2;
        if(len < 1)
            len = 1;
        txt = right(" ", len) + txt + "\r\n";
        this.print_out_text+= txt;
        return txt;
    }

    public String center(String txt)
    {
        return this.center(txt, 0);
    }

    public String lineDivider()
    {
        // Right-aligns one dash in a char_len field, then the padding spaces become dashes, giving
        // exactly char_len dashes.
        String txt = String.format("%" + this.char_len + "s", "-");
        txt = txt.replace(" ", "-");
        txt += "\r\n";
        this.print_out_text+= txt;
        return txt;
    }

    public void clear(){
        this.print_out_text = "";
    }

    public String line(){
        // A bare LF, unlike the CRLF used elsewhere.
        this.print_out_text += "\n";
        return this.print_out_text;
    }

    public String getPrintText()
    {
        Log.d(TAG, "\nPrint:" + this.print_out_text + "\n");
        return this.print_out_text;
    }

    public String clean(String txt)
    {
        // Removes "%%", "{b}" and "{b1}" and trims; callers use the result for measuring and for
        // the right-hand text.
        txt = txt.replace("%%","");
        if (txt != null) {
            txt = txt.replace("{b}", "").replace("{b1}", "").trim();
        }
        Log.d(TAG, "Print clean: " + txt);
        return txt;
    }



    public void setCharLen(int val){
        this.char_len = val;
    }



    /**
     * Specific methods
     */

    public void printImage(Bitmap bitmap){
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Width goes out as two bytes, low then high: 300 becomes 44 and 1.
        byte[] bytes = new byte[] {
                (byte) (width & 0x00ff),
                (byte) ((width & 0xff00) >> 8)
        };

        int[] pixels = new int[width*height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Each pass covers 24 rows in its own buffer: line spacing, bit image mode, width bytes,
        // three bytes per column and a line feed. A height that is not a multiple of 24 pads the
        // last band with white.
        for (int h = 0; h < height; h+=24) {

            ByteArrayOutputStream stream = new ByteArrayOutputStream();

            writeToPrinterBuffer(stream, PRINTER_SET_LINE_SPACE_24);
            writeToPrinterBuffer(stream, PRINTER_SELECT_BIT_IMAGE_MODE);
            writeToPrinterBuffer(stream, bytes);

            for (int w = 0; w < width; w++) {
                // Byte 0 holds rows h to h+7, byte 1 rows h+8 to h+15, byte 2 rows h+16 to h+23,
                // the topmost row of each group in bit 7.
                byte[] px_bytes = new byte[] { 0, 0, 0 };

                for (int ph = 0; ph < 8; ph++) {
                    // Rows past the bottom of the bitmap count as white
                    int[] argb = new int[] {
                            ph + h < bitmap.getHeight() ? bitmap.getPixel(w, ph + h) : 0xFFFFFFFF,
                            ph + 8 + h < bitmap.getHeight() ? bitmap.getPixel(w, ph + 8 + h) : 0xFFFFFFFF,
                            ph + 16 + h < bitmap.getHeight() ? bitmap.getPixel(w, ph + 16 + h) : 0xFFFFFFFF,
                    };

                    // Only a pixel exactly equal to opaque black sets a bit; dark grey prints
                    // blank.
                    boolean[] pixels_argb = new boolean[] {
                            argb[0] == 0xFF000000, argb[1] == 0xFF000000, argb[2] == 0xFF000000
                    };

                    final int bit = 7 - ph;

                    if(pixels_argb[0])
                        px_bytes[0] |= 1 << bit;
                    if(pixels_argb[1])
                        px_bytes[1] |= 1 << bit;
                    if(pixels_argb[2])
                        px_bytes[2] |= 1 << bit;
                }

                writeToPrinterBuffer(stream, px_bytes);
            }

            addLineFeed(stream, 1);
        }
    }

    private void addLineFeed(ByteArrayOutputStream stream, int lines) {
        try {
            // More than one line writes the print-and-feed command plus the count, which
            // stream.write(int) cuts to its low 8 bits.
            if(lines <= 1) {
                stream.write(BYTE_LF);
            } else {
                stream.write(PRINTER_PRINT_AND_FEED);
                stream.write(lines);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void writeToPrinterBuffer(ByteArrayOutputStream stream, byte[] bytes) {
        try {
            stream.write(bytes);
        } catch (IOException e) {
            Log.d(TAG, "IO Exception while writing printer data to buffer.", e);
        }
    }
    //endregion
}
