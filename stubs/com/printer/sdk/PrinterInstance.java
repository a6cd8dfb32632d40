// Stand-in for the label printer SDK's PrinterInstance (the printer is a device): it keeps the page
// that the drawing calls build, prints it to standard output, and reports connection messages and
// status from its own state.
package com.printer.sdk;

import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrinterInstance {
    private final BluetoothDevice device;
    private final Handler handler;
    private boolean connected;
    /** The current page: one line a drawing or setup call, with its name and arguments. */
    public List<String> page = new ArrayList<String>();
    /** 0 normal, -2 paper out, -3 paper low, -4 cover open; only a test changes it. */
    public int status = 0;

    private PrinterInstance(BluetoothDevice device, Handler handler) {
        this.device = device;
        this.handler = handler;
    }

    public static PrinterInstance getPrinterInstance(BluetoothDevice device, Handler handler) {
        return new PrinterInstance(device, handler);
    }

    /** Connects to a paired device: 101 to the handler when connected, 102 when not, 104 with no device. */
    public boolean openConnection() {
        connected = device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
        handler.obtainMessage(device == null ? 104 : connected ? 101 : 102).sendToTarget();
        return connected;
    }

    public void closeConnection() {
        connected = false;
        handler.obtainMessage(103).sendToTarget();
    }

    private void draw(String name, Object... args) {
        page.add(name + " " + Arrays.toString(args));
    }

    public void pageSetup(PrinterConstants.LablePaperType paperType, int width, int height) {
        draw("pageSetup", paperType, width, height);
    }

    public void drawLine(int lineWidth, int x0, int y0, int x1, int y1, boolean fullline) {
        draw("drawLine", lineWidth, x0, y0, x1, y1, fullline);
    }

    public void drawBorder(int lineWidth, int x0, int y0, int x1, int y1) {
        draw("drawBorder", lineWidth, x0, y0, x1, y1);
    }

    public void drawText(int x0, int y0, int x1, int y1, PrinterConstants.PAlign xAlign,
            PrinterConstants.PAlign yAlign, String text, PrinterConstants.LableFontSize fontSize, int bold,
            int reverse, int underline, int deleteline, PrinterConstants.PRotate rotate) {
        draw("drawText", x0, y0, x1, y1, xAlign, yAlign, text, fontSize, bold, reverse, underline, deleteline,
                rotate);
    }

    public void drawBarCode(int x0, int y0, int x1, int y1, PrinterConstants.PAlign xAlign,
            PrinterConstants.PAlign yAlign, int startX, int startY, String text, PrinterConstants.PBarcodeType type,
            int lineWidth, int height, PrinterConstants.PRotate rotate) {
        draw("drawBarCode", x0, y0, x1, y1, xAlign, yAlign, startX, startY, text, type, lineWidth, height, rotate);
    }

    public void drawQrCode(int x0, int y0, String text, PrinterConstants.PRotate rotate, int ver, int lel) {
        draw("drawQrCode", x0, y0, text, rotate, ver, lel);
    }

    public void drawGraphic(int x0, int y0, int width, int height, Bitmap bitmap) {
        draw("drawGraphic", x0, y0, width, height,
                bitmap == null ? null : bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /** Prints the current page and starts a new one. */
    public void print(PrinterConstants.PRotate rotate, int skip) {
        System.out.println("printed page " + rotate + " skip " + skip);
        for (String line : page) {
            System.out.println("  " + line);
        }
        page = new ArrayList<String>();
    }

    public void ringBuzzer(int time) {
        System.out.println("ringBuzzer " + time);
    }

    public void cutPaper(int cutterType, int n) {
        System.out.println("cutPaper " + cutterType + " " + n);
    }

    public int getCurrentStatus() {
        return connected ? status : -1;
    }

    public int getPrintingStatus(StringBuffer info, int timeout) {
        if (!connected) {
            return -5;
        }
        return status == -2 ? -3 : status == -4 ? -4 : 0;
    }

    public boolean isPaperOut() {
        return status == -2;
    }

    public boolean isPaperWillOut() {
        return status == -3;
    }
}
