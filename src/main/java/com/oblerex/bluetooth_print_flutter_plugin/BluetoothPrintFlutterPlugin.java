/*
 * Connects a Flutter method channel to a Bluetooth label printer through the SDK's
 * PrinterInstance, and also turns text into QR code images. onMethodCall dispatches on the call
 * name. "connect" finds the device by MAC address, pairs it first through bondStateReceiver when
 * it has no bond, and then opens the link on a ConnectThread. Connection codes reach mHandler,
 * which answers the waiting "connect" or "close" call later. Drawing, status and print calls pass
 * their arguments to myPrinter and answer at once, so a successful connect must come before them.
 * An activity must be attached before any call, because each call reads its application context.
 */
package com.oblerex.bluetooth_print_flutter_plugin;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.printer.sdk.CanvasPrint;
import com.printer.sdk.PrinterConstants;
import com.printer.sdk.PrinterInstance;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * One instance holds at most one printer. Each "connect" replaces mDevice and myPrinter, and a
 * successful "close" sets myPrinter to null.
 */
public class BluetoothPrintFlutterPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {
    /**
     * Created in onAttachedToEngine; onDetachedFromEngine removes its handler.
     */
    private MethodChannel channel;
    /**
     * Set and cleared by the activity lifecycle callbacks. onMethodCall needs it to be non-null,
     * because every call reads its application context first.
     */
    private Activity activity;
    /**
     * Address from the latest "connect", already checked by checkBluetoothAddress before
     * connectToBluetoothDevice reads it.
     */
    private String devicesAddress;
    /**
     * Only the latest call's result is kept.
     */
    private MethodChannel.Result mResult;
    /**
     * Holds the name of the latest call.
     */
    private String method = "";
    /**
     * The "connect" or "close" call that waits for the printer to report back, and its name.
     * mHandler answers it once, after onMethodCall has returned, so later calls keep their own
     * results. A code 103 received while "connect" waits sends no reply.
     */
    private MethodChannel.Result pendingResult;
    private String pendingMethod = "";
    /**
     * Refreshed on every call. bondStateReceiver is registered and unregistered on this context,
     * so both calls use the application context, not the activity.
     */
    private Context mContext;
    private IntentFilter bluDisconnectFilter;
    private CanvasPrint canvasPrint;
    /**
     * Device of the latest "connect". bondStateReceiver compares each bond broadcast with it and
     * ignores broadcasts for other devices.
     */
    public BluetoothDevice mDevice;
    /**
     * Set in connectToBluetoothDevice before pairing or connecting. Of the printer calls, only
     * getCurrentStatus checks it for null; the others call it directly.
     */
    public PrinterInstance myPrinter;
    /**
     * Written on the ConnectThread from openConnection's return value, and on the handler's thread
     * from the connection codes.
     */
    public boolean isConnected = false;
    protected final String TAG = "BluetoothPrintFlutterPlugin";

    /**
     * Cleared and refilled by mHandler for each message, so each reply carries only the latest
     * code and msg.
     */
    private Map<String, Object> connect_map = new HashMap<String, Object>();

    @Override
    public void onAttachedToEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // The channel name has to match the one the Dart side opens, or no calls arrive here.
        channel = new MethodChannel(binding.getBinaryMessenger(), "bluetooth_print_flutter_plugin");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Both fields are overwritten on every call. Of the branches, only "generateQR" answers
        // through mResult, which at that point is the same object as result.
        this.method = call.method;
        this.mResult = result;
        mContext = this.activity.getApplicationContext();

        if (this.method.equals("connect")) {
            // String.valueOf turns a missing argument into the text "null". checkBluetoothAddress
            // rejects it, so the call is answered with code 15000 and does not throw.
            devicesAddress = String.valueOf((Object) call.argument("devicesAddress"));
            // Accepts only the upper-case, colon-separated form, such as "00:11:22:AA:BB:CC". The
            // lower-case "00:11:22:aa:bb:cc" is rejected with 15000.
            if(BluetoothAdapter.checkBluetoothAddress(devicesAddress)){
                // The call is stored rather than answered, because the outcome arrives later as a
                // message on mHandler. Storing it before connectToBluetoothDevice ensures that
                // even an immediate 102 from a failed pairing finds it.
                pendingMethod = this.method;
                pendingResult = result;
                connectToBluetoothDevice();
            }else{
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("code", 15000);
                map.put("msg", "无效的MAC地址");
                result.success(map);
            }
        } else if (this.method.equals("close")) {
            // With a printer present, the answer waits for the closed code on mHandler. An
            // exception from closeConnection is only logged, and myPrinter is cleared in either
            // case, so later printer calls see no printer.
            if (myPrinter != null) {
                pendingMethod = this.method;
                pendingResult = result;
                try {
                    myPrinter.closeConnection();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                myPrinter = null;
            } else {
                // Without a printer, the call is answered at once with 103, the same code mHandler
                // uses for a closed link.
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("code", 103);
                map.put("msg", "链接已关闭");
                result.success(map);
            }
        } else if (this.method.equals("pageSetup")) {
            // paperWidth goes through String.valueOf. The numeric arguments use toString() and
            // Integer.valueOf, so a missing or non-integer value throws out of onMethodCall
            // instead of returning a map. The same holds for every toString() read below.
            String paperWidth = String.valueOf((Object) call.argument("paperWidth"));
            int pageWidth = Integer.valueOf(call.argument("pageWidth").toString());
            int pageHeight = Integer.valueOf(call.argument("pageHeight").toString());
            // Only "58mm" selects Size_58mm. "80mm", "100mm" and any other text, such as "76mm",
            // all pass Size_80mm.
            if (paperWidth.equals("58mm")) {
                this.myPrinter.pageSetup(PrinterConstants.LablePaperType.Size_58mm, pageWidth, pageHeight);
            } else if (paperWidth.equals("80mm")) {
                this.myPrinter.pageSetup(PrinterConstants.LablePaperType.Size_80mm, pageWidth, pageHeight);
            } else if (paperWidth.equals("100mm")) {
                this.myPrinter.pageSetup(PrinterConstants.LablePaperType.Size_80mm, pageWidth, pageHeight);
            } else {
                this.myPrinter.pageSetup(PrinterConstants.LablePaperType.Size_80mm, pageWidth, pageHeight);
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code", 0);
            map.put("msg", "创建成功");
            result.success(map);
        } else if (this.method.equals("drawLine")) {
            // Coordinates are read as x0, x1, y0, y1 but passed to the SDK as x0, y0, x1, y1. The
            // pairing is by argument name, not by read order.
            int lineWidth = Integer.valueOf(call.argument("lineWidth").toString());
            int x0 = Integer.valueOf(call.argument("x0").toString());
            int x1 = Integer.valueOf(call.argument("x1").toString());
            int y0 = Integer.valueOf(call.argument("y0").toString());
            int y1 = Integer.valueOf(call.argument("y1").toString());
            // The flag is read from the key "isSolidLinetrue" and unboxed to boolean, so the Dart
            // side must send a Boolean under exactly that key.
            boolean isSolidLine = call.argument("isSolidLinetrue");
            this.myPrinter.drawLine(lineWidth, x0, y0, x1, y1, isSolidLine);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code", 0);
            map.put("msg", "创建成功");
            result.success(map);
        } else if (this.method.equals("drawBorder")) {
            int lineWidth = Integer.valueOf(call.argument("lineWidth").toString());
            int x0 = Integer.valueOf(call.argument("x0").toString());
            int x1 = Integer.valueOf(call.argument("x1").toString());
            int y0 = Integer.valueOf(call.argument("y0").toString());
            int y1 = Integer.valueOf(call.argument("y1").toString());
            // Takes the same corner arguments as drawLine but no line-style flag.
            this.myPrinter.drawBorder(lineWidth, x0, y0, x1, y1);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code", 0);
            map.put("msg", "创建成功");
            result.success(map);
        } else if (this.method.equals("drawText")) {
            int x0 = Integer.valueOf(call.argument("x0").toString());
            int x1 = Integer.valueOf(call.argument("x1").toString());
            int y0 = Integer.valueOf(call.argument("y0").toString());
            int y1 = Integer.valueOf(call.argument("y1").toString());
            String str = call.argument("text").toString();

            // The style flags are passed to the SDK as plain ints, without mapping.
            int bold = Integer.valueOf(call.argument("bold").toString());
            int reverse = Integer.valueOf(call.argument("reverse").toString());
            int underline = Integer.valueOf(call.argument("underline").toString());
            int delete_line = Integer.valueOf(call.argument("deleteline").toString());
            // Alignment text is matched exactly and case-sensitively. Unknown text keeps NONE, so
            // "center" gives NONE while "CENTER" gives CENTER.
            PrinterConstants.PAlign xAlign = PrinterConstants.PAlign.NONE;
            if (call.argument("xAlign").toString().equals("START")) {
                xAlign = PrinterConstants.PAlign.START;
            } else if (call.argument("xAlign").toString().equals("CENTER")) {
                xAlign = PrinterConstants.PAlign.CENTER;
            } else if (call.argument("xAlign").toString().equals("END")) {
                xAlign = PrinterConstants.PAlign.END;
            } else if (call.argument("xAlign").toString().equals("NONE")) {
                xAlign = PrinterConstants.PAlign.NONE;
            }
            PrinterConstants.PAlign yAlign = PrinterConstants.PAlign.NONE;
            if (call.argument("yAlign").toString().equals("START")) {
                yAlign = PrinterConstants.PAlign.START;
            } else if (call.argument("yAlign").toString().equals("CENTER")) {
                yAlign = PrinterConstants.PAlign.CENTER;
            } else if (call.argument("yAlign").toString().equals("END")) {
                yAlign = PrinterConstants.PAlign.END;
            } else if (call.argument("yAlign").toString().equals("NONE")) {
                yAlign = PrinterConstants.PAlign.NONE;
            }
            // Only the sizes 16, 24, 32, 48, 64, 72 and 96 are mapped. Any other number, for
            // example 20, keeps Size_16. The argument is parsed again in each branch.
            PrinterConstants.LableFontSize fontSize = PrinterConstants.LableFontSize.Size_16;
            if (Integer.valueOf(call.argument("fontSize").toString()) == 16) {
                fontSize = PrinterConstants.LableFontSize.Size_16;
            } else if (Integer.valueOf(call.argument("fontSize").toString()) == 24) {
                fontSize = PrinterConstants.LableFontSize.Size_24;
            } else if (Integer.valueOf(call.argument("fontSize").toString()) == 32) {
                fontSize = PrinterConstants.LableFontSize.Size_32;
            } else if (Integer.valueOf(call.argument("fontSize").toString()) == 48) {
                fontSize = PrinterConstants.LableFontSize.Size_48;
            } else if (Integer.valueOf(call.argument("fontSize").toString()) == 64) {
                fontSize = PrinterConstants.LableFontSize.Size_64;
            } else if (Integer.valueOf(call.argument("fontSize").toString()) == 72) {
                fontSize = PrinterConstants.LableFontSize.Size_72;
            } else if (Integer.valueOf(call.argument("fontSize").toString()) == 96) {
                fontSize = PrinterConstants.LableFontSize.Size_96;
            }
            // Only 0, 90, 180 and 270 select a rotation. Any other angle, for example 45, keeps
            // Rotate_0.
            PrinterConstants.PRotate rotate = PrinterConstants.PRotate.Rotate_0;
            if (Integer.valueOf(call.argument("rotate").toString()) == 0) {
                rotate = PrinterConstants.PRotate.Rotate_0;
            } else if (Integer.valueOf(call.argument("rotate").toString()) == 90) {
                rotate = PrinterConstants.PRotate.Rotate_90;
            } else if (Integer.valueOf(call.argument("rotate").toString()) == 180) {
                rotate = PrinterConstants.PRotate.Rotate_180;
            } else if (Integer.valueOf(call.argument("rotate").toString()) == 270) {
                rotate = PrinterConstants.PRotate.Rotate_270;
            }
            this.myPrinter.drawText(x0, y0, x1, y1, xAlign, yAlign, str, fontSize, bold, reverse, underline, delete_line,
                    rotate);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code", 0);
            map.put("msg", "创建成功");
            result.success(map);
        } else if (this.method.equals("drawBarCode")) {
            int x0 = Integer.valueOf(call.argument("x0").toString());
            int x1 = Integer.valueOf(call.argument("x1").toString());
            int y0 = Integer.valueOf(call.argument("y0").toString());
            int y1 = Integer.valueOf(call.argument("y1").toString());

            // Same exact-match rule as drawText: unknown alignment text falls back to NONE.
            PrinterConstants.PAlign xAlign = PrinterConstants.PAlign.NONE;
            if (call.argument("xAlign").toString().equals("START")) {
                xAlign = PrinterConstants.PAlign.START;
            } else if (call.argument("xAlign").toString().equals("CENTER")) {
                xAlign = PrinterConstants.PAlign.CENTER;
            } else if (call.argument("xAlign").toString().equals("END")) {
                xAlign = PrinterConstants.PAlign.END;
            } else if (call.argument("xAlign").toString().equals("NONE")) {
                xAlign = PrinterConstants.PAlign.NONE;
            }
            PrinterConstants.PAlign yAlign = PrinterConstants.PAlign.NONE;
            if (call.argument("yAlign").toString().equals("START")) {
                yAlign = PrinterConstants.PAlign.START;
            } else if (call.argument("yAlign").toString().equals("CENTER")) {
                yAlign = PrinterConstants.PAlign.CENTER;
            } else if (call.argument("yAlign").toString().equals("END")) {
                yAlign = PrinterConstants.PAlign.END;
            } else if (call.argument("yAlign").toString().equals("NONE")) {
                yAlign = PrinterConstants.PAlign.NONE;
            }
            // The start offsets are passed to the SDK together with the bounding box x0, y0, x1,
            // y1.
            int start_x = Integer.valueOf(call.argument("start_x").toString());
            int start_y = Integer.valueOf(call.argument("start_y").toString());
            String datas = call.argument("text").toString();
            // Names are matched exactly. An unknown name such as "EAN13" keeps CODE128.
            PrinterConstants.PBarcodeType type = PrinterConstants.PBarcodeType.CODE128;
            if (call.argument("type").toString().equals("CODE128")) {
                type = PrinterConstants.PBarcodeType.CODE128;
            } else if (call.argument("type").toString().equals("JAN3_EAN13")) {
                type = PrinterConstants.PBarcodeType.JAN3_EAN13;
            } else if (call.argument("type").toString().equals("JAN8_EAN8")) {
                type = PrinterConstants.PBarcodeType.JAN8_EAN8;
            } else if (call.argument("type").toString().equals("CODE93")) {
                type = PrinterConstants.PBarcodeType.CODE93;
            } else if (call.argument("type").toString().equals("ITF")) {
                type = PrinterConstants.PBarcodeType.ITF;
            } else if (call.argument("type").toString().equals("UPC_E")) {
                type = PrinterConstants.PBarcodeType.UPC_E;
            } else if (call.argument("type").toString().equals("UPC_A")) {
                type = PrinterConstants.PBarcodeType.UPC_A;
            }

            // The bar width and height are passed through unchanged.
            int linewidth = Integer.valueOf(call.argument("linewidth").toString());
            int height = Integer.valueOf(call.argument("height").toString());
            PrinterConstants.PRotate rotate = PrinterConstants.PRotate.Rotate_0;
            if (Integer.valueOf(call.argument("rotate").toString()) == 0) {
                rotate = PrinterConstants.PRotate.Rotate_0;
            } else if (Integer.valueOf(call.argument("rotate").toString()) == 90) {
                rotate = PrinterConstants.PRotate.Rotate_90;
            } else if (Integer.valueOf(call.argument("rotate").toString()) == 180) {
                rotate = PrinterConstants.PRotate.Rotate_180;
            } else if (Integer.valueOf(call.argument("rotate").toString()) == 270) {
                rotate = PrinterConstants.PRotate.Rotate_270;
            }
            this.myPrinter.drawBarCode(x0, y0, x1, y1, xAlign, yAlign, start_x, start_y, datas, type, linewidth,
                    height, rotate);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code", 0);
            map.put("msg", "创建成功");
            result.success(map);
        } else if (this.method.equals("drawQrCode")) {
            int x0 = Integer.valueOf(call.argument("x0").toString());
            int y0 = Integer.valueOf(call.argument("y0").toString());
            String text = call.argument("text").toString();

            // Same rotation rule as drawText: angles other than 0, 90, 180 and 270 print
            // unrotated.
            PrinterConstants.PRotate rotate = PrinterConstants.PRotate.Rotate_0;
            if (Integer.valueOf(call.argument("rotate").toString()) == 0) {
                rotate = PrinterConstants.PRotate.Rotate_0;
            } else if (Integer.valueOf(call.argument("rotate").toString()) == 90) {
                rotate = PrinterConstants.PRotate.Rotate_90;
            } else if (Integer.valueOf(call.argument("rotate").toString()) == 180) {
                rotate = PrinterConstants.PRotate.Rotate_180;
            } else if (Integer.valueOf(call.argument("rotate").toString()) == 270) {
                rotate = PrinterConstants.PRotate.Rotate_270;
            }

            // ver and lel go to the SDK unchanged. Only their parsing as integers is checked here.
            int ver = Integer.valueOf(call.argument("ver").toString());
            int lel = Integer.valueOf(call.argument("lel").toString());
            this.myPrinter.drawQrCode(x0, y0, text, rotate, ver, lel);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code", 0);
            map.put("msg", "创建成功");
            result.success(map);
        } else if (this.method.equals("drawGraphic")) {
            int x0 = Integer.valueOf(call.argument("x0").toString());
            int y0 = Integer.valueOf(call.argument("y0").toString());
            String bmp = call.argument("bmp").toString();
            int bmp_size_x = Integer.valueOf(call.argument("bmp_size_x").toString());
            int bmp_size_y = Integer.valueOf(call.argument("bmp_size_y").toString());
            // bmp is expected in data-URL form, "<header>,<base64>", and only the part after the
            // first comma is decoded. Text without a comma throws ArrayIndexOutOfBoundsException.
            byte[] byteBitmap = Base64.decode(bmp.split(",")[1], Base64.DEFAULT);
            // BitmapFactory returns null for bytes it cannot decode, and that null is passed on to
            // drawGraphic.
            Bitmap bitmap = BitmapFactory.decodeByteArray(byteBitmap, 0, byteBitmap.length);
            // bmp_size_x and bmp_size_y are passed to the SDK together with the decoded bitmap.
            this.myPrinter.drawGraphic(x0, y0, bmp_size_x, bmp_size_y, bitmap);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code", 0);
            map.put("msg", "创建成功");
            result.success(map);
        } else if (this.method.equals("ringBuzzer")) {
            // time goes to the SDK unchanged, and the reply is code 0 with "OK".
            int time = Integer.valueOf(call.argument("time").toString());
            this.myPrinter.ringBuzzer(time);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code", 0);
            map.put("msg", "OK");
            result.success(map);
        } else if (this.method.equals("cutPaper")) {
            // cutterType and n go to the SDK unchanged.
            int cutterType = Integer.valueOf(call.argument("cutterType").toString());
            int n = Integer.valueOf(call.argument("n").toString());
            this.myPrinter.cutPaper(cutterType, n);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code", 0);
            map.put("msg", "OK");
            result.success(map);
        } else if (this.method.equals("getCurrentStatus")) {
            String msg = "";
            // -10 is the code for "no printer". It is not one of the mapped statuses, so it gets
            // the fallback message, as does any SDK code outside 0 to -4.
            int code = -10;

            if (this.myPrinter != null) {
                code = this.myPrinter.getCurrentStatus();
            }
            if (code == 0) {
                msg = "打印状态正常";
            } else if (code == -1) {
                msg = "打印机通信异常";
            } else if (code == -2) {
                msg = "打印机缺纸";
            } else if (code == -3) {
                msg = "打印机纸将尽";
            } else if (code == -4) {
                msg = "打印机开盖";
            } else {
                msg = "打印机通信异常1";
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code", code);
            map.put("msg", msg);
            result.success(map);
        } else if (this.method.equals("getPrintingStatus")) {
            StringBuffer strInfo = new StringBuffer("");
            String msg = "";
            // strInfo is filled by the SDK call, but only printingStatus and its message are
            // returned. A code outside 0 to -7 is returned with an empty msg.
            int timeout = Integer.valueOf(call.argument("timeout").toString());
            int printingStatus = this.myPrinter.getPrintingStatus(strInfo, timeout);
            if (printingStatus == 0) {
                msg = "当前打印已经完成";
            } else if (printingStatus == -1) {
                msg = "未知异常";
            } else if (printingStatus == -2) {
                msg = "当前打印机正在打印中";
            } else if (printingStatus == -3) {
                msg = "打印未完成，缺纸";
            } else if (printingStatus == -4) {
                msg = "打印未完成，纸舱盖开盖";
            } else if (printingStatus == -5) {
                msg = "打印未完成，与打印机通信失败";
            } else if (printingStatus == -6) {
                msg = "数据发送失败，通信异常";
            } else if (printingStatus == -7) {
                msg = "接收数据格式不正确";
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code", printingStatus);
            map.put("msg", msg);
            result.success(map);

        } else if (this.method.equals("isPaperOut")) {
            String msg = "";
            // isPaperOut is queried twice, once to pick the message and once for "code". Here
            // "code" is a Boolean rather than an int.
            if (this.myPrinter.isPaperOut()) {
                msg = "缺纸";
            } else {
                msg = "不缺纸";
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code", this.myPrinter.isPaperOut());
            map.put("msg", msg);
            result.success(map);
        } else if (this.method.equals("isPaperWillOut")) {
            String msg = "";
            // Same pattern as isPaperOut: two queries, and a Boolean under "code".
            if (this.myPrinter.isPaperWillOut()) {
                msg = "纸将尽,";
            } else {
                msg = "纸足够";
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code", this.myPrinter.isPaperWillOut());
            map.put("msg", msg);
            result.success(map);
        } else if (this.method.equals("print")) {
            // Same rotation rule as the drawing calls. The page is sent with this rotation and the
            // skip value.
            PrinterConstants.PRotate rotate = PrinterConstants.PRotate.Rotate_0;
            if (Integer.valueOf(call.argument("rotate").toString()) == 0) {
                rotate = PrinterConstants.PRotate.Rotate_0;
            } else if (Integer.valueOf(call.argument("rotate").toString()) == 90) {
                rotate = PrinterConstants.PRotate.Rotate_90;
            } else if (Integer.valueOf(call.argument("rotate").toString()) == 180) {
                rotate = PrinterConstants.PRotate.Rotate_180;
            } else if (Integer.valueOf(call.argument("rotate").toString()) == 270) {
                rotate = PrinterConstants.PRotate.Rotate_270;
            }
            int skip = Integer.valueOf(call.argument("skip").toString());
            this.myPrinter.print(rotate, skip);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code", 0);
            map.put("msg", "创建成功");
            // The reply is code 0 no matter what the SDK does with the print.
            result.success(map);
        } else if (this.method.equals("generateQR")) {
            // width and height are the size of the bitmap in pixels. createQRCodeBitmap returns
            // null when encoding fails, and that null reaches compress.
            Bitmap bp = createQRCodeBitmap(call.argument("data").toString(),
                    Integer.valueOf(call.argument("width").toString()), Integer.valueOf(call.argument("height").toString()));

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The quality argument has no effect on PNG output, because PNG is lossless.
            bp.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] bytearray = baos.toByteArray();
            // Base64.DEFAULT inserts line breaks roughly every 76 characters, so the Dart side
            // must accept or strip newlines before decoding.
            String datas = Base64.encodeToString(bytearray, Base64.DEFAULT);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("code", 0);
            map.put("msg", "创建成功");
            map.put("data", datas);
            this.mResult.success(map);
        } else {
            // Any name not matched above is reported as not implemented.
            result.notImplemented();
        }
    }

    /**
     * Static helper with the same PNG and Base64 steps as "generateQR", but with the quality taken
     * from the caller.
     */
    public static String bitmaptoString(Bitmap bitmap, int bitmapQuality) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, bitmapQuality, baos);
        byte[] bytearray = baos.toByteArray();
        return Base64.encodeToString(bytearray, Base64.DEFAULT);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPlugin.FlutterPluginBinding binding) {
        // After this, calls on the channel are no longer delivered to this instance.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Only the activity's application context is used, in onMethodCall.
        this.activity = binding.getActivity();
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change clears the activity and reattaches the new one, so the field
        // always points at the current activity or is null.
        this.onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        this.onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        this.activity = null;
    }

    // 监听配对状态变化
    private BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
        // Acts only on bond changes of mDevice. BONDING is an intermediate state and is ignored.
        // BONDED and NONE both end the wait, so one registration covers one pairing attempt. NONE
        // means the pairing failed, and the connect call is answered 102.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice backDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // The receiver is registered only after mDevice is set in
                // connectToBluetoothDevice, so mDevice is not null here.
                if (!mDevice.equals(backDevice)) {
                    return;
                }
                switch (backDevice.getBondState()) {
                    case BluetoothDevice.BOND_BONDING:
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        // Unregistering before the connection starts ends this pairing's
                        // registration. A second unregister of the same receiver would throw
                        // IllegalArgumentException.
                        mContext.unregisterReceiver(bondStateReceiver);
                        // If "close" cleared myPrinter during pairing, no connection is opened and
                        // no message is sent.
                        if (myPrinter != null) {
                            new ConnectThread().start();
                        }
                        break;
                    case BluetoothDevice.BOND_NONE:
                        mContext.unregisterReceiver(bondStateReceiver);
                        // The failure goes through mHandler, so the waiting connect call is
                        // answered on the same path as the printer's own codes.
                        mHandler.sendEmptyMessage(102);
                        break;
                }
            }
        }
    };

    // 开线程进行链接操作
    private class ConnectThread extends Thread {
        /**
         * openConnection runs off the main thread. The waiting call is answered only when a code
         * later reaches mHandler, not from this return value.
         */
        @Override
        public void run() {
            if (myPrinter != null) {
                isConnected = myPrinter.openConnection();
            }
        }
    }

    // 设置链接后返回值
    private Handler mHandler = new Handler() {
        // Turns connection messages from PrinterInstance into the reply map: 101 connected, 102
        // failed, 103 closed, 104 no device. Any other code keeps isConnected unchanged and
        // replies "未知状态". The reply goes once to the waiting "connect" or "close" call; with none
        // waiting, e.g. when the printer drops the connection later, none is sent.
        public void handleMessage(Message msg) {
            // Clearing first ensures that no key from the previous message stays in the reply.
            // Every branch, the default included, sets a new msg.
            connect_map.clear();
            connect_map.put("code", msg.what);
            switch (msg.what) {
                case 101:
                    isConnected = true;
                    connect_map.put("msg", "链接成功");
                    break;
                case 103:
                    isConnected = false;
                    connect_map.put("msg", "连接被关闭");
                    break;
                case 102:
                    isConnected = false;
                    connect_map.put("msg", "链接失败");
                    break;
                case 104:
                    isConnected = false;
                    connect_map.put("msg", "没有设备可以连接");
                    break;
                default:
                    connect_map.put("msg", "未知状态");
                    break;
            }
            // connect 调用中收到的关闭状态不回传结果
            if (pendingResult == null || (pendingMethod.equals("connect") && msg.what == 103)) {
            } else {
                // pendingResult is set to null after answering, so each Result gets exactly one
                // reply. A second reply to a Flutter Result throws IllegalStateException.
                pendingResult.success(connect_map);
                pendingResult = null;
            }
        }
    };

    // 链接到蓝牙设备
    private void connectToBluetoothDevice() {
        // getRemoteDevice accepts the address only because onMethodCall already checked it with
        // checkBluetoothAddress. An invalid address would throw IllegalArgumentException.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        mDevice = adapter.getRemoteDevice(devicesAddress);
        // mHandler is passed to the SDK here. This class itself sends only 102, so 101, 103 and
        // 104 can reach mHandler only through this instance.
        myPrinter = PrinterInstance.getPrinterInstance(mDevice, this.mHandler);
        // 根据是否存在配对关系进行判断。
        if (mDevice.getBondState() == BluetoothDevice.BOND_NONE) {
            // 动态注册广播，用于监听配对关系
            IntentFilter filter = new IntentFilter();
            // Only bond-state changes are received. Their outcome, BONDED or NONE, decides whether
            // ConnectThread starts.
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // Registration happens before createBond is invoked, so a bond change that arrives
            // quickly is not missed.
            mContext.registerReceiver(bondStateReceiver, filter);
            // Pairing is attempted only for devices with no bond. BONDED and BONDING devices
            // connect directly.
            pairOrConnect(true);
        } else {
            pairOrConnect(false);
        }
    }

    // 进行配对或链接
    private void pairOrConnect(boolean pair) {
        // True pairs first, and the connection starts later from bondStateReceiver. False
        // connects immediately.
        if (pair) {
            try {
                // createBond is called by reflection. If createBond itself throws, the receiver is
                // dropped and the connect call is answered 102. The other exceptions cannot come
                // from this public method without parameters and are only logged.
                Method createBondMethod = BluetoothDevice.class.getMethod("createBond");
                // The reflective call reaches createBond on this device. Exceptions thrown inside
                // createBond arrive wrapped in InvocationTargetException.
                createBondMethod.invoke(this.mDevice);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                // Without a started pairing, no bond broadcast will end the wait, so the receiver
                // is removed here and the connect call is answered with 102.
                mContext.unregisterReceiver(bondStateReceiver);
                mHandler.sendEmptyMessage(102);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
        } else {
            // 开启线程
            new ConnectThread().start();
        }
    }

    // 生成二维码
    private Handler mQrHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 100) {
                Bitmap bitmap = createQRCodeBitmap(msg.getData().getString("data"),
                        msg.getData().getInt("width"), msg.getData().getInt("height"));
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("code", 0);
                map.put("msg", "创建成功");
                map.put("data", bitmap.toString());
                mResult.success(map);
            }
        }
    };

    /**
     * Encodes the text as UTF-8 with error correction M and no quiet zone. With margin 0, the dark
     * modules reach the edges of the bitmap.
     */
    public static Bitmap createQRCodeBitmap(String content, int width, int height) {
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, 0);
        QRCodeWriter writer = new QRCodeWriter();
        try {
            // ZXing scales the code to at least the requested size. Only the top-left width by
            // height area of the matrix is read below.
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            // The array is row-major: pixel (x, y) sits at y * width + x. For example, x = 3 and y
            // = 2 at width 100 give index 203.
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        // Dark modules are 0x00000000. RGB_565 has no alpha channel, so this
                        // becomes opaque black, and the 0xffffffff of light modules becomes white.
                        pixels[y * width + x] = 0x00000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            // The pixels are copied into a new RGB_565 bitmap, which uses two bytes per pixel.
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.RGB_565);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        // Reached only when ZXing throws WriterException, for example for content too long for the
        // code, so callers receive null in that case.
        return null;
    }
}
