/*
 * Checks the device-facing channel methods against Robolectric shadows: network state, catalog
 * signature checks, the app's own identity and directories, installed-package lookups, and the
 * install permission and foreground flags. Each test first shapes the shadow state, then calls
 * through Dart and compares the answer map.
 */
package com.quasaren.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Base64;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest extends AppTest {
    /**
     * Gives the active network exactly the given transport and capabilities, then returns the
     * plugin's network map for that state.
     */
    private Map<String, Object> network(int transport, int... capabilities) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        for (int capability : capabilities) {
            shadowOf(caps).addCapability(capability);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        return dart.call("network").map();
    }

    @Test
    public void networkReadsTheActiveCapabilities() {
        // Cellular with only INTERNET is connected but neither validated, unmetered nor wifi;
        // ethernet with VALIDATED and NOT_METERED is expected to report all four true, wifi
        // included.
        assertEquals(Map.of("connected", true, "validated", false, "unmetered", false, "wifi", false),
                network(NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.NET_CAPABILITY_INTERNET));
        assertEquals(Map.of("connected", true, "validated", true, "unmetered", true, "wifi", true),
                network(NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.NET_CAPABILITY_INTERNET,
                        NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
    }

    @Test
    public void verifyCatalogChecksTheSignatureWithTheOwnCertificate() throws Exception {
        // The store's own certificate is the test key's, so a signature made with that key must
        // verify.
        Dart.ownSigners(Dart.certificate());
        byte[] data = "{\"apps\":[]}".getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(Dart.key());
        signer.update(data);
        // The MIME encoder breaks lines every 76 characters; the assertion makes sure the
        // signature really is wrapped, so the first call shows verifyCatalog accepting a
        // line-broken signature.
        String signature = Base64.getMimeEncoder().encodeToString(signer.sign());
        assertTrue(signature.contains("\n"));

        assertEquals(true, dart.call("verifyCatalog", "data", data, "signature", signature).value);
        // The same signature over different bytes must fail, and text that is not Base64 answers
        // false rather than an error.
        assertEquals(false, dart.call("verifyCatalog", "data", "{}".getBytes(StandardCharsets.UTF_8),
                "signature", signature).value);
        assertEquals(false, dart.call("verifyCatalog", "data", data, "signature", "not*base64").value);
    }

    @Test
    public void selfInfoGivesTheOwnIdentity() throws Exception {
        Dart.ownSigners(Dart.certificate());
        // The last argument is the installer package name, which selfInfo is expected to report as
        // installer.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, "org.example.market");
        Map<String, Object> self = dart.call("selfInfo").map();
        assertEquals("com.quasaren.store", self.get("packageName"));
        assertEquals("1.0.0", self.get("versionName"));
        // One cert because ownSigners was given one signature; publicKeys holds the standard
        // Base64 of that certificate's encoded public key.
        assertEquals(1, ((List<?>) self.get("certs")).size());
        String key = Base64.getEncoder().encodeToString(
                Dart.keyStore().getCertificate("sample").getPublicKey().getEncoded());
        assertEquals(List.of(key), self.get("publicKeys"));
        assertEquals("org.example.market", self.get("installer"));
    }

    @Test
    public void appDirsGivesTheAppsPaths() {
        Map<String, Object> dirs = dart.call("appDirs").map();
        assertEquals(app.getCacheDir().getPath(), dirs.get("cache"));
        assertEquals(app.getFilesDir().getPath(), dirs.get("files"));
        // Free space varies by host, so only the key's presence is checked.
        assertTrue(dirs.containsKey("freeBytes"));
    }

    @Test
    public void installedPackagesLeavesUnknownIdsOut() {
        // The package is registered without activities and with applicationInfo.enabled false; the
        // test expects both enabled and launchable to be false.
        PackageInfo notes = new PackageInfo();
        notes.packageName = "org.example.notes";
        notes.versionName = "1.7";
        notes.setLongVersionCode(7);
        notes.applicationInfo = new ApplicationInfo();
        notes.applicationInfo.packageName = notes.packageName;
        notes.applicationInfo.enabled = false;
        shadowOf(app.getPackageManager()).installPackage(notes);
        shadowOf(app.getPackageManager()).setInstallSourceInfo(notes.packageName, null, app.getPackageName());

        Map<String, Object> found = dart.call("installedPackages",
                "ids", List.of("org.example.notes", "org.example.missing")).map();
        // org.example.missing is not installed, so the only key is the notes id; an unknown id is
        // left out rather than mapped to null.
        assertEquals(List.of("org.example.notes"), List.copyOf(found.keySet()));
        @SuppressWarnings("unchecked")
        Map<String, Object> info = (Map<String, Object>) found.get("org.example.notes");
        // versionCode comes back as a Long; comparing with an Integer 7 would fail.
        assertEquals(7L, info.get("versionCode"));
        assertEquals(app.getPackageName(), info.get("installer"));
        assertEquals(false, info.get("enabled"));
        assertEquals(false, info.get("launchable"));
    }

    @Test
    public void installPermissionAndForegroundFollowTheOs() {
        // The shadow package manager answers false until setCanRequestPackageInstalls(true).
        assertEquals(false, dart.call("canRequestPackageInstalls").value);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals(true, dart.call("canRequestPackageInstalls").value);

        assertEquals(true, dart.call("isForeground").value);
        dart.controller.pause();
        assertEquals(false, dart.call("isForeground").value);
        // Resumed again so finishApp's teardown starts from the resumed state that setup left.
        dart.controller.resume();
    }
}
