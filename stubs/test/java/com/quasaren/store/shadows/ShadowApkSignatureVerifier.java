/*
 * Test-scope stand-in for the part of the OS that reads an APK's signing certificates: Robolectric's
 * own verifier fails at API 35. This one reads the APK's JAR signature with java.util.jar.
 */
package com.quasaren.store.shadows;

import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.parsing.result.ParseInput;
import android.content.pm.parsing.result.ParseResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

@Implements(className = "android.util.apk.ApkSignatureVerifier", isInAndroidSdk = false)
public class ShadowApkSignatureVerifier {
    /** PackageManager.INSTALL_PARSE_FAILED_NO_CERTIFICATES. */
    private static final int NO_CERTIFICATES = -103;

    /**
     * Ignores minSignatureSchemeVersion and reads only JAR signatures, reporting scheme 1; the OS
     * rejects an APK without a signature of at least that scheme.
     */
    @Implementation
    protected static ParseResult<SigningDetails> verify(ParseInput input, String apkPath, int minSignatureSchemeVersion) {
        try (JarFile jar = new JarFile(apkPath, true)) {
            Certificate[] certificates = null;
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
                    continue;
                }
                // The certificates are known only once the entry has been read whole.
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes();
                }
                // Keeps only the last entry's signers; the OS rejects entries with mismatched
                // certificates.
                certificates = entry.getCertificates();
                if (certificates == null) {
                    return input.error(NO_CERTIFICATES, "Unsigned entry " + entry.getName());
                }
            }
            if (certificates == null) {
                return input.error(NO_CERTIFICATES, "No signed entries");
            }
            Signature[] signatures = new Signature[certificates.length];
            for (int i = 0; i < certificates.length; i++) {
                signatures[i] = new Signature(certificates[i].getEncoded());
            }
            return input.success(new SigningDetails(signatures, 1));
        } catch (IOException | SecurityException | CertificateException e) {
            return input.error(NO_CERTIFICATES, e.toString());
        }
    }
}
