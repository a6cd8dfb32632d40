/*
 * Checks the Bluetooth print plugin's channel handling under Robolectric by driving it through
 * BluetoothPrintExample.Engine, which keeps the channel handler and collects each call's replies.
 * Most tests first pair and connect a printer through connectedPage, then send drawing or status
 * calls and compare two things: the reply maps (code and msg) and the lines the printer object
 * records in its page list. Replies that arrive later, such as connect's, come through the main
 * looper, so tests call await or idle the looper before checking them. setUp builds a fresh Engine
 * for each test, so tests share no plugin or printer state.
 */
package com.oblerex.bluetooth_print_flutter_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrintFlutterPluginTest {
    /**
     * Upper-case hex on purpose: the same address in lower case is answered 15000 in
     * connectChecksTheAddressAtOnce.
     */
    private static final String PAIRED = "00:11:22:AA:BB:CC";
    /**
     * Starts unbonded because only Engine.bond sets a bond state on it.
     */
    private static final String UNPAIRED = "11:22:33:44:55:66";
    private BluetoothPrintExample.Engine engine;

    @Before
    public void setUp() {
        // The Engine constructor grants BLUETOOTH_CONNECT and attaches the plugin to both engine
        // and activity, so the channel already has the plugin as its handler here.
        engine = new BluetoothPrintExample.Engine();
    }

    /**
     * Even indexes are keys and odd ones their values, so args("x0", 1, "y0", 2) gives {x0=1,
     * y0=2}; no arguments give an empty map rather than null.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * code is an Object so the same helper builds the Boolean-coded replies of isPaperOut and
     * isPaperWillOut.
     */
    private static Map<String, Object> reply(Object code, String msg) {
        return args("code", code, "msg", msg);
    }

    /**
     * The returned list belongs to this call only: replies given during the call are already in
     * it, later ones are added when the looper runs.
     */
    private List<Object> call(String method, Object... keysAndValues) {
        return engine.call(method, args(keysAndValues));
    }

    /**
     * Waits up to two seconds; an unpaired address gets no reply in that time, so the list comes
     * back empty.
     */
    private List<Object> connect(String address) throws InterruptedException {
        call("connect", "devicesAddress", address);
        return engine.await();
    }

    /**
     * Bonding first makes openConnection see BOND_BONDED and report 101. The returned list is the
     * printer's current page, which print replaces with a new list, so it is only valid until the
     * next print.
     */
    private List<String> connectedPage() throws InterruptedException {
        engine.bond(PAIRED, BluetoothDevice.BOND_BONDED);
        assertEquals(List.of(reply(101, "链接成功")), connect(PAIRED));
        return engine.plugin.myPrinter.page;
    }

    @Test
    public void lifeCycleRegistersAndClearsTheChannelHandler() {
        assertSame(engine.plugin, engine.handlers.get(BluetoothPrintExample.CHANNEL));
        // A configuration change detaches and reattaches with a new activity; the handler must
        // keep answering afterwards.
        engine.plugin.onDetachedFromActivityForConfigChanges();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        engine.plugin.onReattachedToActivityForConfigChanges(() -> next);
        // No printer has been connected yet, so the status call answers -10 instead of a printer
        // status.
        assertEquals(List.of(reply(-10, "打印机通信异常1")), call("getCurrentStatus"));
        // Detaching sets a null handler, which the Engine turns into removing the channel's entry.
        engine.plugin.onDetachedFromEngine(engine.binding);
        assertNull(engine.handlers.get(BluetoothPrintExample.CHANNEL));
    }

    @Test
    public void connectChecksTheAddressAtOnce() {
        // Both a lower-case address and a missing one are rejected at once, before any pairing or
        // connecting.
        assertEquals(List.of(reply(15000, "无效的MAC地址")), call("connect", "devicesAddress", "00:11:22:aa:bb:cc"));
        assertEquals(List.of(reply(15000, "无效的MAC地址")), call("connect"));
    }

    @Test
    public void connectToAPairedPrinterAnswersLaterThroughTheHandler() throws InterruptedException {
        connectedPage();
        assertTrue(engine.plugin.isConnected);
        // The printer reports the connection closed after "connect" was answered: no second reply.
        engine.plugin.myPrinter.closeConnection();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(reply(101, "链接成功")), engine.replies);
        assertFalse(engine.plugin.isConnected);
    }

    @Test
    public void connectIsAnsweredWhenAnotherCallComesFirst() throws InterruptedException {
        engine.bond(PAIRED, BluetoothDevice.BOND_BONDED);
        List<Object> connect = call("connect", "devicesAddress", PAIRED);
        // call rebinds engine.replies to pageSetup's list, so the next line points it back at
        // connect's list for await to watch.
        List<Object> pageSetup = call("pageSetup", "paperWidth", "58mm", "pageWidth", 384, "pageHeight", 240);
        engine.replies = connect;
        assertEquals(List.of(reply(101, "链接成功")), engine.await());
        // A disconnect reported later answers no call again.
        engine.plugin.myPrinter.closeConnection();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(reply(101, "链接成功")), connect);
        assertEquals(List.of(reply(0, "创建成功")), pageSetup);
        assertFalse(engine.plugin.isConnected);
    }

    @Test
    public void connectToAnUnpairedPrinterPairsFirst() throws InterruptedException {
        // Nothing is answered while the device is unpaired; the later bond broadcast starts the
        // connection that answers 101.
        assertEquals(List.of(), connect(UNPAIRED));
        engine.bond(UNPAIRED, BluetoothDevice.BOND_BONDED);
        assertEquals(List.of(reply(101, "链接成功")), engine.await());
    }

    @Test
    public void aFailedPairingEndsTheWaitWithoutConnecting() throws InterruptedException {
        connect(UNPAIRED);
        // BOND_NONE ends the wait with 102, and the BOND_BONDED that follows adds no 101, so the
        // list holds exactly one reply.
        engine.bond(UNPAIRED, BluetoothDevice.BOND_NONE);
        engine.bond(UNPAIRED, BluetoothDevice.BOND_BONDED);
        assertEquals(List.of(reply(102, "链接失败")), engine.await());
    }

    @Test
    public void closeTwice() throws InterruptedException {
        connectedPage();
        // The first close is answered through the printer's 103 message and clears myPrinter; the
        // second finds no printer and is answered at once with a different msg.
        call("close");
        assertEquals(List.of(reply(103, "连接被关闭")), engine.await());
        assertNull(engine.plugin.myPrinter);
        assertEquals(List.of(reply(103, "链接已关闭")), call("close"));
    }

    @Test
    public void pageSetupSelectsThePaperSize() throws InterruptedException {
        List<String> page = connectedPage();
        // pageHeight is sent as the string "240" yet is recorded as the number 240, and "100mm" is
        // recorded as Size_80mm.
        assertEquals(List.of(reply(0, "创建成功")),
                call("pageSetup", "paperWidth", "58mm", "pageWidth", 384, "pageHeight", "240"));
        call("pageSetup", "paperWidth", "100mm", "pageWidth", 576, "pageHeight", 300);
        assertEquals(List.of("pageSetup [Size_58mm, 384, 240]", "pageSetup [Size_80mm, 576, 300]"), page);
    }

    @Test
    public void drawLineAndBorderPassStartCoordinatesFirst() throws InterruptedException {
        List<String> page = connectedPage();
        // The key is spelled isSolidLinetrue; its false ends up as drawLine's last argument.
        call("drawLine", "lineWidth", 2, "x0", 1, "y0", 2, "x1", 3, "y1", 4, "isSolidLinetrue", false);
        assertEquals(List.of(reply(0, "创建成功")), call("drawBorder", "lineWidth", 1, "x0", 5, "y0", 6, "x1", 7, "y1", 8));
        assertEquals(List.of("drawLine [2, 1, 2, 3, 4, false]", "drawBorder [1, 5, 6, 7, 8]"), page);
    }

    private List<Object> drawText(String xAlign, String yAlign, int fontSize, int rotate) {
        return call("drawText", "x0", 0, "y0", 1, "x1", 2, "y1", 3, "text", "Hi", "bold", 1, "reverse", 0,
                "underline", 1, "deleteline", 0, "xAlign", xAlign, "yAlign", yAlign, "fontSize", fontSize,
                "rotate", rotate);
    }

    @Test
    public void drawTextMapsAlignmentFontSizeAndRotation() throws InterruptedException {
        List<String> page = connectedPage();
        assertEquals(List.of(reply(0, "创建成功")), drawText("END", "CENTER", 48, 270));
        // Traced through the expected page: LEFT becomes NONE, fontSize 20 becomes Size_16 and
        // rotate 45 becomes Rotate_0, while 48 and 270 map straight to Size_48 and Rotate_270.
        drawText("LEFT", "START", 20, 45);
        assertEquals(List.of("drawText [0, 1, 2, 3, END, CENTER, Hi, Size_48, 1, 0, 1, 0, Rotate_270]",
                "drawText [0, 1, 2, 3, NONE, START, Hi, Size_16, 1, 0, 1, 0, Rotate_0]"), page);
    }

    private List<Object> drawBarCode(String type) {
        return call("drawBarCode", "x0", 0, "y0", 1, "x1", 2, "y1", 3, "xAlign", "START", "yAlign", "END",
                "start_x", 4, "start_y", 5, "text", "12345670", "type", type, "linewidth", 2, "height", 60,
                "rotate", 90);
    }

    @Test
    public void drawBarCodeMapsTheTypeAndFallsBackToCode128() throws InterruptedException {
        List<String> page = connectedPage();
        assertEquals(List.of(reply(0, "创建成功")), drawBarCode("JAN8_EAN8"));
        // "QR" is not a barcode type, so the recorded type falls back to CODE128.
        drawBarCode("QR");
        assertEquals(List.of("drawBarCode [0, 1, 2, 3, START, END, 4, 5, 12345670, JAN8_EAN8, 2, 60, Rotate_90]",
                "drawBarCode [0, 1, 2, 3, START, END, 4, 5, 12345670, CODE128, 2, 60, Rotate_90]"), page);
    }

    @Test
    public void drawQrCode() throws InterruptedException {
        List<String> page = connectedPage();
        assertEquals(List.of(reply(0, "创建成功")),
                call("drawQrCode", "x0", 7, "y0", 8, "text", "hello", "rotate", 180, "ver", 3, "lel", 1));
        assertEquals(List.of("drawQrCode [7, 8, hello, Rotate_180, 3, 1]"), page);
    }

    @Test
    public void drawGraphicDecodesTheDataUri() throws InterruptedException {
        List<String> page = connectedPage();
        // The recorded size 4x3 is the decoded bitmap's own size, separate from the requested
        // 40x30, which shows the data-URI prefix is removed before the Base64 is decoded.
        Bitmap bitmap = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        String bmp = "data:image/png;base64," + BluetoothPrintFlutterPlugin.bitmaptoString(bitmap, 100);
        assertEquals(List.of(reply(0, "创建成功")),
                call("drawGraphic", "x0", 1, "y0", 2, "bmp", bmp, "bmp_size_x", 40, "bmp_size_y", 30));
        assertEquals(List.of("drawGraphic [1, 2, 40, 30, 4x3]"), page);
    }

    @Test
    public void printSendsThePageAndStartsANewOne() throws InterruptedException {
        connectedPage();
        call("drawQrCode", "x0", 7, "y0", 8, "text", "hello", "rotate", 0, "ver", 3, "lel", 1);
        // print writes the page to standard output, so output is captured here and restored in
        // finally even when the assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(List.of(reply(0, "创建成功")), call("print", "rotate", 90, "skip", 1));
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Rotate_90 skip 1\n  drawQrCode [7, 8, hello, Rotate_0, 3, 1]"));
        // After print the printer holds a new, empty page list.
        assertEquals(Collections.emptyList(), engine.plugin.myPrinter.page);
    }

    @Test
    public void ringBuzzerAndCutPaper() throws InterruptedException {
        connectedPage();
        assertEquals(List.of(reply(0, "OK")), call("ringBuzzer", "time", 2));
        assertEquals(List.of(reply(0, "OK")), call("cutPaper", "cutterType", 1, "n", 3));
    }

    @Test
    public void statusCodesAreMappedToMessages() throws InterruptedException {
        // The checks walk the status codes: printer status -2 reads back as -2, the printing
        // status turns -2 into -3, and status -3 leaves the printing status at 0.
        connectedPage();
        assertEquals(List.of(reply(0, "打印状态正常")), call("getCurrentStatus"));
        engine.plugin.myPrinter.status = -2;
        assertEquals(List.of(reply(-2, "打印机缺纸")), call("getCurrentStatus"));
        assertEquals(List.of(reply(-3, "打印未完成，缺纸")), call("getPrintingStatus", "timeout", 500));
        assertEquals(List.of(reply(true, "缺纸")), call("isPaperOut"));
        assertEquals(List.of(reply(false, "纸足够")), call("isPaperWillOut"));
        engine.plugin.myPrinter.status = -3;
        assertEquals(List.of(reply(true, "纸将尽,")), call("isPaperWillOut"));
        assertEquals(List.of(reply(0, "当前打印已经完成")), call("getPrintingStatus", "timeout", 500));
        // Once disconnected, the current status is -1 and the printing status -5. The 103 message
        // is posted but never delivered, because the looper is not idled.
        engine.plugin.myPrinter.closeConnection();
        assertEquals(List.of(reply(-1, "打印机通信异常")), call("getCurrentStatus"));
        assertEquals(List.of(reply(-5, "打印未完成，与打印机通信失败")), call("getPrintingStatus", "timeout", 500));
    }

    @Test
    public void generateQrAnswersABase64Png() throws Exception {
        // generateQR is answered without any connected printer; its data is a Base64 PNG that
        // decodes to the requested 50 by 40.
        @SuppressWarnings("unchecked")
        Map<String, Object> reply = (Map<String, Object>) call("generateQR", "data", "hello", "width", 50, "height", 40).get(0);
        assertEquals(0, reply.get("code"));
        byte[] png = Base64.decode((String) reply.get("data"), Base64.DEFAULT);
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(Arrays.asList(50, 40), Arrays.asList(bitmap.getWidth(), bitmap.getHeight()));
    }

    @Test
    public void createQrCodeBitmapReadsBackAndGivesNullWhenTooLong() throws Exception {
        // The decode uses the PURE_BARCODE hint because the bitmap is an unskewed generated code.
        // Chinese text with spaces must survive the round trip, and 8000 characters exceed what
        // the largest QR code can hold, so the result is null.
        Bitmap bitmap = BluetoothPrintFlutterPlugin.createQRCodeBitmap("标签 label 42", 200, 200);
        int[] pixels = new int[200 * 200];
        bitmap.getPixels(pixels, 0, 200, 0, 0, 200, 200);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(200, 200, pixels)));
        assertEquals("标签 label 42",
                new QRCodeReader().decode(image, Map.of(DecodeHintType.PURE_BARCODE, true)).getText());
        assertNull(BluetoothPrintFlutterPlugin.createQRCodeBitmap("x".repeat(8000), 200, 200));
    }

    @Test
    public void anUnknownMethodIsNotImplemented() {
        // An unknown method reaches Result.notImplemented, which the Engine records as the string
        // "notImplemented".
        assertEquals(List.of("notImplemented"), call("scan"));
    }
}
