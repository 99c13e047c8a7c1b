/*
 * Stand-in for Flutter's BinaryMessenger (Flutter's embedding is not served here). There is no
 * codec and no Dart: the messenger keeps the handler set on each channel name, and the Dart side
 * (played by the example and the tests) hands a method name, an arguments map and a Result to the
 * handler, or opens and cancels the event stream with its own sink.
 */
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public final class BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /** The Dart side calls a method; a channel without a handler answers not-implemented. */
    public void invokeMethod(String channel, String method, Map<String, ?> arguments,
                             MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** The Dart side opens the event stream with its own sink. */
    public void listen(String channel, Object arguments, EventChannel.EventSink sink) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onListen(arguments, sink);
        }
    }

    /** The Dart side cancels the event stream. */
    public void cancel(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler != null) {
            handler.onCancel(arguments);
        }
    }
}
