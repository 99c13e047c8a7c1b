/*
 * Stand-in for Flutter's FlutterEngine: no Dart VM and no renderer. It holds the messenger and the
 * plugins, attaches each plugin, hands the activity to the ActivityAware ones and detaches them all.
 */
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.List;

public final class FlutterEngine {
    private final BinaryMessenger binaryMessenger = new BinaryMessenger();
    private final FlutterPlugin.FlutterPluginBinding pluginBinding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private ActivityPluginBinding activityBinding;

    public FlutterEngine(Context context) {
        pluginBinding = new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), binaryMessenger);
    }

    public BinaryMessenger getBinaryMessenger() {
        return binaryMessenger;
    }

    /** Adds and attaches a plugin; an ActivityAware one also gets the attached activity. */
    public void add(FlutterPlugin plugin) {
        // Flutter's engine ignores a plugin whose class it already holds, but this stub adds and
        // attaches the duplicate again.
        plugins.add(plugin);
        plugin.onAttachedToEngine(pluginBinding);
        if (activityBinding != null && plugin instanceof ActivityAware) {
            ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
        }
    }

    public void attachToActivity(Activity activity) {
        activityBinding = new ActivityPluginBinding(activity);
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(activityBinding);
            }
        }
    }

    public void detachFromActivity() {
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onDetachedFromActivity();
            }
        }
        activityBinding = null;
    }

    public void onNewIntent(Intent intent) {
        if (activityBinding != null) {
            activityBinding.onNewIntent(intent);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (activityBinding != null) {
            activityBinding.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /** Detaches every plugin from the engine. */
    public void destroy() {
        for (FlutterPlugin plugin : plugins) {
            plugin.onDetachedFromEngine(pluginBinding);
        }
        plugins.clear();
    }
}
