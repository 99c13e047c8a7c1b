/*
 * Checks that the intent-starting channel methods answer true and open the expected screen, and
 * that refused requests answer false and start nothing; the started activity is read from the
 * shadow activity.
 */
package com.quasaren.store;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntentsTest extends AppTest {
    /** The call's answer, then the started screen's action and data. */
    private String started(String method, Object... arguments) {
        Object answer = dart.call(method, arguments).value;
        Intent intent = shadowOf(dart.activity).getNextStartedActivity();
        // Formats the result as answer, action and data; with no started activity the second part
        // is the single word null, as in "false null".
        return answer + " " + (intent == null ? null : intent.getAction() + " " + intent.getDataString());
    }

    @Test
    public void intentsOpenTheirScreens() {
        // The store's own package has a launch intent with action MAIN and no data; a package that
        // is not installed answers false.
        assertEquals("true android.intent.action.MAIN null", started("launch", "packageName", "com.quasaren.store"));
        assertEquals("false null", started("launch", "packageName", "org.example.missing"));
        assertEquals("true " + Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES + " package:com.quasaren.store",
                started("openInstallSettings"));
        assertEquals("true " + Settings.ACTION_APPLICATION_DETAILS_SETTINGS + " package:org.example.notes",
                started("openAppDetails", "packageName", "org.example.notes"));
        assertEquals("true " + Intent.ACTION_DELETE + " package:org.example.notes",
                started("uninstall", "packageName", "org.example.notes"));

        assertEquals(true, dart.call("share", "text", "Try Notes").value);
        Intent chooser = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // share starts a chooser whose EXTRA_INTENT carries the shared text as EXTRA_TEXT.
        assertEquals("Try Notes",
                chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openUrlOpensOnlyHttpsWithAHost() {
        assertEquals("true " + Intent.ACTION_VIEW + " https://example.org/notes",
                started("openUrl", "url", "https://example.org/notes"));
        assertEquals("false null", started("openUrl", "url", "http://example.org/notes"));
        assertEquals("false null", started("openUrl", "url", "https:///notes"));
    }
}
