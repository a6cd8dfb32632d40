// Stand-in for the label printer SDK's PrinterConstants (the printer is a device): the enums the
// plugin names.
package com.printer.sdk;

public class PrinterConstants {
    public enum LablePaperType { Size_58mm, Size_80mm }

    public enum PAlign { START, CENTER, END, NONE }

    public enum LableFontSize { Size_16, Size_24, Size_32, Size_48, Size_64, Size_72, Size_96 }

    public enum PRotate { Rotate_0, Rotate_90, Rotate_180, Rotate_270 }

    public enum PBarcodeType { CODE128, JAN3_EAN13, JAN8_EAN8, CODE93, ITF, UPC_E, UPC_A }
}
