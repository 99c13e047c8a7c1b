package io.flutter.plugins;

import androidx.annotation.NonNull;

import com.quasaren.store.platform.StorePlatformPlugin;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Adds the app's plugins to the engine that FlutterActivity makes.
 */
public final class GeneratedPluginRegistrant {
    private GeneratedPluginRegistrant() {
    }

    public static void registerWith(@NonNull FlutterEngine flutterEngine) {
        flutterEngine.add(new StorePlatformPlugin());
    }
}
