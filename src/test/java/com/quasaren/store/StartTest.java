/*
 * Checks that starting the activity puts StorePlatformPlugin on the channel, and how the plugin
 * answers unknown methods, missing arguments and calls made while it is detached.
 */
package com.quasaren.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quasaren.store.platform.StorePlatformPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startRegistersThePluginOnTheChannel() {
        Dart dart = Dart.start();
        assertEquals(35, dart.call("deviceInfo").map().get("sdkInt"));
        // Method names the plugin does not know get notImplemented, and launch without arguments
        // fails with "args".
        assertTrue(dart.call("noSuchMethod").notImplemented);
        assertEquals("args", dart.call("launch").error);
        dart.finish();
    }

    @Test
    public void callWhileDetachedAnswersDetached() {
        Dart.Reply reply = new Dart.Reply();
        // A plugin that was never attached to an engine answers with the error code "detached".
        new StorePlatformPlugin().onMethodCall(new io.flutter.plugin.common.MethodCall("deviceInfo", null), reply);
        assertEquals("detached", reply.error);
    }
}
