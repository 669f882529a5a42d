/*
 * Sets up the screen before and after the Flutter engine exists, then keeps process-wide VPN state
 * in step with it across its life. onCreate records the core's data dir, reads the Impeller flag
 * from the manifest, and registers the screen-state receiver and the uplink network callback once
 * for the whole process. configureFlutterEngine wires the channels and puts this screen's
 * messenger in VpnState's registry; onResume brings it to the top, and onDestroy hands the driving
 * role to the next screen down. Launch, CONNECT/STOP and installer-status intents all pass through
 * handleIntent, from onCreate or onNewIntent. Install status comes back as an INSTALL intent
 * matched against installSession.
 */
package xyz.telvotra.app;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function1;

import app.exit.ExitCountTracker;
import app.exit.IntentGate;
import app.exit.PlatformCallHandler;
import app.exit.SortKeyComparator;
import app.rendavia.VpnChannelHandler;
import app.vpn.ActivityBinding;
import app.vpn.ConnectRequestTask;
import app.vpn.ConsentEventTask;
import app.vpn.NetworkWatcher;
import app.vpn.SlcoreBridge;
import app.vpn.SystemEventReceiver;
import app.vpn.VpnState;
import app.webview.WebViewPlugin;
import driver.MessengerRegistry;

/**
 * The screen: hosts the Flutter engine and joins its channels (VPN, platform, launch and the
 * WebView plugin) to the handlers, and keeps VpnState told which screen drives the VPN.
 */
public class MainActivity extends FlutterActivity {
    // Screen in the foreground; null until the first resume (counted as in front).
    public static Boolean inFront;

    /**
     * Static and registered on the application context, so it outlives any one screen and is
     * shared by every instance; the null check in onCreate keeps it to a single registration.
     */
    private static SystemEventReceiver screenReceiver;

    /**
     * handleIntent sets these two as opposites: an accepted CONNECT clears stopRequested and an
     * accepted STOP clears connectRequested.
     */
    public boolean stopRequested;
    public boolean connectRequested;
    // The sender (FROM extra) of the last accepted CONNECT or STOP request.
    public Object requestSender;
    /**
     * String form of the data URI of the latest intent that carried one; an intent without data
     * leaves the old value.
     */
    public String pendingLink;
    /**
     * True only when the manifest meta-data has the EnableImpeller key and it is false; a missing
     * key or a failed lookup leaves it false.
     */
    public boolean useSkia;

    /**
     * The engine's Dart executor, set in configureFlutterEngine; it keys both activityBindings and
     * the messenger registry.
     */
    private BinaryMessenger messenger;
    /**
     * Non-null only on the instance that registered the process-wide network callback, so only
     * that instance unregisters it.
     */
    private NetworkWatcher netWatch;
    /**
     * -1 means this screen has started no install session, and onInstallStatus ignores every
     * status until one exists.
     */
    private int installSession = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The core's data dir must be known before its first call.
        SlcoreBridge.dataDir = getFilesDir();
        // If the package lookup throws, useSkia stays false.
        try {
            Bundle meta = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Example: EnableImpeller=false gives true; EnableImpeller=true or no key gives false.
            useSkia = meta != null && meta.containsKey("io.flutter.embedding.android.EnableImpeller")
                    && !meta.getBoolean("io.flutter.embedding.android.EnableImpeller");
        } catch (Throwable ignored) {
        }
        // FlutterActivity runs configureFlutterEngine from within super.onCreate, so dataDir and
        // useSkia are already set when the channels are wired.
        super.onCreate(savedInstanceState);
        ExitCountTracker.INSTANCE.pruneStaleEntries(this);
        // The class lock covers the check-then-set on the static receiver field.
        synchronized (MainActivity.class) {
            if (screenReceiver == null) {
                screenReceiver = new SystemEventReceiver(1);
                IntentFilter screen = new IntentFilter("android.intent.action.SCREEN_ON");
                screen.addAction("android.intent.action.SCREEN_OFF");
                getApplicationContext().registerReceiver(screenReceiver, screen);
            }
        }
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        // A second screen finds the callback already set and leaves netWatch null, so its
        // onDestroy will not unregister the first screen's callback.
        if (cm != null && VpnState.networkCallback == null) {
            try {
                netWatch = new NetworkWatcher(0, cm);
                VpnState.networkCallback = netWatch;
                cm.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), netWatch);
            } catch (Throwable t) {
                // Both references are cleared so a later screen can try registering again and this
                // one's onDestroy skips unregistering.
                Log.w("Sl2Net", "uplink watch not registered: " + t.getClass().getSimpleName());
                VpnState.networkCallback = null;
                netWatch = null;
            }
        }
        // The intent that created the screen is handled here; later ones arrive through
        // onNewIntent.
        handleIntent(getIntent());
    }

    @Override
    public void configureFlutterEngine(FlutterEngine engine) {
        super.configureFlutterEngine(engine);
        BinaryMessenger m = engine.getDartExecutor();
        messenger = m;
        MethodChannel vpn = new MethodChannel(m, "xyz.telvotra.app/vpn");
        vpn.setMethodCallHandler(new VpnChannelHandler(m, this));
        // Both channels share one handler class, told apart by kind 0 and 1.
        new MethodChannel(m, "xyz.telvotra.app/platform").setMethodCallHandler(new PlatformCallHandler(this, 0));
        new MethodChannel(m, "xyz.telvotra.app/launch").setMethodCallHandler(new PlatformCallHandler(this, 1));
        WebViewPlugin.register(this, m, engine.getPlatformViewsController().getRegistry());
        // The binding is stored for every screen, driving or not, so onDestroy of another screen
        // can look up this one's activity and sink by messenger.
        VpnState.activityBindings.put(m, new ActivityBinding(this, vpn));
        MessengerRegistry registry = VpnState.messengerRegistry;
        // current() is null only while the registry is empty, so only the first configured screen
        // becomes the driver here.
        if (registry.current() == null) {
            // The first screen drives the VPN at once.
            registry.add(m);
            VpnState.activity = this;
            VpnState.eventSink = vpn;
        } else {
            // Below the driving screen; it takes over when it comes to the front.
            registry.stack.add(0, m);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        inFront = true;
        // Guards a resume that comes before configureFlutterEngine has stored the messenger.
        if (messenger != null) {
            VpnState.focusMessenger(messenger);
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause, so code running during the pause already sees the screen
        // as not in front.
        inFront = false;
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so a later getIntent() returns this intent rather than the one that created the
        // screen.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // pendingConsent is taken and cleared before the callback runs, so a repeated result
        // cannot answer the same request twice.
        if (requestCode == 1001) {
            Function1 callback = VpnState.pendingConsent;
            VpnState.pendingConsent = null;
            boolean granted = resultCode == RESULT_OK;
            if (granted) {
                // Notification permission is requested only after VPN consent is granted.
                VpnState.requestNotificationPermission();
            }
            if (callback != null) {
                callback.invoke(MapsKt.mapOf(new Pair("outcome", granted ? "granted" : "denied")));
            }
            // Posted on both outcomes, after the callback has been answered.
            VpnState.mainHandler.post(new ConsentEventTask(false));
        }
    }

    @Override
    protected void onDestroy() {
        BinaryMessenger m = messenger;
        if (m != null) {
            VpnState.activityBindings.remove(m);
            MessengerRegistry registry = VpnState.messengerRegistry;
            registry.remove(m);
            // The driving role moves only when this screen held it; a background screen just
            // leaves the registry.
            if (VpnState.activity == this) {
                // The screen below, if any, drives the VPN from now on.
                Object next = registry.current();
                ActivityBinding binding = next != null ? (ActivityBinding) VpnState.activityBindings.get(next) : null;
                // With no screen left, VpnState loses both its activity and its event sink.
                VpnState.activity = binding != null ? binding.activity : null;
                VpnState.eventSink = binding != null ? binding.eventSink : null;
            }
        }
        // Unregisters only while this screen's callback is still the registered one.
        if (netWatch != null && VpnState.networkCallback == netWatch) {
            try {
                getSystemService(ConnectivityManager.class).unregisterNetworkCallback(netWatch);
            } catch (Throwable ignored) {
            }
            VpnState.networkCallback = null;
        }
        super.onDestroy();
    }

    /** CONNECT and STOP only with the gate key; a data URI is the launch link. */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        // Installer status intents, from the PendingIntent built in installDownloadedApk, return
        // before any data URI is read.
        if ("xyz.telvotra.app.INSTALL".equals(action)) {
            onInstallStatus(intent);
            return;
        }
        if ("xyz.telvotra.app.CONNECT".equals(action) || "xyz.telvotra.app.STOP".equals(action)) {
            // A request without the gate key is logged and dropped, leaving the flags and
            // requestSender untouched.
            if (IntentGate.INSTANCE.isGateOpen(this, intent)) {
                String from = intent.getStringExtra("xyz.telvotra.app.FROM");
                // A missing FROM extra becomes "", so the String cast below never sees null.
                requestSender = from != null ? from : "";
                if ("xyz.telvotra.app.CONNECT".equals(action)) {
                    connectRequested = true;
                    stopRequested = false;
                    // Only CONNECT posts work; STOP just sets the flags.
                    VpnState.mainHandler.post(new ConnectRequestTask((String) requestSender, 0));
                } else {
                    stopRequested = true;
                    connectRequested = false;
                }
            } else {
                Log.w("Sl2Vless", "launch: " + action + " without the gate key, ignored");
            }
        }
        // Read for every intent except INSTALL, including gated and dropped ones.
        Uri data = intent.getData();
        if (data != null) {
            pendingLink = data.toString();
        }
    }

    /** The app's details page in the system settings, or the settings home. */
    public Object openPermissionSettings() {
        try {
            // If the details page cannot be opened, the general settings page is tried, and false
            // comes back only when both fail.
            startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())));
            return true;
        } catch (Throwable t) {
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
                return true;
            } catch (Throwable t2) {
                return false;
            }
        }
    }

    /**
     * Hands a downloaded APK (PlatformCallHandler keeps them in cacheDir/updates) to the system
     * installer, which asks the user. The archive must be this app (or its ".dev" variant) and,
     * when versionCode is given, that version.
     */
    public Object installDownloadedApk(String path, boolean dev, long versionCode) {
        try {
            File apk = new File(path);
            if (!apk.isFile()) return false;
            // Example: a dev build with package "xyz.telvotra.app" accepts only an archive named
            // "xyz.telvotra.app.dev".
            String expected = dev ? getPackageName() + ".dev" : getPackageName();
            PackageInfo info = getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
            // -1 marks an unreadable archive; from API 28 the long code, which includes the major
            // version, is compared.
            long code = info == null ? -1 : Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
            // A versionCode of 0 or less skips the version check and accepts any version of the
            // expected package.
            if (info == null || !expected.equals(info.packageName) || (versionCode > 0 && code != versionCode)) {
                Log.w("Sl2Vless", "update: " + apk.getName() + " is not " + expected + " " + versionCode);
                return false;
            }
            PackageInstaller installer = getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(expected);
            int sessionId = installer.createSession(params);
            // Recorded before the session is written, so a status for it is followed even if a
            // later step here throws.
            installSession = sessionId;
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                // The whole file is written as "base.apk" with its exact length, and fsync flushes
                // it before commit.
                try (InputStream in = new FileInputStream(apk); OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                    ByteStreamsKt.copyTo(in, out, 65536);
                    session.fsync(out);
                }
                Intent status = new Intent(this, MainActivity.class).setAction("xyz.telvotra.app.INSTALL");
                // From API 31 the PendingIntent must be mutable so the installer can add its
                // session id and status extras.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
                // The installer's status comes back to this screen as an INSTALL intent, reaching
                // handleIntent through onNewIntent or onCreate.
                session.commit(PendingIntent.getActivity(this, 14, status, flags).getIntentSender());
            }
            return true;
        } catch (Throwable t) {
            Log.w("Sl2Vless", "update: install failed: " + t.getClass().getSimpleName());
            return false;
        }
    }

    // The installer reports here; a confirmation it asks for is shown to the user. Only the
    // session this screen started is followed.
    private void onInstallStatus(Intent intent) {
        // A missing session id extra reads as -1 and is ignored like any foreign session.
        if (installSession == -1 || intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1) != installSession) return;
        // A missing status extra counts as failure and is logged.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                startActivity(confirm);
            }
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            Log.w("Sl2Vless", "update: installer status " + status + " " + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
        }
    }

    /** Apps with a launcher entry, one per package, as {package, label} sorted by label. */
    public Object listLaunchableApps() {
        PackageManager pm = getPackageManager();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LinkedHashMap<String, Map<String, Object>> byPackage = new LinkedHashMap<>();
        for (ResolveInfo ri : pm.queryIntentActivities(launcher, 0)) {
            String pkg = ri.activityInfo.packageName;
            // The first launcher activity per package supplies its label; LinkedHashMap keeps the
            // query order.
            if (byPackage.containsKey(pkg)) continue;
            byPackage.put(pkg, MapsKt.mapOf(new Pair<String, Object>("package", pkg), new Pair<String, Object>("label", String.valueOf(ri.loadLabel(pm)))));
        }
        List<Map<String, Object>> apps = new ArrayList<>(byPackage.values());
        Collections.sort(apps, new SortKeyComparator(2));
        return apps;
    }
}
