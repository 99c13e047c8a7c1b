/*
 * Stand-in for Flutter's FlutterActivity: no Flutter view. On create it makes the engine, has the
 * app's GeneratedPluginRegistrant add the plugins and attaches itself; it hands new intents and
 * permission results to the plugins' listeners, and detaches the activity, then the engine, on
 * destroy.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugins.GeneratedPluginRegistrant;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        GeneratedPluginRegistrant.registerWith(flutterEngine);
        flutterEngine.attachToActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        flutterEngine.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        flutterEngine.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.detachFromActivity();
        flutterEngine.destroy();
        super.onDestroy();
    }
}
