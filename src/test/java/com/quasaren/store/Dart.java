/*
 * Drives MainActivity's Flutter engine from Java. The constructor resets static plugin and
 * Installer state and builds the activity; call sends a method on the platform channel and pumps
 * the main looper until the Reply is answered; listen collects event maps into events. Static
 * helpers load the test signing key, give the store's own package signers and copy the sample APK,
 * so tests can exercise verification and installs. finish must be called to tear the activity
 * down.
 */
package com.quasaren.store;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.quasaren.store.platform.Installer;
import com.quasaren.store.platform.StorePlatformPlugin;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the Dart side and the OS's part for the tests and the example: starts MainActivity, calls
 * methods over quasaren.store/platform, listens on quasaren.store/events.
 */
public final class Dart {
    public static final String PLATFORM = "quasaren.store/platform";
    public static final String EVENTS = "quasaren.store/events";
    public static final String PASSWORD = "testpass";

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final List<Map<String, Object>> events = new ArrayList<>();

    private Dart(Intent intent) {
        // Static state outlives each test's Application: the lifecycle callbacks must be registered anew.
        try {
            Field registered = StorePlatformPlugin.class.getDeclaredField("lifecycleRegistered");
            registered.setAccessible(true);
            registered.setBoolean(null, false);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Installer is a singleton spanning tests: ended drops the session a previous test left
        // active, and the clear removes confirmations parked for any other session, so the waiting
        // flag starts false.
        Installer.Session stale = Installer.INSTANCE.getActive();
        if (stale != null) {
            Installer.INSTANCE.ended(stale.getId());
        }
        Installer.INSTANCE.getWaitingConfirmations().clear();
        // setup takes the activity through create, start and resume, so the engine and channels
        // exist before any call.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    public static Dart start(Intent intent) {
        return new Dart(intent);
    }

    public static Dart start() {
        return new Dart(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    public BinaryMessenger messenger() {
        return activity.getFlutterEngine().getBinaryMessenger();
    }

    /** Calls a method with the arguments given as key, value, ...; waits for the pool's reply. */
    public Reply call(String method, Object... keysAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // Arguments come in key, value pairs; an odd count reaches keysAndValues[i + 1] past the
        // end and throws ArrayIndexOutOfBoundsException. For call("x", "a", 1) the map is {a=1}.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            arguments.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        Reply reply = new Reply();
        messenger().invokeMethod(PLATFORM, method, arguments, reply);
        // Main-looper tasks are pumped until the reply arrives or ten seconds pass; after the
        // deadline the Reply is returned with done still false and no result set.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!reply.done && System.currentTimeMillis() < deadline) {
            idle();
            Thread.yield();
        }
        return reply;
    }

    @SuppressWarnings("unchecked")
    public void listen() {
        messenger().listen(EVENTS, null, event -> events.add((Map<String, Object>) event));
    }

    public void cancel() {
        messenger().cancel(EVENTS, null);
    }

    public void finish() {
        controller.pause().stop().destroy();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The throwaway test key's store. */
    public static KeyStore keyStore() throws Exception {
        // The bundled PKCS12 store is opened with PASSWORD; key() and certificate() both read the
        // entry under the alias "sample".
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Dart.class.getResourceAsStream("sample.p12")) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    public static PrivateKey key() throws Exception {
        return (PrivateKey) keyStore().getKey("sample", PASSWORD.toCharArray());
    }

    /** The certificate that signed sample.apk. */
    public static Signature certificate() throws Exception {
        // The certificate's DER encoding is wrapped as an Android Signature, the form that
        // ownSigners takes.
        return new Signature(keyStore().getCertificate("sample").getEncoded());
    }

    /** Gives the store's own package these signing certificates, as the OS does for an installed app. */
    public static void ownSigners(Signature... signatures) {
        // The SigningInfo is placed on the package manager's own record for the store's package,
        // so later lookups of the app's signers return exactly these signatures.
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(signatures);
        String own = RuntimeEnvironment.getApplication().getPackageName();
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(own).signingInfo = info;
    }

    /** sample.apk (org.example.notes, versionCode 7) copied to the app's cache. */
    public static String sampleApk() throws Exception {
        // REPLACE_EXISTING lets each test copy afresh over a file an earlier call left in the
        // cache directory.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sample.apk");
        try (InputStream in = Dart.class.getResourceAsStream("sample.apk")) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file.getPath();
    }

    /** One call's answer. */
    public static final class Reply implements MethodChannel.Result {
        /**
         * done is volatile because call's loop polls it while a result may be set on another
         * thread; each callback writes it last, so the other fields are visible once it reads
         * true.
         */
        public volatile boolean done;
        public Object value;
        public String error;
        public boolean notImplemented;

        @Override
        public void success(Object result) {
            value = result;
            done = true;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            // Only the error code is kept; the message and details are dropped, so tests compare
            // codes such as "version".
            error = errorCode;
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            done = true;
        }

        @SuppressWarnings("unchecked")
        public Map<String, Object> map() {
            return (Map<String, Object>) value;
        }

        @Override
        public String toString() {
            // A null success prints "null", because String.valueOf handles null.
            return notImplemented ? "not implemented" : error != null ? "error " + error : String.valueOf(value);
        }
    }
}
