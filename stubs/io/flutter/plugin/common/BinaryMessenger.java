// Stand-in for the Flutter engine's BinaryMessenger: whoever plays the engine implements it, keeps
// the handler set for each channel and delivers that channel's calls to it.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** A null handler clears the channel. */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
