/*
 * Static state that the other classes here read and write: mainHandler runs channel events,
 * workerPool runs connect and watchdog work, and eventSink and activity point at the screen that
 * drives the VPN. Each screen has an ActivityBinding keyed by its messenger. focusMessenger moves
 * a messenger to the top of the registry and, when that changes the owner, calls supersedeOwner,
 * whose supersedeCount bump makes ConnectTask's ownership check fail. The uplink watcher keeps
 * knownNetworks current and sends each change through notifyUplinkChanged to UplinkStateTask.
 * requestConsent runs the system VPN consent dialog, with at most one callback waiting at a time.
 */
package app.vpn;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import driver.MessengerRegistry;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import xyz.telvotra.app.MainActivity;
import xyz.telvotra.app.vless.VlessVpnService;

// Process-wide VPN state and helpers shared by the app's screens.
public final class VpnState {
    /**
     * Bound to the main looper; channel events and results are posted here because Flutter method
     * channels are used from the platform thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Background pool for VPN work, so the main thread is never blocked.
    public static final ExecutorService workerPool = Executors.newCachedThreadPool(new NamedThreadFactory(4));

    public static final AtomicLong authTunnelEpoch = new AtomicLong(0);

    // Channel of the screen that currently drives the VPN; it receives the "event" calls.
    public static MethodChannel eventSink;

    // The screen that currently drives the VPN.
    public static Activity activity;

    // Callback of the consent request in flight; one per process.
    public static Function1 pendingConsent;

    /**
     * Taken from elapsedRealtime when the consent dialog opens, so it keeps counting through deep
     * sleep and ignores wall-clock changes.
     */
    public static long consentStartedAt;

    /**
     * Copy of MainActivity.inFront from when the consent dialog opened; it may be null.
     */
    public static Boolean wasInFront;

    // Bumped each time another screen takes over from the previous one.
    public static final AtomicLong supersedeCount = new AtomicLong();

    /**
     * Volatile, so a write on one thread is seen by the others without locking.
     */
    public static volatile boolean authProxyActive;

    /**
     * The uplink watcher, or null when none is set; while it is null, uplinkState skips the
     * unvalidated-network check.
     */
    public static NetworkWatcher networkCallback;

    // Last reported uplink state; null until the first report.
    public static Boolean uplinkUp;

    /**
     * Handle of the uplink in the last report, 0 when there was none; UplinkStateTask uses it to
     * spot a switch between networks.
     */
    public static long lastNetworkHandle;

    // Handles of networks reported available and not lost since.
    public static final ConcurrentHashMap.KeySetView knownNetworks = ConcurrentHashMap.newKeySet();

    public static final MessengerRegistry messengerRegistry;

    static {
        MessengerRegistry registry = new MessengerRegistry();
        messengerRegistry = registry;
    }

    // Screen bindings keyed by messenger identity.
    public static final IdentityHashMap activityBindings = new IdentityHashMap();

    public static final Set allowedMethods = SetsKt.setOf(new String[]{
            "connect", "connectVk", "disconnect", "userStop", "setWanted", "claim",
            "adopt", "authTunnelStart", "authTunnelStop",
            "setRoutingConfig", "uiState", "problem", "requestConsent", "prepare",
            "forgetLast", "vkForgetSaved",
            "ruHopInstall", "ruHopRepoint", "ruHopForget",
    });

    // Android 13+ needs POST_NOTIFICATIONS; failures are ignored.
    public static void requestNotificationPermission() {
        Activity activity = VpnState.activity;
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            try {
                // 9101 is the request code that comes back with the permission result.
                activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 9101);
            } catch (Throwable ignored) {}
        }
    }

    // Starts the VPN service if needed and waits up to 3 s for its instance;
    // returns null when it does not show up in time.
    public static VlessVpnService startVpnServiceAndWait(Context ctx) throws InterruptedException {
        VlessVpnService existing = VlessVpnService.instance;
        // A running instance is returned at once, and no start intent is sent.
        if (existing != null) return existing;
        Intent startIntent = new Intent(ctx, VlessVpnService.class)
                .setAction("xyz.telvotra.app.vless.START");
        // From Android 8 (API 26) the service has to be started with startForegroundService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(startIntent);
        } else {
            ctx.startService(startIntent);
        }
        // Polls every 50 ms, about 60 checks in the 3000 ms window; an interrupt during a sleep
        // propagates to the caller.
        long deadline = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < deadline) {
            existing = VlessVpnService.instance;
            if (existing != null) return existing;
            Thread.sleep(50);
        }
        return null;
    }

    // Puts the messenger on top; if another one was on top, this screen takes over.
    public static void focusMessenger(BinaryMessenger messenger) {
        MessengerRegistry registry = messengerRegistry;
        // previous is the messenger that was current on entry; it is set to null below unless
        // ownership really moves.
        Object previous = registry.current();
        // Only a messenger that is already in the stack and is not the current one moves to the
        // top; an unknown messenger, or the current one, leaves the stack unchanged.
        if (previous != messenger && registry.stack.remove(messenger)) {
            registry.stack.add(messenger);
        } else {
            previous = null;
        }
        BinaryMessenger previousMessenger = (BinaryMessenger) previous;
        // If there was no current messenger before, the move still happens, but nobody is
        // superseded and no owner event is sent.
        if (previousMessenger != null) {
            ActivityBinding binding = (ActivityBinding) activityBindings.get(messenger);
            // Without a binding for the new messenger, the stack changes but activity and
            // eventSink keep pointing at the old screen.
            if (binding != null) {
                MethodChannel sink = binding.eventSink;
                activity = binding.activity;
                eventSink = sink;
                supersedeOwner(previousMessenger, "a screen of the app came back in front");
                Pair[] pairs = new Pair[3];
                pairs[0] = new Pair("kind", "owner");
                pairs[1] = new Pair("episode", 0L);
                pairs[2] = new Pair("detail", "focus");
                // The new owner learns it gained the VPN through focus, after the old screen was
                // sent superseded.
                sink.invokeMethod("event", MapsKt.mapOf(pairs), null);
            }
        }
    }

    // Takes the VPN away from the previous screen and drops its running connect attempt.
    public static void supersedeOwner(BinaryMessenger previous, String reason) {
        // A ConnectTask started before this bump now fails its TunAddrCall check, which compares
        // against the old count.
        supersedeCount.incrementAndGet();
        AtomicLong authEpoch = VlessVpnService.authEpoch;
        // authEpoch goes up on every takeover, and once more below when a running attempt is
        // dropped.
        authEpoch.incrementAndGet();
        Log.i("Sl2Vless", "screens: " + reason + ", the one before it no longer drives the VPN");
        VlessVpnService service = VlessVpnService.instance;
        // The running attempt is cut only while connectLock is held.
        if (service != null && service.connectLock.isLocked()) {
            Log.i("Sl2Vless", "screens: the try of the one before it is dropped");
            Counter counter = CaptchaGate.disconnects;
            // The disconnect counter is raised inside its own monitor, so concurrent updates are
            // not lost.
            synchronized (counter) {
                counter.value++;
            }
            // -1 makes the RxWatchdog loop for the current episode end at its next check.
            service.connectEpoch = -1L;
            authEpoch.incrementAndGet();
            // Runs on the worker pool, so this method returns without waiting for it.
            workerPool.execute(new VpnWatchdog(service, 3));
        }
        ActivityBinding binding = (ActivityBinding) activityBindings.get(previous);
        // If the old messenger has no binding, the old screen gets no superseded event.
        if (binding != null) {
            MethodChannel sink = binding.eventSink;
            Pair[] pairs = new Pair[3];
            pairs[0] = new Pair("kind", "superseded");
            pairs[1] = new Pair("episode", 0L);
            pairs[2] = new Pair("detail", "");
            sink.invokeMethod("event", MapsKt.mapOf(pairs), null);
        }
    }

    // Asks for VPN consent; the callback gets a map with the "outcome".
    public static void requestConsent(Function1 callback) {
        // Outcomes given here are noActivity, granted, launchFailed and background; after a
        // successful launch the callback waits in pendingConsent instead of being called.
        Activity activity = VpnState.activity;
        if (activity == null) {
            callback.invoke(MapsKt.mapOf(new Pair("outcome", "noActivity")));
            return;
        }
        Intent intent = null;
        try {
            // prepare returns null when consent was already given; if it throws, intent stays null
            // and the request is answered as granted.
            intent = VpnService.prepare(activity);
        } catch (Throwable ignored) {}
        if (intent == null) {
            // With consent in place, notification permission is requested before the callback
            // runs.
            requestNotificationPermission();
            callback.invoke(MapsKt.mapOf(new Pair("outcome", "granted")));
            return;
        }
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            // Only an explicit false blocks the launch; a null inFront counts as in front.
            if (!Intrinsics.areEqual(MainActivity.inFront, Boolean.FALSE)) {
                Function1 previous = pendingConsent;
                // Only one consent request may wait at a time, so the older callback is cleared
                // and then told superseded.
                if (previous != null) {
                    pendingConsent = null;
                    previous.invoke(MapsKt.mapOf(new Pair("outcome", "superseded")));
                }
                pendingConsent = callback;
                consentStartedAt = SystemClock.elapsedRealtime();
                wasInFront = MainActivity.inFront;
                try {
                    // 1001 is the request code that comes back with the activity result.
                    activity.startActivityForResult(intent, 1001);
                } catch (Throwable t) {
                    // A failed launch clears pendingConsent, so no callback is left waiting.
                    pendingConsent = null;
                    callback.invoke(MapsKt.mapOf(new Pair("outcome", "launchFailed")));
                    return;
                }
                mainHandler.post(new ConsentEventTask(true));
                return;
            }
        }
        // Reached when the activity is finishing or destroyed, or when MainActivity.inFront is
        // false.
        callback.invoke(MapsKt.mapOf(new Pair("outcome", "background")));
    }

    // One of "none", "unavailable", "ready" or "noroute".
    public static String uplinkState(ConnectivityManager manager) {
        // Example: a validated uplink with a default route gives ready; an unvalidated uplink that
        // the registered watcher never reported available gives unavailable.
        Network network = VpnHelper.pickUplinkNetwork(manager);
        if (network == null) {
            return "none";
        }
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        boolean validated = capabilities != null
                && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // An unvalidated network still passes once the watcher has reported it available.
        if (networkCallback != null && !validated) {
            Long handle = network.getNetworkHandle();
            if (!knownNetworks.contains(handle)) {
                return "unavailable";
            }
        }
        LinkProperties linkProperties = manager.getLinkProperties(network);
        if (linkProperties != null) {
            List<RouteInfo> routes = linkProperties.getRoutes();
            if (!routes.isEmpty()) {
                for (RouteInfo route : routes) {
                    if (route.isDefaultRoute()) {
                        return "ready";
                    }
                }
            }
        }
        // Also returned when the link properties are missing or no route is a default route.
        return "noroute";
    }

    /**
     * Called from the watcher's callbacks; reason is used only in the log line.
     */
    public static void notifyUplinkChanged(ConnectivityManager manager, String reason) {
        Network network;
        boolean up;
        try {
            network = VpnHelper.pickUplinkNetwork(manager);
            up = network != null;
        } catch (Throwable t) {
            // If picking the uplink throws, the report is dropped and the stored state stays as it
            // was.
            return;
        }
        // 0 stands for no network, and UplinkStateTask treats it as having no earlier handle.
        long handle = network != null ? network.getNetworkHandle() : 0L;
        Log.i("Sl2Net", "uplink watch: " + reason + " up=" + up + " was=" + uplinkUp);
        // The state is applied on the main thread, in the order the reports are posted.
        mainHandler.post(new UplinkStateTask(handle, up));
    }
}
