/*
 * ESC a sets alignment (0 left, 1 centre, 2 right) and ESC E turns bold on or off. ESC ! sets the
 * print mode, with 0x10 for double height and 0 for normal, and ESC 3 sets line spacing in dots.
 */
package com.quanetec.prestamistapp2.utils;

/**
 * ESC/POS commands sent by PrintRenderUtils.
 */
public class PrinterCommands {
    public static final byte[] TXT_ALIGN_LT = {0x1B, 0x61, 0x00};
    public static final byte[] TXT_ALIGN_CT = {0x1B, 0x61, 0x01};
    public static final byte[] TXT_ALIGN_RT = {0x1B, 0x61, 0x02};
    public static final byte[] TXT_BOLD_ON = {0x1B, 0x45, 0x01};
    public static final byte[] TXT_BOLD_OFF = {0x1B, 0x45, 0x00};
    public static final byte[] TXT_2HEIGHT = {0x1B, 0x21, 0x10};
    public static final byte[] TXT_NORMAL = {0x1B, 0x21, 0x00};
    public static final byte[] LINE_SPACE_30 = {0x1B, 0x33, 30};
}
