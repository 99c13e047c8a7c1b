/*
 * Exercises the install path end to end: verifyApk and install run Installer.verify on sample.apk,
 * install opens a PackageInstaller session, and status plays the OS by broadcasting to
 * InstallStatusReceiver, whose events and Installer state the tests then check. setUp gives the
 * store the sample's signing certificate, so verification passes unless a test changes the
 * package, the version or the signer.
 */
package com.quasaren.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;

import com.quasaren.store.platform.InstallStatusReceiver;
import com.quasaren.store.platform.Installer;
import com.quasaren.store.shadows.ShadowApkSignatureVerifier;
import com.quasaren.store.shadows.ShadowSigningDetailsInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowApkSignatureVerifier.class, ShadowSigningDetailsInfo.class})
public class InstallTest extends AppTest {
    private static final String NOTES = "org.example.notes";
    private String apk;

    @Before
    public void setUp() throws Exception {
        Dart.ownSigners(Dart.certificate());
        apk = Dart.sampleApk();
    }

    private int install(boolean interactive) {
        // Asks for org.example.notes at version 7, matching sample.apk, so verification passes and
        // the answer map carries the new session id.
        Dart.Reply reply = dart.call("install", "path", apk, "packageName", NOTES, "versionCode", 7,
                "interactive", interactive);
        return (Integer) reply.map().get("sessionId");
    }

    /** Plays the OS's verdict on a session. */
    private void status(int sessionId, int status, String packageName, Intent confirmation) {
        // The broadcast carries the extras PackageInstaller sends, and the confirmation intent
        // only when one is given; idle then delivers it before the test reads events.
        Intent intent = new Intent(InstallStatusReceiver.ACTION).setClass(app, InstallStatusReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, status)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, packageName);
        if (confirmation != null) {
            intent.putExtra(Intent.EXTRA_INTENT, confirmation);
        }
        app.sendBroadcast(intent);
        Dart.idle();
    }

    private Map<String, Object> lastInstallEvent(int sessionId) {
        Map<String, Object> found = null;
        for (Map<String, Object> event : dart.events) {
            // Later matches overwrite earlier ones, so the newest event wins, and the result is
            // null when none matched; the id is boxed as an Integer, so an event holding a Long id
            // would not match.
            if ("install".equals(event.get("type")) && Integer.valueOf(sessionId).equals(event.get("sessionId"))) {
                found = event;
            }
        }
        return found;
    }

    private Object verify(String packageName, long versionCode) {
        return dart.call("verifyApk", "path", apk, "packageName", packageName, "versionCode", versionCode)
                .map().get("reason");
    }

    @Test
    public void verifyApkChecksPackageVersionAndSigner() throws Exception {
        Map<String, Object> ok = dart.call("verifyApk", "path", apk, "packageName", NOTES, "versionCode", 7).map();
        assertEquals(true, ok.get("ok"));
        assertEquals(7L, ok.get("versionCode"));
        assertEquals(1, ((List<?>) ok.get("certs")).size());

        // Installer.verify checks the package first, then the version, then the signer, so each
        // call fails on exactly one: a wrong name gives package, and version 8 against 7 gives
        // version.
        assertEquals("package", verify("org.example.other", 7));
        assertEquals("version", verify(NOTES, 8));
        File junk = new File(app.getCacheDir(), "junk.apk");
        // Three bytes are expected to be unreadable as an archive, so Signing.archive yields null
        // and verify answers unreadable before any other check.
        Files.write(junk.toPath(), new byte[] {1, 2, 3});
        assertEquals("unreadable", dart.call("verifyApk", "path", junk.getPath(), "packageName", NOTES,
                "versionCode", 7).map().get("reason"));
        // With a four-byte signature as the store's own, its SHA-256 fingerprint matches none of
        // the sample's signers, so Collections.disjoint holds and the reason is signer.
        Dart.ownSigners(new Signature(new byte[] {1, 2, 3, 4}));
        assertEquals("signer", verify(NOTES, 7));
    }

    @Test
    public void installCommitsASessionAndAbandonEndsIt() {
        int id = install(true);
        Map<String, Object> info = dart.call("sessionInfo", "sessionId", id).map();
        assertEquals(NOTES, info.get("packageName"));
        assertEquals(false, info.get("waiting"));

        dart.call("abandonInstall", "sessionId", id);
        // abandonInstall abandons the session, so getSessionInfo no longer finds it and
        // sessionInfo answers null.
        assertNull(dart.call("sessionInfo", "sessionId", id).value);
    }

    @Test
    public void installRefusedByVerificationAnswersItsReason() {
        // Version 9 against the APK's 7 fails verification, install throws InstallException with
        // code version, and the call answers that code as its error.
        Dart.Reply reply = dart.call("install", "path", apk, "packageName", NOTES, "versionCode", 9);
        assertEquals("version", reply.error);
    }

    @Test
    public void successStatusEndsTheSessionWithAnEvent() {
        dart.listen();
        int id = install(true);
        status(id, PackageInstaller.STATUS_SUCCESS, NOTES, null);
        assertEquals("success", lastInstallEvent(id).get("status"));
        assertEquals(NOTES, lastInstallEvent(id).get("packageName"));
        // The success status ends the session, so Installer no longer holds it as active.
        assertNull(Installer.INSTANCE.getActive());
    }

    @Test
    public void pendingUserActionLaunchesForInteractiveAndParksOtherwise() {
        dart.listen();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        int id = install(true);
        status(id, PackageInstaller.STATUS_PENDING_USER_ACTION, NOTES, confirm);
        assertEquals(true, lastInstallEvent(id).get("launched"));
        assertEquals(confirm.getAction(), shadowOf(dart.activity).getNextStartedActivity().getAction());
        dart.call("abandonInstall", "sessionId", id);

        // Without interaction the confirmation is parked under the session id instead of being
        // started, which sessionInfo reports as waiting.
        int quiet = install(false);
        status(quiet, PackageInstaller.STATUS_PENDING_USER_ACTION, NOTES, confirm);
        assertEquals(false, lastInstallEvent(quiet).get("launched"));
        assertNull(shadowOf(dart.activity).getNextStartedActivity());
        assertEquals(true, dart.call("sessionInfo", "sessionId", quiet).map().get("waiting"));

        // continueInstall starts the parked confirmation and answers true; the second call answers
        // false, so a parked confirmation starts at most once.
        assertEquals(true, dart.call("continueInstall", "sessionId", quiet).value);
        assertEquals(confirm.getAction(), shadowOf(dart.activity).getNextStartedActivity().getAction());
        assertEquals(false, dart.call("continueInstall", "sessionId", quiet).value);
    }

    @Test
    public void pendingUserActionWithoutConfirmationAbandonsTheSession() {
        dart.listen();
        int id = install(true);
        // A pending-user-action status without EXTRA_INTENT has nothing to show, so the test
        // expects a failure event and the session abandoned.
        status(id, PackageInstaller.STATUS_PENDING_USER_ACTION, NOTES, null);
        assertEquals("failure", lastInstallEvent(id).get("status"));
        assertNull(dart.call("sessionInfo", "sessionId", id).value);
    }

    @Test
    public void ownUpdateWithNobodyListeningPostsTheNotice() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Session 1 was never created here; what matters is the store's own package name: with no
        // event listener a notification tagged store-updated with id 1 is posted, and once Dart
        // listens none is.
        status(1, PackageInstaller.STATUS_SUCCESS, app.getPackageName(), null);
        assertNotNull(shadowOf(nm).getNotification("store-updated", 1));

        nm.cancelAll();
        dart.listen();
        status(1, PackageInstaller.STATUS_SUCCESS, app.getPackageName(), null);
        assertNull(shadowOf(nm).getNotification("store-updated", 1));
    }
}
