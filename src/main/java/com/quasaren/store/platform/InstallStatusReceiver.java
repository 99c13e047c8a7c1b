/*
 * Turns each PackageInstaller status broadcast into an install event map and hands it to
 * StorePlatformPlugin.Companion for emitting. The broadcast's session id is matched against
 * Installer.INSTANCE's active session, whose package name and interactive flag then take
 * precedence over the broadcast's own package extra. A pending-user-action status carries a
 * confirmation Intent that is either launched over the app or parked in the installer's waiting
 * confirmations under its session id, and the event reports which happened. A missing confirmation
 * abandons the session, and every other status ends the session and may post a self-update notice.
 */
package com.quasaren.store.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Receives PackageInstaller status broadcasts for installs the store
 * initiated and emits them to Flutter. A user-action status launches the
 * confirmation over the app only for an interactive session; otherwise the
 * confirmation is kept waiting.
 */
public final class InstallStatusReceiver extends BroadcastReceiver {

    /**
     * onReceive handles only intents carrying this action; any other action returns before a
     * single extra is read.
     */
    public static final String ACTION = "com.quasaren.store.platform.INSTALL_STATUS";
    public static final Companion Companion = new Companion(null);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intrinsics.areEqual(intent.getAction(), InstallStatusReceiver.ACTION)) {
            return;
        }
        // A broadcast without EXTRA_STATUS is treated as STATUS_FAILURE, and one without a session
        // id gets INVALID_ID.
        int status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        int sessionId = intent.getIntExtra(
                PackageInstaller.EXTRA_SESSION_ID,
                PackageInstaller.SessionInfo.INVALID_ID);
        String intentPackage = intent.getStringExtra(PackageInstaller.EXTRA_PACKAGE_NAME);

        final Installer installer = Installer.INSTANCE;
        Installer.Session session = installer.getActive();
        // The active session is used only when its id equals the broadcast's, so another install's
        // package name and interactive flag are never applied to this one.
        if (session != null && session.getId() != sessionId) {
            session = null;
        }
        String packageName = session != null ? session.getPackageName() : null;
        // With no matching session, or one without a package name, the broadcast's
        // EXTRA_PACKAGE_NAME is used, and it may itself be null.
        if (packageName == null) {
            packageName = intentPackage;
        }

        Log.i("quasaren-store", "session " + sessionId + " (" + packageName
                + "): " + installer.statusName(status));

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation;
            // From API 33 the confirmation is read with the typed getParcelableExtra; below that, with
            // the untyped one. Both read EXTRA_INTENT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            } else {
                confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            // With no confirmation Intent there is nothing to show the user, so the session is
            // abandoned and a failure event with code STATUS_FAILURE is emitted instead of the
            // pending event.
            if (confirmation == null) {
                installer.abandon(context, sessionId);
                StorePlatformPlugin.Companion.emit(installEvent(
                        sessionId, packageName, "failure", PackageInstaller.STATUS_FAILURE,
                        "Android sent no confirmation."));
                return;
            }
            boolean launched = false;
            // launched ends up true only when a matching session exists, is interactive, and
            // launchOverApp reports success.
            if (session != null && session.getInteractive()) {
                // Only an interactive session may launch the confirmation over the app.
                launched = StorePlatformPlugin.Companion.launchOverApp(confirmation);
            }
            // Only confirmations that were not launched are stored, keyed by session id.
            if (!launched) {
                installer.getWaitingConfirmations().put(sessionId, confirmation);
            }
            Map<String, Object> event = installEvent(sessionId, packageName, "pendingUserAction",
                    status, message);
            Map<String, Object> eventWithLaunched;
            // The event is copied into a LinkedHashMap before launched is added, so the map built
            // by installEvent is never modified and launched comes last; an empty event falls back
            // to a one-entry map.
            if (event.isEmpty()) {
                eventWithLaunched = Collections.singletonMap("launched", launched);
            } else {
                eventWithLaunched = new LinkedHashMap<>(event);
                eventWithLaunched.put("launched", launched);
            }
            StorePlatformPlugin.Companion.emit(eventWithLaunched);
            return;
        }
        // Every status other than pending user action is final, so the installer is told the
        // session ended before the event goes out.
        installer.ended(sessionId);
        if (status == PackageInstaller.STATUS_SUCCESS
                && Intrinsics.areEqual(packageName, context.getPackageName())
                && !StorePlatformPlugin.Companion.hasListeners()) {
            // Nobody is listening: the store updated itself in the background,
            // so the user is told with a notice.
            Notices.INSTANCE.storeUpdated(context);
        }
        // Here status is the installer's name for the code, while code keeps the raw
        // PackageInstaller value.
        StorePlatformPlugin.Companion.emit(installEvent(
                sessionId, packageName, installer.statusName(status), status, message));
    }

    /**
     * Builds the six-key map shared by every event: type is always install, and packageName or
     * message may be null when the broadcast lacked them.
     */
    private Map<String, Object> installEvent(int sessionId, String packageName,
                                             String status, int code, String message) {
        return MapsKt.mapOf(
                new Pair<>("type", "install"),
                new Pair<>("sessionId", sessionId),
                new Pair<>("packageName", packageName),
                new Pair<>("status", status),
                new Pair<>("code", code),
                new Pair<>("message", message));
    }

    /**
     * Holds no state; the public constructor ignores its DefaultConstructorMarker argument and delegates to the private
     * one.
     */
    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
