/*
 * Bridges a Flutter app to Android package, install, notification, network and intent features
 * over one method channel and one event channel. onMethodCall dispatches each call by name. Light
 * calls answer at once on the main thread. Package, signing and install work runs on a small
 * shared pool, and its reply is posted back to the main looper. Route intents, package broadcasts
 * and events sent through Companion reach Dart through the sink that onListen stores. Static state
 * shared by all instances tracks which instances are listening and which activity is resumed, and
 * every call needs an attached engine or it is answered with a "detached" error.
 */
package com.quasaren.store.platform;

import android.app.Activity;
import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * 스토어가 쓰는 플랫폼 능력 한 플러그인 — `quasaren.store/platform`(MethodChannel)과
 * `quasaren.store/events`(EventChannel).
 *
 * <p>설치/검증의 실제 일은 [Installer], 서명 검증은 [Signing]이 가진다 — 여기는 채널을
 * 그 둘에 꽂아 주는 입구다. 무거운 일은 [io]로 넘기고 답은 main으로 되돌린다.
 */
public final class StorePlatformPlugin
    implements FlutterPlugin,
        MethodChannel.MethodCallHandler,
        EventChannel.StreamHandler,
        ActivityAware,
        PluginRegistry.NewIntentListener,
        PluginRegistry.RequestPermissionsResultListener {

  /**
   * Both names are channel identifiers, so the Dart side has to open channels with exactly these
   * strings.
   */
  private static final String CHANNEL = "quasaren.store/platform";
  private static final String EVENTS = "quasaren.store/events";

  /**
   * Static so that pool tasks and Companion.emit, which have no instance, can hand method results
   * and sink calls back to the main thread.
   */
  private static final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Shared by every plugin instance: at most two background calls run at once and any further ones
   * wait in the pool's queue.
   */
  private static final ExecutorService io = Executors.newFixedThreadPool(2);

  /**
   * 이벤트 스트림을 연 플러그인 인스턴스들 — [Companion]의 emit이 각 싱크로 이벤트를 보낸다.
   */
  private static final CopyOnWriteArraySet<StorePlatformPlugin> listeners =
      new CopyOnWriteArraySet<>();

  /**
   * Application context, set in onAttachedToEngine and cleared on detach; onMethodCall treats null
   * as "not attached".
   */
  private Context context;
  private ActivityPluginBinding binding;
  private MethodChannel channel;
  private EventChannel events;
  /**
   * Non-null only between onListen and onCancel, so every send checks it first.
   */
  private EventChannel.EventSink sink;

  /** 구독 전에 도착한(콜드 스타트) 라우트 — takeInitialRoute가 한 번 가져간다. */
  private String initialRoute;

  /**
   * Boolean extra that routeOf writes onto an intent once it has read a route, so the same intent
   * object yields no route a second time, for example when the activity is attached again after a
   * configuration change.
   */
  private static final String CONSUMED = "com.quasaren.store.ROUTE_CONSUMED";

  /** 알림 권한 요청의 요청 코드. */
  private static final int NOTIFY_PERMISSION_REQUEST = 4711;

  /** 진행 중인 권한 요청 하나 — [requestNotificationPermission]이 채우고 결과가 든다. */
  private MethodChannel.Result permissionResult;

  /** 액티비티 수명 콜백을 프로세스에 이미 등록했는지. */
  private static volatile boolean lifecycleRegistered;

  /** 지금 포그라운드인 액티비티 — [Companion]의 launchOverApp이 그 위에 인텐트를 띄운다. */
  static volatile WeakReference<Activity> resumed;

  /**
   * The constructor is private, so this field is the only Companion instance.
   */
  public static final Companion Companion = new Companion();

  /** 작업을 [io]에서 돌리고 결과를 main에서 답한다. 실패는 "failed" 오류로 답한다. */
  private <T> void background(MethodChannel.Result result, Callable<T> task) {
    // Every task is funnelled through runTask, so each call gets exactly one posted reply.
    io.execute(() -> runTask(task, result));
  }

  private static final void runTask(
      @NonNull Callable<?> task, @NonNull MethodChannel.Result result) {
    try {
      // The task runs on a pool thread, and its value or exception is captured before anything
      // touches the result.
      Object v = task.call();
      main.post(() -> replySuccess(result, v));
    } catch (Exception e) {
      main.post(() -> replyFailure(result, e));
    }
  }

  private static void replySuccess(@NonNull MethodChannel.Result result, Object v) {
    result.success(v);
  }

  private static void replyFailure(@NonNull MethodChannel.Result result, @NonNull Exception e) {
    // Falls back to the exception's simple class name, so Dart never sees a null message; a
    // NullPointerException without text, for example, is reported as "NullPointerException".
    result.error("failed", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(), null);
  }

  /** 카탈로그 데이터의 서명을 [Signing]으로 검증한다. */
  private static final boolean verifyWithOwnKey(
      @NonNull Context context, @NonNull byte[] data, @NonNull String signature) {
    // Runs on the pool through verifyCatalog, and an exception here becomes a "failed" reply.
    return Signing.INSTANCE.verifyWithOwnKey(context, data, signature);
  }

  /**
   * 제 신원 — 패키지, 버전, 현재 서명 인증서의 SHA-256과 공개키, 설치 출처.
   * 공개키를 읽지 못한 인증서는 빈 문자열로 둔다.
   */
  private final Map<String, Object> selfInfo(@NonNull Context context) {
    PackageManager pm = context.getPackageManager();
    Signing s = Signing.INSTANCE;
    // If this lookup throws, the exception reaches runTask and the call answers "failed" instead
    // of a partial map.
    PackageInfo me = s.installed(pm, context.getPackageName());
    Iterable<Signature> current = s.currentSigners(me);
    List<String> certs = new ArrayList<>();
    // First pass over the signers: one SHA-256 hex digest per certificate.
    for (Signature it : current) {
      certs.add(Signing.INSTANCE.sha256Hex(it));
    }
    List<String> publicKeys = new ArrayList<>();
    // Second pass over the same signers, so publicKeys gets one entry per certificate in the same
    // order as certs.
    for (Signature it : current) {
      // The empty-string default keeps both lists the same length even when a certificate's key
      // cannot be read.
      String key = "";
      try {
        // Base64 of the key's encoded form, as returned by getEncoded.
        key = Base64.getEncoder()
            .encodeToString(Signing.INSTANCE.certificate(it).getPublicKey().getEncoded());
      } catch (Exception ignored) { }
      publicKeys.add(key);
    }
    // "installer" can be null when installerOf cannot read the install source.
    return MapsKt.mapOf(
        new Pair<>("packageName", context.getPackageName()),
        new Pair<>("versionCode", s.versionCode(me)),
        new Pair<>("versionName", me.versionName != null ? me.versionName : ""),
        new Pair<>("certs", certs),
        new Pair<>("publicKeys", publicKeys),
        new Pair<>("installer", installerOf(pm, context.getPackageName())));
  }

  /**
   * 캐시 디렉터리의 여유 공간과 두 디렉터리 경로. 여유 공간은 측정 실패 시 -1로 내려
   * '모름'을 구분하게 한다.
   */
  private static final Map<String, Object> cacheInfo(@NonNull Context context) {
    // -1 is outside the range of real byte counts, so Dart can tell "unknown" apart from a full
    // disk at 0.
    long free = -1;
    try {
      // getAvailableBytes counts only the blocks this app may use on that file system.
      free = new StatFs(context.getCacheDir().getPath()).getAvailableBytes();
    } catch (Exception ignored) {
      // 모르는 채로 내린다.
    }
    return MapsKt.mapOf(
        new Pair<>("cache", context.getCacheDir().getPath()),
        new Pair<>("files", context.getFilesDir().getPath()),
        new Pair<>("freeBytes", free));
  }

  /**
   * 설치된 패키지들의 진단 일괄. 읽지 못하는 패키지(설치되지 않은 것 등)는 결과에서 뺀다.
   */
  private final Map<String, Object> installedPackages(@NonNull Context context, List<String> ids) {
    PackageManager pm = context.getPackageManager();
    HashMap<String, Object> out = new HashMap<>();
    // Each requested id is looked up on its own; one failing lookup skips only that id.
    for (String id : ids) {
      PackageInfo info;
      ApplicationInfo app;
      try {
        info = Signing.INSTANCE.installed(pm, id);
        // applicationInfo may be null; "enabled" then defaults to true below.
        app = info.applicationInfo;
      } catch (Exception e) {
        continue;
      }
      List<String> certs = new ArrayList<>();
      for (Signature it : Signing.INSTANCE.currentSigners(info)) {
        certs.add(Signing.INSTANCE.sha256Hex(it));
      }
      // Keyed by the requested id, so a duplicate id just overwrites the same entry, and an id
      // missing from the map means it could not be read.
      out.put(id, MapsKt.mapOf(
          new Pair<>("packageName", id),
          new Pair<>("versionCode", Signing.INSTANCE.versionCode(info)),
          new Pair<>("versionName", info.versionName != null ? info.versionName : ""),
          new Pair<>("certs", certs),
          new Pair<>("installer", installerOf(pm, id)),
          new Pair<>("updateOwner", updateOwnerOf(pm, id)),
          new Pair<>("firstInstallTime", info.firstInstallTime),
          new Pair<>("lastUpdateTime", info.lastUpdateTime),
          new Pair<>("enabled", app != null ? app.enabled : true),
          new Pair<>("launchable", pm.getLaunchIntentForPackage(id) != null)));
    }
    return out;
  }

  private String installerOf(@NonNull PackageManager pm, @NonNull String pkg) {
    try {
      // From API 30 the install source comes from getInstallSourceInfo.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        return pm.getInstallSourceInfo(pkg).getInstallingPackageName();
      }
      return pm.getInstallerPackageName(pkg); // 30 미만에서는 예전 API로 읽는다.
    } catch (Exception e) {
      return null;
    }
  }

  private static final void reportInstallFailure(
      @NonNull MethodChannel.Result result, @NonNull InstallException e) {
    // The error code comes from the exception itself, so Dart can tell install failure kinds
    // apart; every other exception is reported under "session".
    result.error(e.getCode(), e.getMessage(), null);
  }

  /** InstallException이 아닌 설치 실패. InstallException은 제 코드가 따로 있다. */
  private static final void reportSessionFailure(
      @NonNull MethodChannel.Result result, @NonNull Exception e) {
    result.error("session", e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName(), null);
  }

  /**
   * 네트워크 신호: `connected`, `validated`, `unmetered`, `wifi`(이더넷 포함).
   * 능력을 못 읽으면 전부 false.
   */
  private final Map<String, Object> network(@NonNull Context context) {
    // getSystemService can return null, and that case leaves caps null and every flag false.
    ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
    NetworkCapabilities caps = null;
    try {
      if (cm != null) {
        Network net = cm.getActiveNetwork();
        if (net != null) caps = cm.getNetworkCapabilities(net);
      }
    } catch (Exception e) {
      // 능력 조회 실패는 전부 false로.
    }
    // "connected" only needs the INTERNET capability; "validated" is reported on its own, so a
    // captive portal can read connected=true and validated=false.
    boolean connected = caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    // Either NOT_METERED or, on API 30 and later, TEMPORARILY_NOT_METERED counts as unmetered;
    // below API 30 the temporary capability is never checked.
    boolean unmetered = caps != null && (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_TEMPORARILY_NOT_METERED)));
    // In "wifi", && binds tighter than ||, so it is true for a Wi-Fi transport or an Ethernet
    // transport and false when caps is null.
    return MapsKt.mapOf(
        new Pair<>("connected", connected),
        new Pair<>("validated", caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)),
        new Pair<>("unmetered", unmetered),
        new Pair<>("wifi", caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
            || (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))));
  }

  private String updateOwnerOf(@NonNull PackageManager pm, @NonNull String pkg) {
    try {
      // The update owner exists only from API 34, so older releases always answer null.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        return pm.getInstallSourceInfo(pkg).getUpdateOwnerPackageName();
      }
    } catch (Exception e) {
      // 모르면 null.
    }
    return null;
  }

  // --- FlutterPlugin ---

  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
    // The application context outlives any activity and is what the background tasks capture.
    this.context = binding.getApplicationContext();
    // Safe to call once per engine: registerLifecycle registers the callbacks only the first time
    // in the process.
    Companion.registerLifecycle(binding.getApplicationContext());
    channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
    channel.setMethodCallHandler(this);
    events = new EventChannel(binding.getBinaryMessenger(), EVENTS);
    events.setStreamHandler(this);
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    if (channel != null) channel.setMethodCallHandler(null);
    if (events != null) events.setStreamHandler(null);
    // Runs before context is cleared, because onCancel needs context to unregister the package
    // receiver.
    onCancel(null);
    channel = null;
    events = null;
    context = null;
  }

  // --- ActivityAware ---

  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
    this.binding = binding;
    binding.addOnNewIntentListener(this);
    binding.addRequestPermissionsResultListener(this);
    // Cold start: the launching intent's route is kept until Dart asks for it with
    // takeInitialRoute.
    String route = routeOf(binding.getActivity().getIntent());
    // Only a real route overwrites, so a pending route is not wiped by an intent without one.
    if (route != null) initialRoute = route;
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {
    // A configuration change is handled as a full detach, which drops the listeners from the old
    // binding.
    onDetachedFromActivity();
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
    // Re-reads the activity's intent, but routeOf's consumed mark stops the same launch route from
    // being delivered twice.
    onAttachedToActivity(binding);
  }

  @Override
  public void onDetachedFromActivity() {
    // Listeners go through the binding they were added to, so removal must happen before the
    // binding is dropped.
    if (binding != null) binding.removeOnNewIntentListener(this);
    if (binding != null) binding.removeRequestPermissionsResultListener(this);
    binding = null;
  }

  // --- 딥링크/알림 탭으로 들어온 인텐트를 한 번만 Dart로. ---

  @Override
  public boolean onNewIntent(@NonNull Intent intent) {
    // A warm intent is checked with the same rules as the launch intent.
    String route = routeOf(intent);
    if (route == null) return false;
    // With a live subscriber the route is sent at once as a "route" event.
    if (sink != null) {
      sink.success(MapsKt.mapOf(
          new Pair<>("type", "route"), new Pair<>("route", route)));
    } else {
      // 아직 구독이 없다 — 콜드 스타트 경로와 같게 남긴다.
      // takeInitialRoute가 한 번만 주고 비운다.
      initialRoute = route;
    }
    // Always false, so the intent is never reported as handled here.
    return false;
  }

  /**
   * 라우트 추출 — VIEW 딥링크 또는 intent extra. [CONSUMED] 이미 쓴 인텐트는 건너뛴다.
   * 반환 시 인텐트를 소비 표시한다.
   */
  private String routeOf(Intent intent) {
    // Consumption is marked on the intent object itself, so the checks below happen before any
    // extraction.
    if (intent == null) return null;
    // 최근 앱 목록에서 다시 연 인텐트는 라우트를 보지 않는다.
    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return null;
    // An intent that already gave a route once gives nothing now.
    if (intent.getBooleanExtra(CONSUMED, false)) return null;
    String route = null;
    // A VIEW intent with data wins over the extra; its data string gets a "link:" prefix so Dart
    // can tell links from extra routes.
    if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
      route = "link:" + intent.getDataString();
    } else if (intent.hasExtra(Notices.EXTRA_ROUTE)) {
      // Used as given; getStringExtra returns null when the extra is not a string, and then
      // nothing is marked consumed.
      route = intent.getStringExtra(Notices.EXTRA_ROUTE);
    }
    // Marked only when a route was found, so intents without one stay untouched.
    if (route != null) intent.putExtra(CONSUMED, true);
    return route;
  }

  // --- EventChannel.StreamHandler ---

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    // The sink and the listener set are updated even when no receiver is registered below.
    sink = events;
    listeners.add(this);
    // With no context there is nothing to register on, and an existing receiver means this
    // instance is already listening for package changes.
    if (context == null || packageReceiver != null) return;
    // 패키지 추가/교체/삭제를 이벤트로 보낸다 — 스트림이 열려 있는 동안만 동적으로 등록한다.
    // API 33+는 내보내기 여부를 명시해야 한다.
    final Context ctx = context;
    BroadcastReceiver receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        Uri data = intent.getData();
        if (data == null) return;
        // For a "package:" URI the scheme-specific part is the package name.
        String pkg = data.getSchemeSpecificPart();
        if (pkg == null) return;
        String intentAction = intent.getAction();
        if (intentAction == null) return;
        String action;
        // Only the three filtered actions turn into events; anything else is dropped.
        switch (intentAction) {
          case Intent.ACTION_PACKAGE_ADDED: action = "added"; break;
          case Intent.ACTION_PACKAGE_REPLACED: action = "replaced"; break;
          case Intent.ACTION_PACKAGE_REMOVED: action = "removed"; break;
          default: return;
        }
        // The sink is read at delivery time, so a broadcast that arrives after onCancel sends
        // nothing.
        EventChannel.EventSink s = sink;
        if (s == null) return;
        // "replacing" carries EXTRA_REPLACING; during an update the platform also sends removed
        // and added with it set, so Dart can tell an update from a plain uninstall or a first
        // install.
        s.success(MapsKt.mapOf(
            new Pair<>("type", "package"),
            new Pair<>("action", action),
            new Pair<>("packageName", pkg),
            new Pair<>("replacing", intent.getBooleanExtra(Intent.EXTRA_REPLACING, false))));
      }
    };
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_PACKAGE_ADDED);
    filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
    filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
    // Package broadcasts carry "package:" data URIs, and a filter without this scheme would match
    // none of them.
    filter.addDataScheme("package");
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      ctx.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    } else {
      ctx.registerReceiver(receiver, filter);
    }
    // Stored only after registering succeeded; onCancel uses this reference to unregister.
    packageReceiver = receiver;
  }

  /**
   * Non-null exactly while this instance has a registered receiver, which also prevents a second
   * registration.
   */
  private BroadcastReceiver packageReceiver;

  @Override
  public void onCancel(Object arguments) {
    // Leaving the set stops Companion.emit from reaching this instance.
    listeners.remove(this);
    sink = null;
    if (packageReceiver != null) {
      BroadcastReceiver r = packageReceiver;
      // Cleared before unregistering, so a failed unregister still leaves no stale reference.
      packageReceiver = null;
      try {
        if (context != null) context.unregisterReceiver(r);
      } catch (Exception e) {
        // 등록 해제 실패는 무시한다.
      }
    }
  }

  // --- 알림 권한 요청 — 결과는 액티비티로 돌아오므로 Result를 붙잡았다가 여기서 답한다. ---
  @Override
  public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    // Results for other request codes are left to other listeners.
    if (requestCode != NOTIFY_PERMISSION_REQUEST) return false;
    MethodChannel.Result r = permissionResult;
    // The code is claimed even when nothing is pending.
    if (r == null) return true;
    // Cleared before answering, so a new request can start right away.
    permissionResult = null;
    // 실제 허용 여부는 Notices로 다시 확인한다.
    r.success(context != null && Notices.INSTANCE.permitted(context));
    return true;
  }

  // --- MethodChannel.MethodCallHandler ---

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
    // Captured in a final local so the background lambdas keep the context even if the engine
    // detaches meanwhile.
    final Context ctx = context;
    if (ctx == null) {
      result.error("detached", "Not attached", null);
      return;
    }
    // A null method name is treated like an unknown method.
    if (call.method == null) {
      result.notImplemented();
      return;
    }
    switch (call.method) {
      case "verifyApk": {
        final String vPath = call.argument("path");
        if (vPath == null) { result.error("args", "No path", null); return; }
        final String vPkg = call.argument("packageName");
        if (vPkg == null) { result.error("args", "No package", null); return; }
        // Dart integers can arrive as Integer or Long depending on their size, so the value is
        // read as Number and widened with longValue.
        final Number vN = call.argument("versionCode");
        if (vN == null) { result.error("args", "No versionCode", null); return; }
        final long expected = vN.longValue();
        // The verification result is turned into a map on the pool thread before it is posted
        // back.
        background(result, () -> Installer.INSTANCE.verify(ctx, vPath, vPkg, expected).toMap());
        break;
      }
      case "install": {
        final String path = call.argument("path");
        if (path == null) { result.error("args", "No path", null); return; }
        final String pkg = call.argument("packageName");
        if (pkg == null) { result.error("args", "No package", null); return; }
        final Number versionCodeArg = call.argument("versionCode");
        if (versionCodeArg == null) { result.error("args", "No versionCode", null); return; }
        final long expectedCode = versionCodeArg.longValue();
        // A missing "interactive" argument defaults to true.
        final boolean interactive = call.argument("interactive") != null
            ? (Boolean) call.argument("interactive") : true;
        // Not sent through background, because InstallException needs its own error code instead
        // of "failed".
        io.execute(() -> {
          // 설치 세션 생성은 무거워 io에서 돌리고, 답은 main으로 보낸다.
          try {
            int id = Installer.INSTANCE.install(ctx, path, pkg, expectedCode, interactive);
            // The session id is wrapped as a one-entry map keyed "sessionId".
            main.post(() -> result.success(Collections.singletonMap("sessionId", id)));
          } catch (Exception e) {
            // Each failure branch posts to main, so the result is only ever answered on the main
            // thread.
            if (e instanceof InstallException) {
              InstallException failure = (InstallException) e;
              main.post(() -> reportInstallFailure(result, failure));
            } else {
              main.post(() -> reportSessionFailure(result, e));
            }
          }
        });
        break;
      }
      case "continueInstall": {
        final Number cid = call.argument("sessionId");
        if (cid == null) { result.error("args", "No session", null); return; }
        // The same int key is used to look up, check and remove the waiting confirmation.
        int id = cid.intValue();
        // 세션 콜백이 남겨 둔 확인 인텐트를 포그라운드 액티비티 위에 띄운다 — 세션이 살아 있을 때만.
        Intent saved = Installer.INSTANCE.getWaitingConfirmations().get(id);
        // A saved intent is launched only while its session is still alive.
        if (saved != null && Installer.INSTANCE.sessionAlive(ctx, id)) {
          // launchOverApp needs a resumed activity that is not finishing; otherwise it returns
          // false.
          boolean ok = Companion.launchOverApp(saved);
          if (ok) {
            // Removed only after a successful launch, so a later call can retry the same session.
            Installer.INSTANCE.getWaitingConfirmations().remove(id);
          }
          result.success(ok); // false면 대기 목록에 남는다.
        } else {
          // Also covers a saved intent whose session is gone; that entry is left in the waiting
          // list.
          result.success(false);
        }
        break;
      }
      case "notificationsPermitted":
        // Answered synchronously on the main thread.
        result.success(Notices.INSTANCE.permitted(ctx));
        break;
      case "requestNotificationPermission":
        requestNotificationPermission(ctx, result);
        break;
      case "openNotificationSettings": {
        // Opens this app's notification settings, started through start so a missing settings
        // screen answers false.
        Intent s = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
        result.success(start(ctx, s));
        break;
      }
      case "notify": {
        final String tag = call.argument("tag");
        final String title = call.argument("title");
        if (title == null) { result.error("args", "No title", null); return; }
        final String body = call.argument("text");
        final List<String> lines = call.argument("lines");
        final Number count = call.argument("count");
        final String route = call.argument("route");
        // Defaults: tag and route "updates", empty text, no lines and count 0; the call answers
        // with whatever Notices.post returns.
        result.success(Notices.INSTANCE.post(ctx, tag != null ? tag : "updates", title, body != null ? body : "", lines != null ? lines : Collections.emptyList(), count != null ? count.intValue() : 0, route != null ? route : "updates"));
        break;
      }
      case "cancelNotification": {
        final String tag = call.argument("tag");
        // A missing tag cancels the default "updates" notification.
        Notices.INSTANCE.cancel(ctx, tag != null ? tag : "updates");
        result.success(null);
        break;
      }
      case "takeInitialRoute": {
        // Read-and-clear, so a second call answers null until a new route arrives.
        String r = initialRoute;
        initialRoute = null; // 한 번만.
        result.success(r);
        break;
      }
      case "network":
        // Runs on the main thread, because it only queries ConnectivityManager.
        result.success(network(ctx));
        break;
      case "verifyCatalog": {
        // Dart Uint8List values arrive here as byte[].
        final byte[] data = call.argument("data");
        if (data == null) { result.error("args", "No data", null); return; }
        final String signature = call.argument("signature");
        if (signature == null) { result.error("args", "No signature", null); return; }
        // Signature checking runs on the pool; an exception answers "failed".
        background(result, new Callable<Boolean>() { public Boolean call() {
            return verifyWithOwnKey(ctx, data, signature);
            } });
        break;
      }
      case "selfInfo":
        // Package and certificate reads run on the pool.
        background(result, new Callable<Map<String, Object>>() { public Map<String, Object> call() {
            return selfInfo(ctx);
            } });
        break;
        case "appDirs":
          // The StatFs query runs on the pool.
          background(result, new Callable<Map<String, Object>>() { public Map<String, Object> call() {
              return cacheInfo(ctx);
              } });
          break;
        case "installedPackages": {
          List<String> ids = call.argument("ids");
          // A missing id list becomes empty, which answers with an empty map.
          List<String> list = ids != null ? ids : Collections.emptyList();
          // 패키지마다 PackageManager를 부르므로 io에서 돌린다.
          background(result, new Callable<Map<String, Object>>() { public Map<String, Object> call() {
              return installedPackages(ctx, list);
              } });
          break;
        }
      case "deviceInfo":
        // SUPPORTED_ABIS is the device's ABI list.
        result.success(MapsKt.mapOf(
            new Pair<>("abis", ArraysKt.asList(Build.SUPPORTED_ABIS)),
            new Pair<>("sdkInt", Build.VERSION.SDK_INT),
            new Pair<>("release", Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : "")));
        break;
      case "canRequestPackageInstalls":
        // True only when this app may currently request package installs.
        result.success(ctx.getPackageManager().canRequestPackageInstalls());
        break;
      case "abandonInstall": {
        final Number aid = call.argument("sessionId");
        if (aid == null) { result.error("args", "No session", null); return; }
        // Answers null right after the abandon call returns.
        Installer.INSTANCE.abandon(ctx, aid.intValue());
        result.success(null);
        break;
      }
      case "sessionInfo": {
        final Number sid = call.argument("sessionId");
        if (sid == null) { result.error("args", "No session", null); return; }
        // sid is captured, and its int value is read on the pool thread.
        background(result, new Callable<Map<String, Object>>() { public Map<String, Object> call() {
            return Installer.INSTANCE.sessionInfo(ctx, sid.intValue());
            } });
        break;
      }
      case "launch": {
        final String p = call.argument("packageName");
        if (p == null) { result.error("args", "No package", null); return; }
        // Null when the package has no launch intent or cannot be resolved.
        Intent i = ctx.getPackageManager().getLaunchIntentForPackage(p);
        // Short-circuits, so start is never called with a null intent.
        boolean ok = i != null && start(ctx, i);
        result.success(ok);
        break;
      }
      case "share": {
        final String text = call.argument("text");
        if (text == null) { result.error("args", "No text", null); return; }
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
        final String subject = call.argument("subject");
        if (subject != null) send.putExtra(Intent.EXTRA_SUBJECT, subject);
        // The chooser has no title, and start answers false when nothing can take the share.
        boolean ok = start(ctx, Intent.createChooser(send, null));
        result.success(ok);
        break;
      }
      case "openUrl": {
        final String raw = call.argument("url");
        if (raw == null) { result.error("args", "No url", null); return; }
        // Uri.parse does not validate, so the checks below decide what may be opened.
        Uri uri = Uri.parse(raw);
        // https이고 호스트가 있는 링크만 연다.
        boolean secure = Intrinsics.areEqual(
                uri.getScheme(), "https") && uri.getHost() != null && !uri.getHost().isEmpty();
        // Anything that fails the check, such as a plain http link or one without a host, answers
        // false rather than an error.
        if (!secure) {
          result.success(false);
          break;
        }
        Intent i = new Intent(Intent.ACTION_VIEW, uri)
            .addCategory(Intent.CATEGORY_BROWSABLE);
        result.success(start(ctx, i));
        break;
      }
      case "openInstallSettings":
        // Opens this app's own "install unknown apps" settings page.
        result.success(start(ctx, new Intent(
            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + ctx.getPackageName()))));
        break;
      case "openAppDetails": {
        final String pkg = call.argument("packageName");
        // Without a packageName argument the details page is for this app.
        String self = pkg != null ? pkg : ctx.getPackageName();
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + self));
        result.success(start(ctx, i));
        break;
      }
      case "uninstall": {
        final String p = call.argument("packageName");
        if (p == null) { result.error("args", "No package", null); return; }
        // 요청만 OS로 넘김 — 실제 삭제 확인은 시스템 다이얼로그가 한다.
        Intent i = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + p));
        // The answer only tells whether the uninstall screen could be started, not whether the
        // package was removed.
        result.success(start(ctx, i));
        break;
      }
      case "isForeground": {
        // 포그라운드 액티비티가 있는지만 본다.
        WeakReference<Activity> ref = resumed;
        // The reference is weak, so a collected activity counts as not in the foreground.
        Activity a = ref != null ? ref.get() : null;
        result.success(a != null);
        break;
      }
      default:
        // Any unknown name is reported as not implemented, so Dart gets MissingPluginException.
        result.notImplemented();
    }
  }

  /**
   * 액티비티가 붙어 있으면 그것으로, 아니면 NEW_TASK를 달아 애플리케이션 컨텍스트로 띄운다.
   * 받을 액티비티가 없거나 OS가 막으면 false.
   */
  private boolean start(@NonNull Context ctx, @NonNull Intent intent) {
    // Prefers the attached activity, so the new screen opens in the app's own task.
    Activity activity = binding != null ? binding.getActivity() : null;
    try {
      if (activity != null) {
        activity.startActivity(intent);
      } else {
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or the
        // platform refuses it.
        ctx.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      }
      return true;
    } catch (ActivityNotFoundException | SecurityException e) {
      // Only these two failures become false; any other exception reaches the caller.
      return false;
    }
  }

  /** 알림 권한 요청 — 이미 있으면 즉답, 아니면 시스템 다이얼로그를 띄우고 결과를 기다린다. */
  private void requestNotificationPermission(@NonNull Context ctx, @NonNull MethodChannel.Result result) {
    // Below API 33 there is no runtime notification permission; in both cases the answer still
    // comes from Notices.permitted and not from the permission check.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
        || ctx.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED) {
      result.success(Notices.INSTANCE.permitted(ctx));
      return;
    }
    Activity activity = binding != null ? binding.getActivity() : null;
    if (activity == null) {
      // The permission dialog needs an activity.
      result.success(false); // 액티비티 없는 호출은 답할 곳이 없다 — 거절로 친다.
      return;
    }
    // Only one request may be pending, because a single field holds its result.
    if (permissionResult != null) {
      result.error("busy", "Already asking", null);
      return;
    }
    // Stored before requesting, so onRequestPermissionsResult always finds the result to answer.
    permissionResult = result;
    activity.requestPermissions(
        new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, NOTIFY_PERMISSION_REQUEST);
  }

  /** 프로세스 전역 상태 — 액티비티 수명 추적, 이벤트 중계, 포그라운드 위 기동. */
  public static final class Companion {

    /**
     * Private, so the static field above is the only instance.
     */
    private Companion() {}

    /** 액티비티 수명 콜백을 한 번만 등록해 [resumed]를 따라간다. */
    private void registerLifecycle(Context context) {
      // The flag is process-wide, so several engines still register a single set of callbacks.
      if (lifecycleRegistered) return;
      Context applicationContext = context.getApplicationContext();
      // Only an Application can register activity lifecycle callbacks; any other context leaves
      // the flag unset, so a later attach can try again.
      if (!(applicationContext instanceof Application)) return;
      lifecycleRegistered = true;
      ((Application) applicationContext).registerActivityLifecycleCallbacks(
          new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {}

            @Override
            public void onActivityStarted(Activity activity) {}

            @Override
            public void onActivityResumed(Activity activity) {
              // The most recently resumed activity replaces the previous one.
              resumed = new WeakReference<>(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
              WeakReference<Activity> ref = resumed;
              // Cleared only when the pausing activity is the tracked one; if B resumed before A's
              // pause arrives, resumed stays B.
              if ((ref != null ? ref.get() : null) == activity) {
                resumed = null;
              }
            }

            @Override
            public void onActivityStopped(Activity activity) {}

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

            @Override
            public void onActivityDestroyed(Activity activity) {}
          });
    }

    /** 어느 스레드에서든 부를 수 있다 — main에 올려 각 구독자의 싱크로 보낸다. */
    public final void emit(@NonNull Map<String, ? extends Object> event) {
      // Sinks must be used on the main thread, so the whole loop is posted there.
      main.post(() -> {
        // CopyOnWriteArraySet iterates over a snapshot, so instances added or removed while
        // sending do not disturb the loop.
        for (StorePlatformPlugin p : listeners) {
          try {
            if (p.sink != null) p.sink.success(event);
          } catch (Exception ignored) {
            // 한 구독자의 실패가 다른 구독자를 막지는 않는다.
          }
        }
      });
    }

    /** 열린 이벤트 스트림이 하나라도 있는지. */
    public final boolean hasListeners() {
      // Counts only instances whose sink is still set.
      for (StorePlatformPlugin p : listeners) if (p.sink != null) return true;
      return false;
    }

    /**
     * 포그라운드 액티비티 위에 인텐트를 띄운다 — 액티비티가 없거나 끝나는 중이거나
     * 기동이 실패하면 false.
     */
    public final boolean launchOverApp(@NonNull Intent intent) {
      WeakReference<Activity> ref = resumed;
      Activity a = ref != null ? ref.get() : null;
      // A finishing or destroyed activity cannot host a new screen, so such cases return false
      // without trying.
      if (a == null || a.isFinishing() || a.isDestroyed()) return false;
      try {
        // Starting from the activity itself needs no NEW_TASK flag, and the screen opens on top of
        // it.
        a.startActivity(intent);
        return true;
      } catch (Exception e) {
        return false;
      }
    }
  }

}
