/*
 * Pre-flight checks and installs downloaded APKs through PackageInstaller sessions. verify reads the
 * archive through Signing and compares its package name, version code and current signers with the
 * expected ones and the store's own certificates. install runs that check, writes the file into a
 * new session and commits it with a broadcast to InstallStatusReceiver, which later reports the
 * session's statuses. The session being installed and the confirmation intents parked by the
 * receiver are the only state, kept here and read through INSTANCE.
 */
package com.quasaren.store.platform;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.Signature;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.Pair;
import kotlin.collections.MapsKt;

/**
 * APK pre-flight verification against the store's OWN signing certificates,
 * and installs through PackageInstaller sessions.
 */
public final class Installer {

    public static final Installer INSTANCE = new Installer();

    /** Confirmation intents that were not launched, by session id. */
    private final Map<Integer, Intent> waitingConfirmations = new ConcurrentHashMap<>();

    /** The session that install started, until it ends or is abandoned. */
    private volatile Session active;

    private Installer() {
    }

    public Session getActive() {
        return this.active;
    }

    public Map<Integer, Intent> getWaitingConfirmations() {
        return this.waitingConfirmations;
    }

    /** The name of a PackageInstaller status, as sent to Dart. */
    public String statusName(int status) {
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION: return "pendingUserAction";
            case PackageInstaller.STATUS_SUCCESS: return "success";
            case PackageInstaller.STATUS_FAILURE: return "failure";
            case PackageInstaller.STATUS_FAILURE_BLOCKED: return "blocked";
            case PackageInstaller.STATUS_FAILURE_ABORTED: return "aborted";
            case PackageInstaller.STATUS_FAILURE_INVALID: return "invalid";
            case PackageInstaller.STATUS_FAILURE_CONFLICT: return "conflict";
            case PackageInstaller.STATUS_FAILURE_STORAGE: return "storage";
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE: return "incompatible";
            case PackageInstaller.STATUS_FAILURE_TIMEOUT: return "timeout";
            default: return "unknown";
        }
    }

    /**
     * Pre-flight check of an APK file: its package name, its version code, and a
     * current signer among the store's own. The reason is null when all three hold.
     */
    public Verification verify(Context context, String path, String packageName, long versionCode) {
        Signing signing = Signing.INSTANCE;
        PackageInfo info = signing.archive(context.getPackageManager(), path);
        if (info == null) {
            return new Verification("unreadable", null, -1, Collections.emptyList());
        }
        List<String> certs = new ArrayList<>();
        for (Signature signer : signing.currentSigners(info)) {
            certs.add(signing.sha256Hex(signer));
        }
        long actualCode = signing.versionCode(info);
        String reason = null;
        if (!packageName.equals(info.packageName)) {
            reason = "package";
        } else if (actualCode != versionCode) {
            reason = "version";
        } else {
            List<String> own = new ArrayList<>();
            for (Signature signer : signing.own(context)) {
                own.add(signing.sha256Hex(signer));
            }
            if (Collections.disjoint(certs, own)) {
                reason = "signer";
            }
        }
        return new Verification(reason, info.packageName, actualCode, certs);
    }

    /**
     * Verifies the APK, writes it into a new PackageInstaller session and commits it;
     * the statuses reach InstallStatusReceiver.
     *
     * @return the session id.
     * @throws InstallException with the verification's reason as its code.
     */
    public int install(Context context, String path, String packageName, long versionCode,
                       boolean interactive) throws InstallException, IOException {
        Verification check = verify(context, path, packageName, versionCode);
        if (check.reason != null) {
            throw new InstallException(check.reason, "The APK failed verification: " + check.reason);
        }
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(packageName);
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            // The stream is synced and closed before the commit.
            try (InputStream in = new FileInputStream(path);
                 OutputStream out = session.openWrite("base.apk", 0, new File(path).length())) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                session.fsync(out);
            }
            // Recorded before the commit, so the receiver finds it for the first status.
            this.active = new Session(id, packageName, interactive);
            Intent status = new Intent(context, InstallStatusReceiver.class)
                    .setAction(InstallStatusReceiver.ACTION);
            PendingIntent pending = PendingIntent.getBroadcast(context, id, status,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            session.commit(pending.getIntentSender());
        } catch (Exception failure) {
            abandon(context, id);
            throw failure;
        }
        return id;
    }

    /** Whether the PackageInstaller still knows the session. */
    public boolean sessionAlive(Context context, int sessionId) {
        return context.getPackageManager().getPackageInstaller().getSessionInfo(sessionId) != null;
    }

    /** A live session's state; null once it is gone. */
    public Map<String, Object> sessionInfo(Context context, int sessionId) {
        PackageInstaller.SessionInfo info =
                context.getPackageManager().getPackageInstaller().getSessionInfo(sessionId);
        if (info == null) {
            return null;
        }
        return MapsKt.mapOf(
                new Pair<>("sessionId", sessionId),
                new Pair<>("packageName", info.getAppPackageName()),
                new Pair<>("progress", (double) info.getProgress()),
                new Pair<>("active", info.isActive()),
                new Pair<>("waiting", this.waitingConfirmations.containsKey(sessionId)));
    }

    /** Forgets the session and abandons it; a session that is already gone is ignored. */
    public void abandon(Context context, int sessionId) {
        ended(sessionId);
        if (sessionAlive(context, sessionId)) {
            context.getPackageManager().getPackageInstaller().abandonSession(sessionId);
        }
    }

    /** Drops the session's parked confirmation, and the active session when it is that one. */
    public void ended(int sessionId) {
        this.waitingConfirmations.remove(sessionId);
        Session current = this.active;
        if (current != null && current.getId() == sessionId) {
            this.active = null;
        }
    }

    /** A session that install started. */
    public static final class Session {
        private final int id;
        private final String packageName;
        private final boolean interactive;

        private Session(int id, String packageName, boolean interactive) {
            this.id = id;
            this.packageName = packageName;
            this.interactive = interactive;
        }

        public int getId() {
            return this.id;
        }

        public String getPackageName() {
            return this.packageName;
        }

        public boolean getInteractive() {
            return this.interactive;
        }
    }

    /** The outcome of verify; ok when there is no reason. */
    public static final class Verification {
        private final String reason;
        private final String packageName;
        private final long versionCode;
        private final List<String> certs;

        private Verification(String reason, String packageName, long versionCode, List<String> certs) {
            this.reason = reason;
            this.packageName = packageName;
            this.versionCode = versionCode;
            this.certs = certs;
        }

        /** The map that answers Dart. */
        public Map<String, Object> toMap() {
            return MapsKt.mapOf(
                    new Pair<>("ok", this.reason == null),
                    new Pair<>("reason", this.reason),
                    new Pair<>("packageName", this.packageName),
                    new Pair<>("versionCode", this.versionCode),
                    new Pair<>("certs", this.certs));
        }
    }
}
