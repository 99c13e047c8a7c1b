/* Stand-in for Flutter's PluginRegistry: the activity listeners a plugin can add. */
package io.flutter.plugin.common;

import android.content.Intent;

public interface PluginRegistry {
    interface NewIntentListener {
        boolean onNewIntent(Intent intent);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
