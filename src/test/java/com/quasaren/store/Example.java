package com.quasaren.store;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The example: starts the app with a route, plays the Dart side over the channels and prints each
 * answer and event. Run it by name: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Dart dart = Dart.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("com.quasaren.store.ROUTE", "app/org.example.notes"));
        dart.listen();
        for (String method : new String[] {"deviceInfo", "network", "appDirs", "takeInitialRoute"}) {
            System.out.println(method + " -> " + dart.call(method));
        }
        System.out.println("notify -> " + dart.call("notify", "title", "3 updates", "text", "Notes, Maps, Mail",
                "lines", List.of("Notes 1.7", "Maps 2.0", "Mail 5.1"), "count", 3));
        dart.controller.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("com.quasaren.store.ROUTE", "updates"));
        Dart.idle();
        for (Object event : dart.events) {
            System.out.println("event: " + event);
        }
        dart.finish();
    }
}
