package com.oblerex.bluetooth_print_flutter_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Example that plays the Flutter engine under Robolectric (the Android host). It attaches the plugin
 * to an engine binding and a real activity, then reads the calls file named by -Dcalls, one a line:
 * "METHOD {json arguments}" is delivered on the channel, "bond ADDRESS" plays the Bluetooth stack
 * finishing a pairing. Each call and each reply is printed as it arrives.
 * <p>
 * mvn -q test -Dtest=BluetoothPrintExample -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPrintExample {
    static final String CHANNEL = "bluetooth_print_flutter_plugin";

    /** The engine's part: keeps each channel's handler and delivers calls to it. */
    static class Engine implements BinaryMessenger {
        final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
        final BluetoothPrintFlutterPlugin plugin = new BluetoothPrintFlutterPlugin();
        final FlutterPlugin.FlutterPluginBinding binding = new FlutterPlugin.FlutterPluginBinding(this);
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        /** The replies to the latest call; later replies from the printer land here too. */
        List<Object> replies = new ArrayList<>();

        Engine() {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
            plugin.onAttachedToEngine(binding);
            plugin.onAttachedToActivity(() -> activity);
        }

        @Override
        public void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                handlers.put(channel, handler);
            }
        }

        /** Delivers a call; one that throws is answered with an error, as the engine answers it. */
        List<Object> call(String method, Map<String, Object> arguments) {
            List<Object> own = new ArrayList<>();
            replies = own;
            MethodChannel.Result result = new MethodChannel.Result() {
                @Override
                public void success(Object reply) {
                    // The engine encodes a reply at once, so later changes to the map don't reach it.
                    System.out.println("  reply " + reply);
                    own.add(reply instanceof Map ? new HashMap<>((Map<?, ?>) reply) : reply);
                }

                @Override
                public void notImplemented() {
                    success("notImplemented");
                }
            };
            try {
                handlers.get(CHANNEL).onMethodCall(new MethodCall(method, arguments), result);
            } catch (RuntimeException e) {
                result.success("error " + e);
            }
            return own;
        }

        /** Runs the main looper until the latest call has a reply or two seconds have passed. */
        List<Object> await() throws InterruptedException {
            for (int i = 0; i < 200 && replies.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return replies;
        }

        /** The Bluetooth stack ends a pairing with state for the device at address. */
        void bond(String address, int state) {
            BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            shadowOf(device).setBondState(state);
            activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Map<String, Object> arguments(String json) throws Exception {
        Map<String, Object> map = new HashMap<>();
        JSONObject object = new JSONObject(json.isEmpty() ? "{}" : json);
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, object.get(key));
        }
        return map;
    }

    @Test
    public void run() throws Exception {
        Engine engine = new Engine();
        System.out.println("attached: channel " + CHANNEL + " has handler " + engine.handlers.get(CHANNEL));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println(line);
            String[] parts = line.split(" ", 2);
            String rest = parts.length > 1 ? parts[1].trim() : "";
            if (parts[0].equals("bond")) {
                engine.bond(rest, BluetoothDevice.BOND_BONDED);
            } else {
                engine.call(parts[0], arguments(rest));
            }
            engine.await();
        }
        engine.plugin.onDetachedFromActivity();
        engine.plugin.onDetachedFromEngine(engine.binding);
        System.out.println("detached: channel " + CHANNEL + " has handler " + engine.handlers.get(CHANNEL));
    }
}
