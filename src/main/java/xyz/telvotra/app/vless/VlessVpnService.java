/*
 * Runs the device VPN as a foreground service whose work is serialized on one worker thread.
 * Connects are guarded by two locks and two counters. Both lanes take connectLock and then
 * stateLock. A standard connect races configs through the core, opens the tun, hands its
 * descriptor to the core and, if it is still current, records itself in markConnected, which
 * starts the monitor thread. stopForUser and abortConnect bump authEpoch, so any connect holding
 * an older token gives up at its next check. Revive state is torn down in one place, endRevive.
 * Uplink changes are applied on the worker thread by handleNetworkEvent.
 */
package xyz.telvotra.app.vless;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.exit.ExitCountTracker;
import app.vpn.AppSplit;
import app.vpn.HotspotProxy;
import app.vpn.LastConnectionStore;
import app.vpn.NetworkChangeTask;
import app.vpn.UplinkWatcher;
import app.vpn.VkReply;
import app.vpn.ReserveTunnelConnector;
import app.vpn.ReviveWatchTask;
import app.vpn.RxWatchdog;
import app.vpn.SavedProfile;
import app.vpn.SlcoreBridge;
import app.vpn.TunnelConnectTask;
import app.vpn.UidResolverSlot;
import app.vpn.VpnHelper;
import app.vpn.VpnStateTask;
import app.vpn.ServiceTask;
import app.vpn.VpnUtil;
import app.vpn.VpnWatchdog;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;

import slcore.Slcore;
import slcore.SocketProtector;

import xyz.telvotra.app.MainActivity;
import xyz.telvotra.app.R;

/**
 * The VPN service. It comes up idle in the foreground (START), revives the saved connection on its
 * own (RESUME) and stops for the user (STOP). Connects run on the standard lane (connectGuarded) or
 * on the reserve VK lane (connectWithWakeLock); it is also the socket protector of the core.
 */
public final class VlessVpnService extends VpnService implements SocketProtector {
    /**
     * Set in onCreate, and cleared in onDestroy only if it still points at this object, so a newer
     * service created before the old one is destroyed keeps its reference.
     */
    public static volatile VlessVpnService instance;
    // Every user stop, disconnect and takeover bumps it; a connect started before is stale.
    public static final AtomicLong authEpoch = new AtomicLong();
    // A screen owns the connection: uiState texts count, the service's own revive stands down.
    public static volatile boolean connectSuppressed;
    /**
     * Texts supplied by a screen. buildNotification uses them only while connectSuppressed is set
     * and this title is non-empty.
     */
    public static volatile String notificationTitle = "";
    public static volatile String notificationText = "";
    public static volatile String notificationDetail = "";
    /**
     * When non-empty, armReviveGate ends the revive episode instead of letting it continue.
     */
    public static volatile String notificationPending = "";

    /**
     * Both connect lanes lock connectLock and then stateLock, and release them in reverse order.
     * disconnect and shutDown take only stateLock, waiting at most 10 s. shouldStayAlive and
     * abortConnect read connectLock.isLocked() to tell whether a connect is under way.
     */
    public final ReentrantLock connectLock = new ReentrantLock();
    public final ReentrantLock stateLock = new ReentrantLock();
    /**
     * Episode of the connect in progress or running, or -1 for none. connectStandard compares it
     * with its own episode after each slow step, so a stop that resets it to -1 cancels that
     * connect.
     */
    public volatile long connectEpoch = -1L;
    /**
     * Set only after the core has taken the tunnel. stopEngine clears it first and uses the
     * earlier value to decide whether to undo the connected side effects.
     */
    public volatile boolean engineRunning;
    /**
     * Chooses which core session statsJson reads. It also keeps finishAuth from disconnecting the
     * reserve session while that session carries the VPN.
     */
    public volatile boolean usingVkLane;
    /**
     * Last uplink chosen. handleNetworkEvent ignores events that pick this same network again.
     */
    public volatile Network underlyingNetwork;
    public volatile boolean monitorRunning;
    public Handler workerHandler;
    public volatile boolean serviceActive;
    public volatile boolean connecting;
    public volatile boolean reviving;
    public volatile long reviveDelay;
    /**
     * endRevive removes these two from the worker handler by identity, so they must stay single
     * stored instances rather than new objects per post.
     */
    public final Runnable reviveTask = new VpnWatchdog(this, 5);
    public final Runnable recheckTask = new VpnWatchdog(this, 6);
    public volatile long lastCheckAt;
    public volatile long lastHealthCheck;
    public volatile long nextReviveAt;
    /**
     * Cleared by every endRevive, so each revive episode starts with an empty set.
     */
    public final Set<Long> seenNetworkHandles = ConcurrentHashMap.newKeySet();
    public ConnectivityManager.NetworkCallback reviveNetworkCallback;
    public BroadcastReceiver networkReceiver;
    public volatile boolean pendingRetry;
    public volatile String zoneName = "";
    public volatile String egressName = "";
    public volatile boolean networkSwitched;
    public volatile long deepSleepAtStart;
    public final Lazy uidResolver = LazyKt.lazy(new ServiceTask(this, 2));

    private HandlerThread workerThread;
    private UplinkWatcher uplinkWatcher;
    /**
     * Texts of the service's own notice, replaced by setNotificationText. serverId is reported by
     * statusSnapshot only while the engine is up.
     */
    private volatile String serverId = "";
    private volatile String title = "VPN";
    private volatile String text = "Подключение…";

    @Override
    public void onCreate() {
        super.onCreate();
        // The core's data dir must be set before its first call.
        if (SlcoreBridge.dataDir == null) SlcoreBridge.dataDir = getFilesDir();
        // The worker thread must exist before onStartCommand or any network event posts to
        // workerHandler.
        workerThread = new HandlerThread("sl2-vpn-worker");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
        // serviceActive and instance are set before the uplink callback is registered, so a
        // callback arriving right after registration finds the service ready.
        serviceActive = true;
        instance = this;
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        try {
            UplinkWatcher watcher = new UplinkWatcher(this, cm);
            // Only networks that have internet and are not VPNs are watched, so the service's own
            // tun never counts as an uplink. If registration fails it is only logged, and the
            // service then runs without uplink events.
            cm.registerNetworkCallback(new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build(), watcher);
            uplinkWatcher = watcher;
        } catch (Throwable t) {
            Log.w("Sl2Vless", "uplink watch not registered: " + t.getClass().getSimpleName());
        }
        Log.i("Sl2Vless", "service created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so it goes to the foreground at once, whatever the action.
        try {
            startForeground(9001, buildNotification());
        } catch (Throwable t) {
            Log.w("Sl2Vless", "startForeground: " + t.getClass().getSimpleName());
        }
        // A null intent, or any other action including START, does nothing beyond the foreground
        // step. STOP and RESUME pass their source name to the worker thread; the name is empty
        // when the extra is absent.
        String action = intent != null ? intent.getAction() : null;
        String from = intent != null ? intent.getStringExtra("xyz.telvotra.app.FROM") : null;
        if (from == null) from = "";
        if ("xyz.telvotra.app.vless.STOP".equals(action)) {
            workerHandler.post(new VpnStateTask(this, from, connectEpoch));
        } else if ("xyz.telvotra.app.vless.RESUME".equals(action)) {
            Log.i("Sl2Vless", "resume" + (from.length() > 0 ? " from " + from : ""));
            workerHandler.post(new ReviveWatchTask(this, true, false, from.length() > 0 ? "resume: " + from : "resume"));
        }
        // The system does not recreate the service on its own after the process is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // The app's screens are gone: nobody owns the connection any more.
        connectSuppressed = false;
        workerHandler.post(new VpnWatchdog(this, 4));
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        serviceActive = false;
        connectSuppressed = false;
        // endRevive runs while workerHandler and the system services are still valid, because
        // quitSafely below stops the worker from taking further posts.
        endRevive();
        if (uplinkWatcher != null) {
            try {
                getSystemService(ConnectivityManager.class).unregisterNetworkCallback(uplinkWatcher);
            } catch (Throwable ignored) {
            }
            uplinkWatcher = null;
        }
        // The core is stopped only if a session is up, and stopEngine then also undoes the
        // connected flags, the tile and the hotspot.
        if (engineRunning) stopEngine();
        if (instance == this) instance = null;
        // quitSafely lets messages already due finish. Later posts to workerHandler are dropped.
        workerThread.quitSafely();
        LastConnectionStore.requestTileRefresh(this);
        Log.i("Sl2Vless", "service destroyed");
        super.onDestroy();
    }

    @Override
    public boolean protect(long fd) {
        // The core hands sockets over as long values. VpnService.protect(int) binds that socket
        // outside the tunnel, so the core's own traffic does not loop back through it.
        return protect((int) fd);
    }

    public static boolean isStaleEpoch(long token) {
        // Returns true once a stop or takeover has incremented authEpoch since token was read.
        // Example: token 3 is read, abortConnect makes the counter 4, and the check then returns
        // true.
        return authEpoch.get() != token;
    }

    /** Standard lane (mask bit 5 = preferLabel, 6 = silentCut, 7 = isCurrent take their defaults). */
    public static Pair<Boolean, String> connectGuarded(VlessVpnService svc, String link, String routing, AppSplit apps, long episode,
            String serverId, String preferLabel, boolean silentCut, Function0 isCurrent, int mask) {
        // Bits 32, 64 and 128 force the default of the matching argument, whatever value the
        // caller passed.
        if ((mask & 32) != 0) preferLabel = "";
        if ((mask & 64) != 0) silentCut = false;
        if ((mask & 128) != 0) isCurrent = null;
        // The token is read before waiting on the locks. A stop issued while this connect waits
        // behind an earlier one therefore already makes it stale.
        long token = authEpoch.get();
        svc.connectLock.lock();
        svc.stateLock.lock();
        try {
            return svc.connectStandard(link, routing, apps, episode, serverId, preferLabel, silentCut, isCurrent, token);
        } finally {
            svc.stateLock.unlock();
            svc.connectLock.unlock();
        }
    }

    /** Reserve (VK) lane on the calling thread under a partial wake lock (mask bit 9 = writtenAt defaults to now). */
    public static VkReply connectWithWakeLock(VlessVpnService svc, String link, String dataEndpoint, String psk, String keyId,
            String name, String routing, AppSplit apps, long episode, String serverId, long writtenAt, List<String> candidates,
            long authToken, Map<String, String> zones, int mask) {
        // Bit 512 replaces writtenAt with the current wall-clock time.
        if ((mask & 512) != 0) writtenAt = System.currentTimeMillis();
        PowerManager.WakeLock wake = null;
        try {
            // The wake lock is best effort: if it cannot be created or acquired, the connect still
            // runs. The 180 s timeout releases it even if the connect hangs.
            wake = svc.getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "telvotra:connect");
            wake.acquire(180000L);
        } catch (Throwable t) {
            wake = null;
        }
        // Same lock order as connectGuarded, so the two lanes cannot deadlock each other.
        svc.connectLock.lock();
        svc.stateLock.lock();
        try {
            return (VkReply) new ReserveTunnelConnector(svc, link, dataEndpoint, psk, keyId, name, routing, apps, episode,
                    serverId, writtenAt, candidates, authToken, zones).invoke();
        } finally {
            svc.stateLock.unlock();
            svc.connectLock.unlock();
            try {
                // isHeld avoids releasing a lock that its 180 s timeout has already released,
                // which would throw.
                if (wake != null && wake.isHeld()) wake.release();
            } catch (Throwable ignored) {
            }
        }
    }

    /** Network events of the uplink watch; the work runs on the worker thread. */
    public static void handleNetworkEvent(VlessVpnService svc, String what) {
        // Runs on the worker thread, so it is ordered with the STOP, RESUME and revive tasks
        // posted there.
        svc.workerHandler.post(() -> {
            ConnectivityManager cm = svc.getSystemService(ConnectivityManager.class);
            Network net;
            try {
                // If choosing the uplink throws, the event is dropped without changing any state.
                net = VpnHelper.pickUplinkNetwork(cm);
            } catch (Throwable t) {
                return;
            }
            // Repeated events for the same network, or two nulls in a row, do nothing, so only
            // real switches reach the tunnel and the core.
            if (Objects.equals(net, svc.underlyingNetwork)) return;
            svc.underlyingNetwork = net;
            boolean running = svc.engineRunning;
            Log.i("Sl2Net", "uplink " + what + ": " + (net != null ? net.getNetworkHandle() : "нет сети"));
            // Only a running tunnel gets networkSwitched set and its underlying networks replaced.
            // Passing null lets the system follow its default network.
            if (running) {
                svc.networkSwitched = true;
                try {
                    svc.setUnderlyingNetworks(net != null ? new Network[]{net} : null);
                } catch (Throwable ignored) {
                }
            }
            try {
                // The core is told about the change whether or not a session runs, bounded by 5 s.
                // A timeout or failure is only logged.
                SlcoreBridge.callWithTimeout(5000L, new NetworkChangeTask(svc, cm, net, running));
            } catch (Throwable t) {
                Log.w("Sl2Net", "uplink not fed: " + t.getClass().getSimpleName());
            }
        });
    }

    private Pair<Boolean, String> connectStandard(String link, String routing, AppSplit apps, long episode, String serverId,
            String preferLabel, boolean silentCut, Function0 isCurrent, long token) {
        // Checked before anything is torn down, so a stale call leaves the running session intact.
        if (dropped(token, isCurrent)) return new Pair<>(false, "отменено");
        Log.i("Sl2Vless", "connect: server " + serverId + (silentCut ? " (silent cut)" : ""));
        // The previous session is stopped before the new race, so at most one core session is
        // started at a time.
        stopEngine();
        connectEpoch = episode;
        usingVkLane = false;
        ConnectivityManager cm = getSystemService(ConnectivityManager.class);
        try {
            underlyingNetwork = VpnHelper.pickUplinkNetwork(cm);
        } catch (Throwable t) {
            underlyingNetwork = null;
        }
        JSONObject cfg;
        try {
            // The race connects to the server the link names; its entry carries {core, config}.
            String race = (String) SlcoreBridge.callWithTimeout(20000L, () -> Slcore.raceConfigsJSON(link, "", 5000L, false));
            cfg = pickConfig(race, preferLabel);
        } catch (Throwable t) {
            cfg = null;
        }
        // A race that throws, times out after 20 s, or returns no usable entry ends here and
        // clears connectEpoch.
        if (cfg == null) return failed("сервер не отвечает");
        // Checked again after the race, which may take up to 20 s. connectEpoch differs if a stop
        // reset it to -1 meanwhile.
        if (dropped(token, isCurrent) || connectEpoch != episode) return new Pair<>(false, "отменено");
        ParcelFileDescriptor tun;
        try {
            tun = VpnHelper.establishTunnel(this, apps, new Pair<>("10.77.0.2", 32));
        } catch (Throwable t) {
            return failed("не удалось создать туннель");
        }
        if (tun == null) return failed("нет разрешения на VPN");
        // Setting the underlying networks is best effort; the connect continues if it throws.
        try {
            Network network = underlyingNetwork;
            setUnderlyingNetworks(network != null ? new Network[]{network} : null);
        } catch (Throwable ignored) {
        }
        // From here the core owns the descriptor; it is closed here only when the start fails.
        int fd = tun.detachFd();
        try {
            // The core gets 45 s to take the tunnel. On any failure the detached fd is adopted
            // again only to close it, and the uid resolver registration is undone.
            SlcoreBridge.callWithTimeout(45000L, new TunnelConnectTask(this, routing, cfg, fd, true));
        } catch (Throwable t) {
            try {
                ParcelFileDescriptor.adoptFd(fd).close();
            } catch (Throwable ignored) {
            }
            UidResolverSlot.unregister(this);
            // The timeout wrapper may wrap the core's error. Its cause carries the message
            // returned to the caller, and a message-less error falls back to a generic text.
            Throwable cause = t.getCause() != null ? t.getCause() : t;
            Log.w("Sl2Vless", "connect failed: " + cause);
            return failed(cause.getMessage() != null ? cause.getMessage() : "ошибка подключения");
        }
        networkSwitched = false;
        // Realtime minus uptime is the deep-sleep time so far, kept as this session's baseline.
        deepSleepAtStart = SystemClock.elapsedRealtime() - SystemClock.uptimeMillis();
        zoneName = "";
        egressName = "";
        // engineRunning is set before the final check so that the stopEngine below also undoes
        // this session's side effects.
        engineRunning = true;
        // A connect superseded meanwhile stops the engine it started.
        if (dropped(token, isCurrent) || connectEpoch != episode) {
            stopEngine();
            return new Pair<>(false, "отменено");
        }
        // Saved only after the last check, so a cancelled connect never overwrites the saved
        // profile.
        LastConnectionStore.INSTANCE.saveConfig(this, new SavedProfile(link, routing, apps, serverId, preferLabel));
        markConnected("std", episode, serverId);
        return new Pair<>(true, "");
    }

    private Pair<Boolean, String> failed(String detail) {
        // Clears connectEpoch so the failed episode no longer matches any later episode check.
        connectEpoch = -1L;
        Log.w("Sl2Vless", "connect: " + detail);
        return new Pair<>(false, detail);
    }

    private static boolean dropped(long token, Function0 isCurrent) {
        // A null isCurrent means the caller set no extra check. Otherwise anything but
        // Boolean.TRUE, including null, counts as dropped.
        return isStaleEpoch(token) || (isCurrent != null && !Boolean.TRUE.equals(isCurrent.invoke()));
    }

    /** The race entry to start: the one named preferLabel when it is usable, else the first usable one. */
    private static JSONObject pickConfig(String race, String preferLabel) throws Exception {
        if (race == null || race.trim().isEmpty()) return null;
        Object parsed = new JSONTokener(race).nextValue();
        // A single JSON object is treated as a one-entry array. A scalar becomes a non-object
        // element and is skipped by optJSONObject.
        JSONArray entries = parsed instanceof JSONArray ? (JSONArray) parsed : new JSONArray().put(parsed);
        JSONObject first = null;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.optJSONObject(i);
            // Skips entries with no config or with ok false; a missing ok counts as true. Example:
            // given a (ok false), b and c, all with configs, preferLabel "c" returns c, while
            // preferLabel "a" returns b.
            if (e == null || e.optString("config").isEmpty() || !e.optBoolean("ok", true)) continue;
            if (preferLabel != null && preferLabel.length() > 0 && preferLabel.equals(e.optString("name"))) return e;
            if (first == null) first = e;
        }
        return first;
    }

    /** Reserve-lane revive from the saved VK backup. */
    public Pair<Boolean, String> connectLink(String link, String dataEndpoint, String psk, String keyId, String name, String routing,
            AppSplit apps, String serverId, long writtenAt, Map<String, String> zones) {
        // Uses episode 0, no candidates and mask 0, so writtenAt is kept as given. The current
        // authEpoch is the token, so a stop issued after this call makes the connect stale.
        VkReply r = connectWithWakeLock(this, link, dataEndpoint, psk, keyId, name, routing, apps, 0L, serverId, writtenAt,
                CollectionsKt.<String>emptyList(), authEpoch.get(), zones, 0);
        return new Pair<>(r.ok, r.detail);
    }

    /** A connect reached "connected": record the lane for revive, end the revive episode, update the notice and tile; the vk lane saves its reconnect credentials. */
    public void markConnected(String lane, long episode, String serverId) {
        this.serverId = serverId != null ? serverId : "";
        // The lane and a zero attempt count are stored, and endRevive then cancels pending revive
        // work, because the connection now stands.
        LastConnectionStore.setReviveLane(this, lane);
        LastConnectionStore.setReviveAttempts(this, 0);
        endRevive();
        cancelNotices();
        ExitCountTracker.setVpnFlag(this, true);
        Log.i("Sl2Vless", "connected: lane " + lane + ", episode " + episode);
        setNotificationText("VPN включён", "Подключено");
        // Each call starts a new monitor thread for this episode.
        startMonitor(episode);
        // The reserve lane's reconnect credentials, imported again at its next start.
        if ("vk".equals(lane)) {
            try {
                LastConnectionStore.writeSealedFile(this, "sl2_vk_pool.bin", Slcore.exportReconnectCreds());
            } catch (Throwable t) {
                Log.w("Sl2Vless", "reconnect creds not saved: " + t.getClass().getSimpleName());
            }
        }
        HotspotProxy.INSTANCE.refresh();
        LastConnectionStore.requestTileRefresh(this);
    }

    public boolean shouldStayAlive() {
        // A held connectLock counts even before connecting is set, which covers a connect waiting
        // for or running its race and tunnel steps.
        return engineRunning || connecting || reviving || connectLock.isLocked();
    }

    /** The core's status of the lane in use, or null. */
    public JSONObject readStatusJson() {
        String json = SlcoreBridge.statsJson(usingVkLane);
        // Returns null for an empty reply, and also for a reply that does not parse as a JSON
        // object.
        if (json == null || json.isEmpty()) return null;
        try {
            return new JSONObject(json);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Stops the running core session of the lane in use. */
    public void stopEngine() {
        boolean wasRunning = engineRunning;
        // The flags drop before the core stop, so readers stop treating the session as up even if
        // the 5 s stop call times out. The core stop runs even when nothing was marked running,
        // which also covers a connect that failed part-way.
        engineRunning = false;
        monitorRunning = false;
        try {
            SlcoreBridge.callWithTimeout(5000L, new ServiceTask(this, 1));
        } catch (Throwable ignored) {
        }
        if (wasRunning) {
            UidResolverSlot.unregister(this);
            ExitCountTracker.setVpnFlag(this, false);
            HotspotProxy.pauseOrStop(true);
            LastConnectionStore.requestTileRefresh(this);
        }
    }

    public void startMonitor(long episode) {
        Thread monitor = new Thread(new RxWatchdog(this, episode), "sl2-monitor");
        // A daemon thread never keeps the process alive on its own.
        monitor.setDaemon(true);
        monitor.start();
    }

    /** After a UI state change: repost the notice; a VPN that is off for a reason (limit, error) is not revived. */
    public void armReviveGate() {
        new ServiceTask(this, 0).invoke();
        if (notificationPending.length() > 0) endRevive();
    }

    public void scheduleRevive(String reason) {
        // Posts the same task RESUME uses, with the caller's reason.
        workerHandler.post(new ReviveWatchTask(this, true, false, reason));
    }

    public void setNotificationText(String title, String text) {
        this.title = title;
        this.text = text;
        new ServiceTask(this, 0).invoke();
    }

    public Notification buildNotification() {
        NotificationManager nm = VpnUtil.getNotificationManager(this);
        VpnUtil.createChannel(nm, "sl2.vpn", "VPN", NotificationManager.IMPORTANCE_LOW);
        // The screen's texts win while a screen owns the connection.
        boolean ui = connectSuppressed && notificationTitle.length() > 0;
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android, and FLAG_UPDATE_CURRENT
        // refreshes an existing one.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return VpnUtil.createNotificationBuilder(this, "sl2.vpn", false)
                .setContentTitle(ui ? notificationTitle : title)
                .setContentText(ui ? notificationText : text)
                .setSmallIcon(R.drawable.ic_notif)
                .setContentIntent(open)
                .setOngoing(true)
                .setShowWhen(false)
                .setOnlyAlertOnce(true)
                .build();
    }

    /** A screen claims the service: the connect in progress and the armed revive are dropped. */
    public void abortConnect() {
        // Only an active connect bumps authEpoch. When idle, only the revive episode ends.
        if (connectLock.isLocked() || connecting) {
            Log.i("Sl2Vless", "connect aborted: a screen took over");
            connectEpoch = -1L;
            authEpoch.incrementAndGet();
        }
        endRevive();
    }

    public Map<String, Object> statusSnapshot() {
        boolean up = engineRunning;
        // While up, the lane comes from the live flag; otherwise it is the stored revive lane, or
        // empty if none is stored.
        String lane = LastConnectionStore.getReviveLane(this);
        if (up) lane = usingVkLane ? "vk" : "std";
        return MapsKt.mapOf(
                new Pair<String, Object>("up", up),
                new Pair<String, Object>("wanted", LastConnectionStore.wantsVpnOn(this)),
                new Pair<String, Object>("lane", lane != null ? lane : ""),
                new Pair<String, Object>("serverId", up ? serverId : ""));
    }

    /** The user turned the VPN off: not wanted any more, the service goes away. */
    public void stopForUser(String reason) {
        Log.i("Sl2Vless", reason);
        // connectEpoch and authEpoch change before shutting down, so a running connect gives up at
        // its next check.
        connectEpoch = -1L;
        authEpoch.incrementAndGet();
        LastConnectionStore.setWantsVpnOn(this, false);
        cancelNotices();
        shutDown();
        HotspotProxy.pauseOrStop(false);
    }

    /** Revive gave up: the service goes away, the wish stays. */
    public void teardown(String reason) {
        Log.i("Sl2Vless", "teardown: " + reason);
        // Unlike stopForUser, authEpoch and the stored wish to be on are left as they are.
        connectEpoch = -1L;
        shutDown();
    }

    public void disconnect() {
        connectEpoch = -1L;
        // The stop goes ahead even if stateLock is not obtained within 10 s. unlock is called only
        // when the lock was taken, since unlocking an unheld ReentrantLock throws.
        boolean held = lockState();
        try {
            stopEngine();
            serverId = "";
            endRevive();
        } finally {
            if (held) stateLock.unlock();
        }
        setNotificationText("VPN", "Отключено");
        LastConnectionStore.requestTileRefresh(this);
    }

    /** Ends the login tunnel; it runs on the reserve core session, which is kept while that lane carries the VPN. */
    public void finishAuth() {
        if (engineRunning && usingVkLane) return;
        try {
            SlcoreBridge.callWithTimeout(5000L, () -> {
                Slcore.disconnect();
                return Unit.INSTANCE;
            });
        } catch (Throwable ignored) {
        }
    }

    private void shutDown() {
        boolean held = lockState();
        try {
            stopEngine();
            endRevive();
            serviceActive = false;
            // Removing the notice and stopping the service happen under the same lock as the
            // engine stop, after it.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
        } finally {
            if (held) stateLock.unlock();
        }
        LastConnectionStore.requestTileRefresh(this);
    }

    // The "not connecting" (9031) and boot (9011) notices are over once connected or stopped.
    private void cancelNotices() {
        try {
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.cancel(9031);
            nm.cancel(9011);
        } catch (Throwable ignored) {
        }
    }

    // Waits up to 10 s for a connect that was told to stop; the stop goes ahead either way.
    private boolean lockState() {
        try {
            return stateLock.tryLock(10L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return false;
        }
    }

    /** Ends the revive episode: nothing armed, no watchers, no pending recheck. */
    private void endRevive() {
        reviving = false;
        reviveDelay = 0L;
        lastCheckAt = 0L;
        pendingRetry = false;
        // workerHandler is null if onCreate has not run yet.
        Handler handler = workerHandler;
        if (handler != null) {
            handler.removeCallbacks(reviveTask);
            handler.removeCallbacks(recheckTask);
        }
        // Both fields are read and cleared under the service's monitor, so two concurrent calls to
        // endRevive cannot unregister the same one twice.
        synchronized (this) {
            if (reviveNetworkCallback != null) {
                try {
                    getSystemService(ConnectivityManager.class).unregisterNetworkCallback(reviveNetworkCallback);
                } catch (Throwable ignored) {
                }
                reviveNetworkCallback = null;
            }
            if (networkReceiver != null) {
                try {
                    unregisterReceiver(networkReceiver);
                } catch (Throwable ignored) {
                }
                networkReceiver = null;
            }
        }
        seenNetworkHandles.clear();
    }
}
