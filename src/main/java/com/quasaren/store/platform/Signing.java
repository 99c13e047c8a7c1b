/*
 * Reads signing certificates from installed packages and from archive files across API levels, and
 * checks data signatures against the store's own certificates. The flags from certFlags go into
 * packageInfo or archiveInfo, whose results currentSigners reduces to one list of Signature
 * objects; own applies that chain to the store's own package. verifyWithOwnKey decodes a base64
 * signature and tries each of those certificates in turn with SHA256withRSA. sha256Hex,
 * certificate and versionCode turn a Signature or PackageInfo into a fingerprint, an X.509
 * certificate or a version number. The object holds no state and is used through INSTANCE.
 */
package com.quasaren.store.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.text.CharsKt;

/**
 * APK signing-certificate probing across API levels, and archive pre-flight
 * verification against the store's OWN signing certificates.
 */
public final class Signing {

    private static final int CERT_FLAGS_26 = PackageManager.GET_SIGNATURES;

    private static final int CERT_FLAGS_28 = PackageManager.GET_SIGNING_CERTIFICATES;

    public static final Signing INSTANCE = new Signing();

    private Signing() {
    }

    /** GET_SIGNING_CERTIFICATES on API 28+, GET_SIGNATURES below. */
    public int certFlags() {
        // GET_SIGNING_CERTIFICATES fills signingInfo and GET_SIGNATURES fills the legacy
        // signatures array; currentSigners reads whichever one is present.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? Signing.CERT_FLAGS_28 : Signing.CERT_FLAGS_26;
    }

    /**
     * Getting package info (with signatures) from an installed package name.
     *
     * @throws android.content.pm.PackageManager.NameNotFoundException when the package
     * isn't installed (not declared, as for the Kotlin callers).
     */
    public PackageInfo packageInfo(
            PackageManager manager,
            String packageName,
            int flags) {
        // From API 33 the int overload is deprecated, so the flags are widened to long and
        // wrapped.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return manager.getPackageInfo(
                        packageName, PackageManager.PackageInfoFlags.of(flags));
            }
            return manager.getPackageInfo(packageName, flags);
        } catch (PackageManager.NameNotFoundException missing) {
            // sneakyThrow itself throws, so this throw only satisfies the compiler; callers
            // receive NameNotFoundException even though the method declares none.
            throw sneakyThrow(missing);
        }
    }

    /** Getting the store's own signing certificates (the pre-flight trust basis). */
    public List<Signature> own(Context context) {
        PackageManager manager = context.getPackageManager();
        String name = context.getPackageName();
        // Chains installed and currentSigners, so a lookup failure from packageInfo reaches the
        // caller unchecked instead of giving an empty list.
        return currentSigners(installed(manager, name));
    }

    /**
     * Getting an archive's PackageInfo with its signing certificates. On API 28+,
     * when signingInfo is missing, the archive is read again with GET_SIGNATURES.
     */
    public PackageInfo archive(PackageManager manager, String archivePath) {
        // getPackageArchiveInfo gives null when the file cannot be parsed as a package, and that
        // null is passed straight back.
        PackageInfo info = archiveInfo(manager, archivePath, certFlags());
        if (info == null) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // When an API 28+ read brings no signingInfo, a second read with the legacy flag fills
            // the signatures array; if that read fails, the first result is kept.
            if (info.signingInfo == null) {
                PackageInfo signatures = archiveInfo(manager, archivePath, Signing.CERT_FLAGS_26);
                if (signatures != null) {
                    return signatures;
                }
            }
        }
        return info;
    }

    /**
     * Getting PackageInfo of an archive; on API 33+ the flags are wrapped in PackageInfoFlags.
     */
    public PackageInfo archiveInfo(PackageManager manager, String archivePath, int flags) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return manager.getPackageArchiveInfo(
                    archivePath, PackageManager.PackageInfoFlags.of(flags));
        }
        return manager.getPackageArchiveInfo(archivePath, flags);
    }

    /**
     * Getting the certificates of a PackageInfo's "current" signing identity: on
     * API 28+ with signingInfo, the APK content signers for multi-signer APKs, else
     * the last entry of the signing-certificate history (the current signer);
     * otherwise the legacy signatures array. Never null.
     */
    public List<Signature> currentSigners(PackageInfo info) {
        if (info != null) {
            SigningInfo signingInfo;
            // The signingInfo path needs both API 28+ and a non-null signingInfo; otherwise the
            // legacy array is read, which also covers an archive re-read by archive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    && (signingInfo = info.signingInfo) != null) {
                List<Signature> signatures = null;
                // A multi-signer package returns all of its content signers; a single signer
                // returns only the newest certificate in its rotation history.
                if (signingInfo.hasMultipleSigners()) {
                    Signature[] signatureArray = signingInfo.getApkContentsSigners();
                    signatures = signatureArray != null ? ArraysKt.asList(signatureArray) : null;
                    if (signatures != null) {
                        return signatures;
                    }
                } else {
                    Signature[] signatureArray = signingInfo.getSigningCertificateHistory();
                    if (signatureArray != null) {
                        Signature current;
                        // An empty history yields no current signer and, like a null array, falls
                        // through to the final return.
                        if (signatureArray.length == 0) {
                            current = null;
                        } else {
                            current = signatureArray[signatureArray.length - 1];
                        }
                        signatures = current != null ? CollectionsKt.listOf(current) : null;
                    }
                    if (signatures != null) {
                        return signatures;
                    }
                }
            } else {
                Signature[] signaturesArray = info.signatures;
                List<Signature> signatures = signaturesArray != null ? ArraysKt.asList(signaturesArray) : null;
                if (signatures != null) {
                    return signatures;
                }
            }
        }
        // Reached when info is null or no branch produced a list.
        return CollectionsKt.emptyList();
    }

    /**
     * Getting the SHA-256 fingerprint of a certificate as lowercase hex (no
     * separators).
     */
    public String sha256Hex(Signature signature) {
        try {
            // SHA-256 produces 32 bytes, so the result is always 64 hex characters.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(signature.toByteArray());
            return hex(digest);
        } catch (NoSuchAlgorithmException missing) {
            // Every Java platform is required to provide SHA-256, so this rethrow is not expected
            // in practice.
            throw sneakyThrow(missing);
        }
    }

    /** X.509 certificate of a PackageManager [Signature]. */
    public X509Certificate certificate(Signature signature) throws CertificateException {
        // Malformed bytes raise CertificateException to the caller; verifyWithOwnKey catches it
        // for each candidate.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
    }

    /** Package info, with signing certificates, of an installed package. */
    public PackageInfo installed(PackageManager manager, String packageName) {
        return packageInfo(manager, packageName, certFlags());
    }

    /**
     * Verifies a base64 SHA256withRSA signature over data against the store's own
     * signing certificates.
     *
     * Whitespace in the base64 text is ignored; malformed or empty base64 gives
     * `false`. Certificates that cannot verify (e.g. not RSA) are skipped.
     */
    public boolean verifyWithOwnKey(Context context, byte[] data, String signatureBase64) {
        byte[] signature;
        try {
            Base64.Decoder decoder = Base64.getDecoder();
            StringBuilder builder = new StringBuilder();
            // Whitespace characters are left out; the rest decode as standard, not
            // URL-safe, base64, and bad characters or bad padding throw IllegalArgumentException,
            // which gives false.
            for (int i = 0; i < signatureBase64.length(); i++) {
                char ch = signatureBase64.charAt(i);
                if (!CharsKt.isWhitespace(ch)) {
                    builder.append(ch);
                }
            }
            signature = decoder.decode(builder.toString());
        } catch (IllegalArgumentException malformed) {
            return false;
        }
        // Zero decoded bytes are rejected before any certificate is tried.
        if (signature.length == 0) {
            return false;
        }
        // own runs on every call, so the certificates are read afresh each time; the first one
        // that verifies ends the loop with true.
        for (Signature candidate : own(context)) {
            try {
                // A new verifier per candidate keeps one certificate's state from affecting the
                // next.
                java.security.Signature verifier =
                        java.security.Signature.getInstance("SHA256withRSA");
                verifier.initVerify(certificate(candidate).getPublicKey());
                verifier.update(data);
                if (verifier.verify(signature)) {
                    return true;
                }
                // That certificate did not verify; the next may.
            } catch (Exception failure) {
                // Not an RSA certificate, or an unusable signature: try the next one.
            }
        }
        // Reached when own returned no certificates or none of them verified.
        return false;
    }

    /** The long version code; the int versionCode below API 28. */
    public long versionCode(PackageInfo info) {
        // getLongVersionCode combines versionCodeMajor with versionCode; below API 28 the int is
        // widened, so both paths return a comparable long.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    public String hex(byte[] bytes) {
        // Each byte becomes two characters, high nibble first; masking with 255 keeps negative
        // bytes from giving a negative index. Example: byte -91 masks to 165, so 165 >>> 4 is 10
        // ('a') and 165 & 15 is 5, giving "a5".
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            int value = b & 255;
            builder.append("0123456789abcdef".charAt(value >>> 4));
            builder.append("0123456789abcdef".charAt(value & 15));
        }
        return builder.toString();
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown
        // unchanged and the declared RuntimeException is never returned.
        throw (T) thrown;
    }
}
