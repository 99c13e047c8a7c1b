/*
 * Stand-in for Flutter's ActivityPluginBinding: the attached activity and the listeners that
 * plugins add, to which the activity's new intents and permission results are handed.
 */
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;
import android.content.Intent;

import io.flutter.plugin.common.PluginRegistry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ActivityPluginBinding {
    private final Activity activity;
    private final List<PluginRegistry.NewIntentListener> newIntentListeners = new CopyOnWriteArrayList<>();
    private final List<PluginRegistry.RequestPermissionsResultListener> permissionsListeners =
            new CopyOnWriteArrayList<>();

    public ActivityPluginBinding(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
        newIntentListeners.add(listener);
    }

    public void removeOnNewIntentListener(PluginRegistry.NewIntentListener listener) {
        newIntentListeners.remove(listener);
    }

    public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionsListeners.add(listener);
    }

    public void removeRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionsListeners.remove(listener);
    }

    /**
     * This stub drops each listener's boolean answer and returns nothing; Flutter's binding also
     * calls every listener but reports whether any of them handled the intent.
     */
    public void onNewIntent(Intent intent) {
        for (PluginRegistry.NewIntentListener listener : newIntentListeners) {
            listener.onNewIntent(intent);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PluginRegistry.RequestPermissionsResultListener listener : permissionsListeners) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
