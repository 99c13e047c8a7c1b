/*
 * Posts, replaces and clears the store's notifications on two channels: one for app update notices
 * and one for the store's own self-update notice. Every posting path first checks permitted, then
 * creates any missing channel through ensureChannels, builds the notice with the shared small icon
 * and accent tint, and attaches a launch PendingIntent from routeIntent when the app has a
 * launcher entry. Notices are addressed by a string tag with a fixed id of 1, so post and cancel
 * must use the same tag to replace or remove one. Failures are logged by exception class name or
 * swallowed, never thrown to the caller.
 */
package com.quasaren.store.platform;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * The store's Android notifications. Every call is best-effort: denied
 * permission or a failing NotificationManager skips the notice.
 */
public final class Notices {

    /**
     * These ids are what ensureChannels looks up; changing one creates a new channel, and the old
     * one stays because nothing here deletes channels.
     */
    public static final String CHANNEL_UPDATES = "app_updates";
    public static final String CHANNEL_STORE = "store_updated";

    /** Route carried to the launch Activity as an Intent extra. */
    public static final String EXTRA_ROUTE = "com.quasaren.store.ROUTE";

    /** Brand accent used as the notifications' tint. */
    private static final int ACCENT = 0xFF2F54EB;

    /**
     * The single shared instance; the class holds no mutable state, so every call depends only on
     * its arguments and the Context.
     */
    public static final Notices INSTANCE = new Notices();

    private Notices() {
    }

    /** Creates both channels if they are missing. */
    private void ensureChannels(Context context) {
        // Only missing channels are created, so the settings of a channel that already exists are
        // not touched again on later calls.
        NotificationManager manager =
                context.getSystemService(NotificationManager.class);
        if (manager.getNotificationChannel(Notices.CHANNEL_UPDATES) == null) {
            NotificationChannel updates = new NotificationChannel(
                    Notices.CHANNEL_UPDATES, "App updates", NotificationManager.IMPORTANCE_DEFAULT);
            updates.setDescription("Updates for Quasaren apps: available, ready to install and installed.");
            updates.setShowBadge(true);
            manager.createNotificationChannel(updates);
        }
        if (manager.getNotificationChannel(Notices.CHANNEL_STORE) == null) {
            NotificationChannel store = new NotificationChannel(
                    Notices.CHANNEL_STORE, "Quasaren Store updated", NotificationManager.IMPORTANCE_HIGH);
            store.setDescription("Quasaren Store was updated: tap to open it again.");
            // The store-updated channel is high importance yet silent: no sound and no vibration.
            store.setSound(null, null);
            store.enableVibration(false);
            manager.createNotificationChannel(store);
        }
    }

    /** The status drawable, else the app icon. */
    private int smallIcon(Context context) {
        // getIdentifier returns 0 when no drawable with that name exists in this package, and that
        // 0 sends the lookup to the application's own icon.
        int id = context.getResources().getIdentifier(
                "ic_stat_quasaren_store", "drawable", context.getPackageName());
        return id != 0 ? id : context.getApplicationInfo().icon;
    }

    /** The POST_NOTIFICATIONS grant (API 33+) and the app's notification setting. */
    public boolean permitted(Context context) {
        // Below API 33 there is no runtime grant to check, so areNotificationsEnabled alone
        // decides; an exception from the manager counts as not permitted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            return context.getSystemService(NotificationManager.class).areNotificationsEnabled();
        } catch (Exception failure) {
            return false;
        }
    }

    /**
     * Posts (or replaces, by its tag) the "updates available" notice. Detail lines
     * show as an InboxStyle of at most six lines, plus a "+N more" summary beyond that.
     *
     * @return whether the notice actually posted (false = silently skipped).
     */
    public boolean post(
            Context context,
            String tag,
            String title,
            String body,
            List<String> detailLines,
            int count,
            String route) {
        // Returns false before anything is built, so callers can tell a skipped notice from one
        // that was posted.
        if (!permitted(context)) {
            return false;
        }
        try {
            ensureChannels(context);
            Notification.Builder builder = new Notification.Builder(context, Notices.CHANNEL_UPDATES)
                    .setSmallIcon(smallIcon(context)).setColor(Notices.ACCENT)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setCategory(Notification.CATEGORY_RECOMMENDATION)
                    .setShowWhen(true);
            // A count of zero or less leaves the badge number unset.
            if (count > 0) {
                builder.setNumber(count);
            }
            // An empty list keeps the plain one-line body with no expanded style.
            if (!detailLines.isEmpty()) {
                Notification.InboxStyle style = new Notification.InboxStyle().setBigContentTitle(title);
                List<String> shownLines;
                // With more than six lines, the first six are copied in order and the loop stops
                // at the sixth; with six or fewer, the lines are copied with toList and all of them
                // are shown.
                if (6 < detailLines.size()) {
                    ArrayList<String> firstSix = new ArrayList<>(6);
                    shownLines = firstSix;
                    Iterator<String> takeIterator = detailLines.iterator();
                    int takeCount = 0;
                    while (takeIterator.hasNext()) {
                        firstSix.add(takeIterator.next());
                        if (++takeCount == 6) {
                            break;
                        }
                    }
                    int takeSize = firstSix.size();
                    if (takeSize == 0) {
                        shownLines = CollectionsKt.emptyList();
                    } else if (takeSize == 1) {
                        shownLines = CollectionsKt.listOf(firstSix.get(0));
                    }
                } else {
                    shownLines = CollectionsKt.toList(detailLines);
                }
                Iterator<String> shownIterator = shownLines.iterator();
                while (shownIterator.hasNext()) {
                    style.addLine(shownIterator.next());
                }
                // Example: nine detail lines show lines one to six plus the summary "+3 more";
                // exactly six lines show all six with no summary.
                if (detailLines.size() > 6) {
                    style.setSummaryText("+" + (detailLines.size() - 6) + " more");
                }
                builder.setStyle(style);
            }
            // The tag's hashCode is the request code, so reposting the same tag reuses its
            // PendingIntent, and FLAG_UPDATE_CURRENT replaces its route.
            PendingIntent contentIntent = routeIntent(context, route, tag.hashCode());
            if (contentIntent != null) {
                builder.setContentIntent(contentIntent);
            }
            // The id is always 1, so the tag alone tells notices apart; posting an existing tag
            // replaces that notice.
            context.getSystemService(NotificationManager.class)
                    .notify(tag, 1, builder.build());
            // True is returned only after notify returned without throwing.
            return true;
        } catch (Exception failure) {
            Log.i("quasaren-store", "notification not posted: "
                    + failure.getClass().getSimpleName());
            return false;
        }
    }

    /**
     * Relaunches the app carrying [Notices.EXTRA_ROUTE]; null when there is no launcher
     * intent.
     */
    public PendingIntent routeIntent(Context context, String route, int requestCode) {
        // getLaunchIntentForPackage returns null when the package has no launcher activity; the
        // notice is then posted without a tap action.
        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (launch == null) {
            return null;
        }
        // Reuse the existing top Activity instead of spawning a second one.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        launch.putExtra(Notices.EXTRA_ROUTE, route);
        // FLAG_IMMUTABLE keeps the intent fixed once built, and FLAG_UPDATE_CURRENT overwrites the
        // extras of an existing PendingIntent with the same request code, so the latest route
        // wins.
        return PendingIntent.getActivity(
                context, requestCode, launch,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Clears one notice by tag; best-effort. */
    public void cancel(Context context, String tag) {
        try {
            // The tag together with id 1 must match what post or storeUpdated used, or nothing is
            // removed.
            context.getSystemService(NotificationManager.class).cancel(tag, 1);
        } catch (Exception failure) {
            // Removing a notice never fails the caller.
        }
    }

    /** Tells the user that the store updated itself. */
    public void storeUpdated(Context context) {
        // Skipped silently when not permitted; this method returns nothing either way.
        if (!permitted(context)) {
            return;
        }
        String version;
        try {
            // versionName is read with flags 0; a missing package, a null name or any other
            // failure leaves the version empty.
            version = Signing.INSTANCE.packageInfo(
                    context.getPackageManager(), context.getPackageName(), 0).versionName;
            if (version == null) {
                version = "";
            }
        } catch (Exception failure) {
            version = "";
        }
        try {
            ensureChannels(context);
            // An empty version selects the generic title; any other value is appended to "Quasaren
            // Store updated to".
            Notification.Builder builder = new Notification.Builder(context, Notices.CHANNEL_STORE)
                    .setSmallIcon(smallIcon(context)).setColor(Notices.ACCENT)
                    .setContentTitle((version.length() == 0)
                            ? "Quasaren Store was updated"
                            : "Quasaren Store updated to " + version)
                    .setContentText("Tap to open.")
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_STATUS);
            // Fixed request code 7 with route "updates", and a fixed tag, so each self-update
            // replaces the previous notice instead of stacking.
            PendingIntent contentIntent = routeIntent(context, "updates", 7);
            if (contentIntent != null) {
                builder.setContentIntent(contentIntent);
            }
            context.getSystemService(NotificationManager.class)
                    .notify("store-updated", 1, builder.build());
        } catch (Exception failure) {
            Log.i("quasaren-store", "no updated notice: " + failure.getClass().getSimpleName());
        }
    }
}
