/*
 * Checks how intents become routes for the Dart side and how package broadcasts become stream
 * events. A route from the launch intent is handed out by takeInitialRoute only once. A route from
 * a later intent is held for takeInitialRoute while no one listens, and is sent as an event once
 * the stream is open. Package broadcasts turn into events only while the stream is open.
 */
package com.quasaren.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class RoutesAndEventsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent launch() {
        return new Intent(app, MainActivity.class);
    }

    /**
     * Starts a helper on the given intent and reads the route twice; the second read must be null,
     * so the first read uses the route up. The helper is finished before returning, so each call
     * starts fresh.
     */
    private Object initialRoute(Intent intent) {
        Dart dart = Dart.start(intent);
        Object route = dart.call("takeInitialRoute").value;
        assertNull(dart.call("takeInitialRoute").value);
        dart.finish();
        return route;
    }

    @Test
    public void takeInitialRouteGivesTheLaunchRouteOnce() {
        assertEquals("updates", initialRoute(launch().putExtra("com.quasaren.store.ROUTE", "updates")));
        // A VIEW intent gives its data URI prefixed with "link:".
        assertEquals("link:quasaren://app/notes",
                initialRoute(launch().setAction(Intent.ACTION_VIEW).setData(Uri.parse("quasaren://app/notes"))));
        // An intent relaunched from history gives no route, even when it carries the route extra.
        assertNull(initialRoute(launch().putExtra("com.quasaren.store.ROUTE", "updates")
                .addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)));
    }

    @Test
    public void newIntentSendsARouteEventOrKeepsItWhenNobodyListens() {
        Dart dart = Dart.start();
        // No one listens yet, so this route is kept and takeInitialRoute gives it.
        dart.controller.newIntent(launch().putExtra("com.quasaren.store.ROUTE", "app/notes"));
        assertEquals("app/notes", dart.call("takeInitialRoute").value);

        dart.listen();
        // Once listening, the route goes out as a "route" event and is not kept, so
        // takeInitialRoute then gives null.
        dart.controller.newIntent(launch().putExtra("com.quasaren.store.ROUTE", "updates"));
        assertEquals(Map.of("type", "route", "route", "updates"), dart.events.get(0));
        assertNull(dart.call("takeInitialRoute").value);
        dart.finish();
    }

    @Test
    public void packageBroadcastsBecomeEventsWhileTheStreamIsOpen() {
        Dart dart = Dart.start();
        dart.listen();
        // The event carries the name that follows "package:", "added" for ACTION_PACKAGE_ADDED,
        // and EXTRA_REPLACING as "replacing".
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.notes"))
                .putExtra(Intent.EXTRA_REPLACING, true));
        Dart.idle();
        assertEquals(Map.of("type", "package", "action", "added", "packageName", "org.example.notes",
                "replacing", true), dart.events.get(0));

        dart.cancel();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:org.example.notes")));
        Dart.idle();
        // After cancel, the removal broadcast adds no event, so the count stays at the one event
        // from before.
        assertEquals(1, dart.events.size());
        dart.finish();
    }
}
