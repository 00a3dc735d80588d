/*
 * Pairs each printer text role with a font name and size, both kept as strings.
 */
package com.quanetec.prestamistapp2.enums;

public enum PrinterFont {
    /**
     * TITLE and BODY share a font name and differ only in size.
     */
    TITLE("7", "1"),
    BODY("7", "0"),
    FOOTER("0", "0");

    private String fontName;
    private String fontSize;

    PrinterFont (String fontName, String fontSize) {
        this.fontName = fontName;
        this.fontSize = fontSize;
    }

    public String getFontName() {
        return fontName;
    }

    public String getFontSize() {
        return fontSize;
    }
}
