package app.vpn;

import android.net.ConnectivityManager;
import android.net.Network;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import calls.CoreCall;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import xyz.telvotra.app.vless.VlessVpnService;

/** Резервный канал: поднимает VPN через VK-выход, сначала проверяя выходы,
 *  и при занятом месте повторяет попытку на другом месте (не больше двух раз). */
public final class ReserveTunnelConnector implements Function0 {
    public final VlessVpnService vpnService;
    public final String serverHost;
    public final String primaryGroup;
    public final String clientId;
    public final String publicKey;
    public final String serverName;
    public final String uuid;
    public final AppSplit appRules;
    public final long generation;
    public final String serverId;
    public final long writtenAt;
    public final List fallbackServers;
    public final long authToken;
    public final Map egressMap;

    public ReserveTunnelConnector(VlessVpnService vpnService, String serverHost, String primaryGroup, String clientId,
            String publicKey, String serverName, String uuid, AppSplit appRules, long generation, String serverId,
            long writtenAt, List fallbackServers, long authToken, Map egressMap) {
        this.vpnService = vpnService;
        this.serverHost = serverHost;
        this.primaryGroup = primaryGroup;
        this.clientId = clientId;
        this.publicKey = publicKey;
        this.serverName = serverName;
        this.uuid = uuid;
        this.appRules = appRules;
        this.generation = generation;
        this.serverId = serverId;
        this.writtenAt = writtenAt;
        this.fallbackServers = fallbackServers;
        this.authToken = authToken;
        this.egressMap = egressMap;
    }

    /**
     * Runs one reserve connect for this generation: start the base tunnel, get a slot and key,
     * probe exits if allowed, then start the engine and wait for "connected", changing slot up to
     * twice on rejection. Each wait is followed by an epoch check, so a newer connect always wins.
     */
    @Override
    public final Object invoke() {
        try {
            VlessVpnService vpnService = this.vpnService;
            String serverHost = this.serverHost;
            String primaryGroup = this.primaryGroup;
            String clientId = this.clientId;
            String publicKey = this.publicKey;
            String serverName = this.serverName;
            String uuid = this.uuid;
            AppSplit appRules = this.appRules;
            long generation = this.generation;
            String serverId = this.serverId;
            long writtenAt = this.writtenAt;
            Collection fallbackServers = this.fallbackServers;
            long authToken = this.authToken;
            Map egressMap = this.egressMap;
            // One shared, non-retryable result for every cancellation exit.
            VkReply cancelled = new VkReply(false, "отменено", null, null, false, null, 60);
            // Stop any running engine before claiming connectEpoch. The token is checked again
            // afterwards because a newer attempt may have started while the old one was stopping.
            vpnService.stopEngine();
            vpnService.connectEpoch = generation;
            if (VlessVpnService.isStaleEpoch(authToken)) {
                // Clear the epoch just set before leaving, so nothing is left matching this
                // generation.
                vpnService.connectEpoch = -1L;
                Log.w("Sl2Vless", "резервный канал: попытку отменили, пока останавливали прошлую");
                return cancelled;
            }
            vpnService.usingVkLane = true;
            ConnectivityManager cm = vpnService.getSystemService(ConnectivityManager.class);
            Network uplink = null;
            // Uplink lookup failures are swallowed, and a null uplink is later passed on as null.
            try {
                Intrinsics.checkNotNull(cm);
                uplink = VpnHelper.pickUplinkNetwork(cm);
            } catch (Throwable t) {}
            vpnService.underlyingNetwork = uplink;
            VpnState.mainHandler.post(new RxWatchdog(generation, "keys"));
            Intrinsics.checkNotNull(cm);
            startFailed: {
                TunnelStartTask startTask;
                try {
                    startTask = new TunnelStartTask(1, vpnService, cm);
                } catch (Throwable t) {
                    break startFailed;
                }
                try {
                    // Waits up to 6 minutes (360 000 ms). A failure here, or in building the task,
                    // falls through to the "did not respond" result after this block.
                    SlcoreBridge.callWithTimeout(360000L, startTask);
                } catch (Throwable t) {
                    break startFailed;
                }
                // A newer connect may have taken over during that long wait, so leave with the
                // cancelled result.
                if (vpnService.connectEpoch != generation) {
                    return cancelled;
                }
                Object keyResult;
                long slot;
                try {
                    // Slot and key come from two separate calls, each limited to 5 s. A failure in
                    // either is reported as a bad key and is not retryable.
                    slot = ((Number) SlcoreBridge.callWithTimeout(5000L, new CoreCall(6))).longValue();
                    keyResult = SlcoreBridge.callWithTimeout(5000L, new TunAddrCall(slot, 1));
                } catch (Throwable t) {
                    return new VkReply(false, "резервный канал: неверный ключ", null, null, false, null, 60);
                }
                String key = (String) keyResult;
                Log.i("Sl2Vless", "резервный канал: место " + slot);
                Intrinsics.checkNotNullParameter(primaryGroup, "primary");
                Collection primaryHosts = CollectionsKt.listOf(primaryGroup);
                int primaryCount = primaryHosts.size();
                // Primary hosts go first, then fallback servers. The probe log treats index 0 as
                // the main exit, so this order matters.
                int capacity = fallbackServers.size() + primaryCount;
                ArrayList candidates = new ArrayList<>(capacity);
                candidates.addAll(primaryHosts);
                candidates.addAll(fallbackServers);
                int trimmedCapacity = CollectionsKt.collectionSizeOrDefault(candidates, 10);
                ArrayList trimmed = new ArrayList<>(trimmedCapacity);
                int candidateCount = candidates.size();
                int candidateIndex = 0;
                while (candidateIndex < candidateCount) {
                    Object host = candidates.get(candidateIndex);
                    candidateIndex++;
                    trimmed.add(StringsKt.trim((String) host).toString());
                }
                // Only non-empty entries are kept. An empty list makes prepared empty and skips
                // probing.
                ArrayList nonBlank = new ArrayList<>();
                int trimmedCount = trimmed.size();
                int trimmedIndex = 0;
                while (trimmedIndex < trimmedCount) {
                    Object host = trimmed.get(trimmedIndex);
                    trimmedIndex++;
                    if (((String) host).length() > 0) {
                        nonBlank.add(host);
                    }
                }
                // не больше трёх различных выходов
                List prepared = CollectionsKt.take(CollectionsKt.distinct(nonBlank), 3);
                Ref.ObjectRef chosenExit = new Ref.ObjectRef();
                chosenExit.element = primaryGroup;
                String state = "";
                long cooldown = CaptchaGate.cooldownRemainingMs();
                // Probing needs at least two exits and no captcha cooldown. Otherwise state stays
                // "" and the connect goes the DeriveOnly way below.
                if (prepared.size() > 1 && cooldown <= 0L) {
                    long startedAt = SystemClock.elapsedRealtime();
                    String pick;
                    probeDone: {
                        probeFailed: {
                            EgressProbeTask probeTask;
                            try {
                                probeTask = new EgressProbeTask(serverHost, serverName, clientId, prepared, slot);
                            } catch (Throwable t) {
                                break probeFailed;
                            }
                            try {
                                // Limit of 110 s. A timeout or any error leaves pick as "", which
                                // counts as all exits dead.
                                pick = (String) SlcoreBridge.callWithTimeout(110000L, probeTask);
                                break probeDone;
                            } catch (Throwable t) {}
                        }
                        pick = "";
                    }
                    if (vpnService.connectEpoch != generation) {
                        return cancelled;
                    }
                    long ms = SystemClock.elapsedRealtime() - startedAt;
                    int pickIndex = prepared.indexOf(pick);
                    Intrinsics.checkNotNull(pick);
                    if (pick.length() > 0) {
                        chosenExit.element = pick;
                        int probedCount = prepared.size();
                        String which;
                        if (pickIndex == 0) {
                            which = "основной";
                        } else {
                            // The logged number is 1-based: index 1 prints "№2".
                            pickIndex++;
                            which = "№" + pickIndex;
                        }
                        Log.i("Sl2Vless", "резервный канал: проверка выходов " + probedCount + ", живой " + which
                                + " за " + ms + " мс");
                        state = "live";
                    } else {
                        Log.w("Sl2Vless", "резервный канал: проверка выходов " + prepared.size()
                                + ": все мертвы за " + ms + " мс, подключаемся к основному");
                        state = "dead";
                    }
                }
                // Both "dead" and "" (no probe) take the DeriveOnly start. Only a live pick skips
                // it and connects straight to that exit.
                if (!state.equals("live")) {
                    String reason;
                    if (cooldown > 0L) {
                        // Rounds up to whole seconds: 1 ms gives 1 s, 1000 ms gives 1 s, 1001 ms
                        // gives 2 s.
                        reason = "пауза капчи, осталось " + (cooldown + 999) / 1000 + " с";
                    } else {
                        reason = state.equals("dead") ? "все выходы мертвы" : "без проверки выходов";
                    }
                    Log.i("Sl2Vless", "резервный канал: DeriveOnly (" + reason + ")");
                    try {
                        SlcoreBridge.callWithTimeout(360000L, new TunnelStartTask(0, serverHost, serverName));
                    } catch (Throwable t) {
                        // Use the cause's message when there is a cause; a null message becomes
                        // "".
                        Throwable cause = t.getCause();
                        String message = (cause != null ? cause : t).getMessage();
                        if (message == null) {
                            message = "";
                        }
                        if (vpnService.connectEpoch != generation) {
                            return cancelled;
                        }
                        boolean exitFault = ErrorClassifier.isExitFault(message);
                        // This runs before the "captcha" test, so the cooldown result wins when
                        // both tests would match.
                        if (StringsKt.contains(message, "cooldown", false)) {
                            int firstEncounter;
                            // No cooldown when this attempt began means the pause started during
                            // this call, and that case is reported as "captcha". A pause that was
                            // already running is reported as "pause".
                            if (cooldown <= 0L) {
                                firstEncounter = 1;
                            } else {
                                firstEncounter = 0;
                            }
                            // Read the cooldown again rather than reuse the earlier value, which
                            // was taken before the call and may be zero.
                            long secs = (CaptchaGate.cooldownRemainingMs() + 999) / 1000;
                            RetryPolicy solveState = CaptchaGate.solveState;
                            String why;
                            String suffix;
                            // The reason is read under the solveState lock, and an empty reason is
                            // logged as "-".
                            synchronized (solveState) {
                                why = solveState.reason;
                                if (why.length() == 0) {
                                    why = "-";
                                }
                                suffix = firstEncounter != 0 ? "; началась в этой попытке — считаем капчей" : "";
                            }
                            Log.w("Sl2Vless", "резервный канал: пауза капчи, осталось " + secs + " с, причина " + why
                                    + suffix);
                            String kind = firstEncounter != 0 ? "captcha" : "pause";
                            return new VkReply(false, "резервный канал: пауза, повторим позже", null, null,
                                    exitFault, kind, 12);
                        }
                        if (StringsKt.contains(message, "captcha", false)) {
                            return new VkReply(false, "резервный канал сейчас недоступен", null, null, exitFault,
                                    "captcha", 12);
                        }
                        // Unlike the captcha and pause results, this failure names primaryGroup as
                        // the exit.
                        return new VkReply(false, "резервный канал не ответил", primaryGroup, null, exitFault,
                                "derive", 8);
                    }
                    if (vpnService.connectEpoch != generation) {
                        return cancelled;
                    }
                }
                // currentSlot holds the slot in use, retries counts slot changes (at most 2), and
                // usedSlots keeps every slot tried in insertion order, starting with the first.
                Ref.LongRef currentSlot = new Ref.LongRef();
                currentSlot.element = slot;
                Ref.IntRef retries = new Ref.IntRef();
                Long[] initialSlots = {slot};
                int setCapacity = MapsKt.mapCapacity(1);
                LinkedHashSet usedSlots = new LinkedHashSet<>(setCapacity);
                usedSlots.add(initialSlots[0]);
                // Zero means no deadline yet. It is set once, to now plus 75 s, on the first
                // engine start and reused on every slot retry, so all attempts share one 75 s
                // budget.
                long nextDeadline = 0L;
                do {
                    // egress is fixed per iteration. It is passed to the engine, saved in the
                    // backup profile and returned on success.
                    String egress = (String) chosenExit.element;
                    long slotId = currentSlot.element;
                    Intrinsics.checkNotNull(key);
                    String hostName = "";
                    Intrinsics.checkNotNullParameter(egress, "egress");
                    // hostName stays "" when the exit is empty or unmapped. The lookup tries the
                    // exact key first, then any key whose K form equals nodeName.
                    String nodeName = StringsKt.trim(egress).toString();
                    if (nodeName.length() != 0) {
                        String mapped = (String) egressMap.get(egress);
                        if (mapped == null) {
                            Iterator iterator = egressMap.entrySet().iterator();
                            Object found;
                            do {
                                if (!iterator.hasNext()) {
                                    found = null;
                                    break;
                                }
                                found = iterator.next();
                            } while (!Intrinsics.areEqual(StringsKt.trim((String) ((Map.Entry) found).getKey()).toString(), nodeName));
                            Map.Entry entry = (Map.Entry) found;
                            if (entry != null) {
                                mapped = (String) entry.getValue();
                            } else {
                                mapped = null;
                            }
                        }
                        if (mapped != null) {
                            hostName = mapped;
                        }
                        hostName = StringsKt.trim(hostName).toString();
                    }
                    String stageSuffix = "";
                    // The default outcome is the cancelled reply. It survives when a newer epoch
                    // appears after the tunnel is built, during the status wait, or before an
                    // engine failure is recorded, so all those paths return cancelled.
                    VkReply cancelledAttempt = new VkReply(false, "отменено", null, null, false, null, 60);
                    ReserveAttempt attempt = new ReserveAttempt(cancelledAttempt, null, 0L, 62);
                    attemptDone: {
                        interfaceFailed: {
                            Integer prefixLength;
                            try {
                                // The tunnel address prefix is fixed at 22.
                                prefixLength = 22;
                            } catch (Throwable t) {
                                break interfaceFailed;
                            }
                            establishFailed: {
                                Pair address;
                                try {
                                    address = new Pair(key, prefixLength);
                                } catch (Throwable t) {
                                    break establishFailed;
                                }
                                tunnelHandled: {
                                    ParcelFileDescriptor tun;
                                    try {
                                        tun = VpnHelper.establishTunnel(vpnService, appRules, address);
                                        // A null tunnel is reported as missing VPN permission and
                                        // ends the whole call without a retry.
                                        if (tun == null) {
                                            VkReply noPermission = new VkReply(false,
                                                    "нет разрешения на VPN", null, null, false, null, 60);
                                            attempt = new ReserveAttempt(noPermission, null, 0L, 62);
                                            break tunnelHandled;
                                        }
                                    } catch (Throwable t) {
                                        break establishFailed;
                                    }
                                    // If superseded after the tunnel was built, the tunnel is
                                    // closed and the default cancelled reply is returned.
                                    if (vpnService.connectEpoch == generation) {
                                        VpnState.mainHandler.post(new RxWatchdog(generation, "tunnel"));
                                        try {
                                            Network network = vpnService.underlyingNetwork;
                                            // A null uplink passes null, which lets the system use
                                            // its default network. Failures here are ignored.
                                            vpnService.setUnderlyingNetworks(
                                                    network != null ? new Network[]{network} : null);
                                        } catch (Throwable t) {}
                                        // After detachFd, tun no longer closes the descriptor. If
                                        // the engine fails to start, the failure path re-adopts fd
                                        // only to close it, so keep these two steps in step.
                                        int fd = tun.detachFd();
                                        VpnState.mainHandler.post(new RxWatchdog(generation, "server"));
                                        engineHandled: {
                                            Throwable failure;
                                            engineFailed: {
                                                VkEngineStartTask starter;
                                                try {
                                                    starter = new VkEngineStartTask(vpnService, uuid, fd, serverHost,
                                                            serverName, egress, clientId, slotId);
                                                } catch (Throwable t) {
                                                    failure = t;
                                                    break engineFailed;
                                                }
                                                try {
                                                    SlcoreBridge.callWithTimeout(45000L, starter);
                                                } catch (Throwable t) {
                                                    failure = t;
                                                    break engineFailed;
                                                }
                                                vpnService.zoneName = hostName;
                                                vpnService.egressName = egress;
                                                vpnService.networkSwitched = false;
                                                // elapsedRealtime minus uptimeMillis is the time
                                                // spent in deep sleep since boot, e.g. 10 000 000 −
                                                // 9 400 000 = 600 000 ms.
                                                vpnService.deepSleepAtStart = SystemClock.elapsedRealtime()
                                                        - SystemClock.uptimeMillis();
                                                vpnService.engineRunning = true;
                                                // Set only on the first engine start; retries reuse
                                                // the same deadline.
                                                if (nextDeadline <= 0L) {
                                                    nextDeadline = SystemClock.elapsedRealtime() + 75000;
                                                }
                                                // Polls every 500 ms and leaves on the deadline,
                                                // engine stop, a newer epoch, "connected", or "idle"
                                                // with a non-empty last_err.
                                                JSONObject status = null;
                                                String lastError = "";
                                                // ждём, пока движок сообщит connected или ошибку
                                                while (SystemClock.elapsedRealtime() < nextDeadline
                                                        && vpnService.engineRunning
                                                        && vpnService.connectEpoch == generation) {
                                                    Thread.sleep(500L);
                                                    JSONObject current = vpnService.readStatusJson();
                                                    if (current != null) {
                                                        status = current;
                                                    }
                                                    if (Intrinsics.areEqual(current != null ? current.optString("state") : null,
                                                            "connected")) {
                                                        // Connected but superseded: break out and let the
                                                        // epoch check below the loop stop the engine.
                                                        if (vpnService.connectEpoch == generation) {
                                                            LastConnectionStore.saveVkBackup(vpnService,
                                                                    new VkSavedProfile(serverHost, egress, clientId,
                                                                            publicKey, serverName, uuid,
                                                                            appRules, serverId, writtenAt,
                                                                            hostName));
                                                            vpnService.markConnected("vk", generation, serverId);
                                                            VkReply connected = new VkReply(true, "", egress,
                                                                    state, false, null, 48);
                                                            attempt = new ReserveAttempt(connected, null, 0L, 62);
                                                            break attemptDone;
                                                        }
                                                        break;
                                                    }
                                                    if (current != null) {
                                                        // A missing status resets lastError to "", so only
                                                        // the latest poll's error counts.
                                                        lastError = current.optString("last_err");
                                                    } else {
                                                        lastError = null;
                                                    }
                                                    if (lastError == null) {
                                                        lastError = "";
                                                    }
                                                    if (Intrinsics.areEqual(current != null ? current.optString("state") : null,
                                                            "idle") && lastError.length() > 0) {
                                                        break;
                                                    }
                                                }
                                                if (vpnService.connectEpoch != generation) {
                                                    vpnService.stopEngine();
                                                    break engineHandled;
                                                }
                                                String failureText;
                                                // A non-empty last error means the engine reported a
                                                // failure. An empty one means the wait ended without
                                                // one.
                                                if (lastError.length() > 0) {
                                                    failureText = "резервный канал не поднялся";
                                                } else {
                                                    failureText = "резервный канал не уложился во время";
                                                }
                                                String stage;
                                                if (status != null) {
                                                    stage = status.optString("vk_stage");
                                                } else {
                                                    stage = null;
                                                }
                                                if (stage == null) {
                                                    stage = "";
                                                }
                                                // Whole seconds, truncated: 12 900 ms gives 12 s.
                                                long stageSecs = (status != null ? status.optLong("vk_stage_ms") : 0L)
                                                        / 1000;
                                                String counters;
                                                if (status != null) {
                                                    // Counters are logged only when a stage is reported;
                                                    // status is set to null just to skip them.
                                                    if (stage.length() <= 0) {
                                                        status = null;
                                                    }
                                                    if (status != null) {
                                                        counters = " allocs_asked=" + status.optLong("vk_allocs_asked")
                                                                + " allocs_ok=" + status.optLong("vk_allocs_ok")
                                                                + " refused_486=" + status.optLong("vk_refused_486");
                                                    } else {
                                                        counters = null;
                                                    }
                                                } else {
                                                    counters = null;
                                                }
                                                if (counters == null) {
                                                    counters = "";
                                                }
                                                String stageName = stage.length() == 0 ? "?" : stage;
                                                if (stage.length() > 0) {
                                                    stageSuffix = " " + stageSecs + " с";
                                                }
                                                Log.w("Sl2Vless", failureText + ": stage=" + stageName + stageSuffix
                                                        + counters);
                                                attempt = new ReserveAttempt(null, lastError, failureText, true,
                                                        nextDeadline, stage);
                                                break attemptDone;
                                            }
                                            try {
                                                ParcelFileDescriptor.adoptFd(fd).close();
                                            } catch (Throwable t) {}
                                            UidResolverSlot.unregister(vpnService);
                                            String message = failure.getMessage();
                                            if (message == null) {
                                                message = "";
                                            }
                                            Throwable cause = failure.getCause();
                                            String causeMessage;
                                            if (cause != null) {
                                                causeMessage = cause.getMessage();
                                            } else {
                                                causeMessage = null;
                                            }
                                            if (causeMessage == null) {
                                                causeMessage = "";
                                            }
                                            // The message and the cause's message are joined by a
                                            // space, so a failure with message "x" and no cause
                                            // gives "x ".
                                            String error = message + " " + causeMessage;
                                            // If superseded, attempt stays the cancelled default.
                                            if (vpnService.connectEpoch == generation) {
                                                if (nextDeadline <= 0L) {
                                                    nextDeadline = SystemClock.elapsedRealtime() + 75000;
                                                }
                                                attempt = new ReserveAttempt(null, error, nextDeadline, 40);
                                            }
                                        }
                                    } else {
                                        try {
                                            tun.close();
                                        } catch (Throwable t) {}
                                    }
                                }
                                break attemptDone;
                            }
                        }
                        VkReply interfaceError = new VkReply(false, "не удалось создать VPN-интерфейс",
                                null, null, false, null, 60);
                        attempt = new ReserveAttempt(interfaceError, null, 0L, 62);
                    }
                    VkReply reply = attempt.reply;
                    if (reply != null) {
                        return reply;
                    }
                    nextDeadline = attempt.delayMs;
                    int rejection = ErrorClassifier.classifyRejection(attempt.error);
                    Pair nextSlot;
                    // Changing slot needs rejection code 3 or 4, fewer than 2 retries so far, and
                    // at least 20 s left. With the deadline 75 s after the first start, a
                    // rejection at 55 s retries and one at 56 s does not.
                    slotPicked: {
                        slotFailed: {
                            // место занято: пробуем другое, если есть попытки и время
                            if ((rejection == 3 || rejection == 4)
                                    && (retries.element < 2 && nextDeadline - SystemClock.elapsedRealtime() >= 20000L)) {
                                HostIdPicker slotPicker;
                                try {
                                    slotPicker = new HostIdPicker(chosenExit, retries, currentSlot, usedSlots);
                                } catch (Throwable t) {
                                    break slotFailed;
                                }
                                try {
                                    nextSlot = (Pair) SlcoreBridge.callWithTimeout(5000L, slotPicker);
                                    break slotPicked;
                                } catch (Throwable t) {}
                            }
                        }
                        nextSlot = null;
                    }
                    if (attempt.fallback) {
                        vpnService.stopEngine();
                    }
                    if (vpnService.connectEpoch != generation) {
                        return cancelled;
                    }
                    // With no next slot, return the last attempt's failure together with the last
                    // exit and the probe state.
                    if (nextSlot == null) {
                        String text = attempt.text;
                        String lastEgress = (String) chosenExit.element;
                        boolean exitFault = ErrorClassifier.isExitFault(attempt.error);
                        String detail = attempt.detail;
                        return new VkReply(false, text, lastEgress, state, exitFault, detail);
                    }
                    // The retry is counted before the start task is restarted, and the log shows
                    // it as retry N of 2.
                    int retry = ++retries.element;
                    long busySlot = currentSlot.element;
                    Object newSlot = nextSlot.getFirst();
                    String source = ((Boolean) nextSlot.getSecond()).booleanValue() ? "подсказка" : "случайное";
                    Log.i("Sl2Vless", "резервный канал: место " + busySlot + " занято (status=" + rejection
                            + "), повтор " + retry + " из 2 на место " + newSlot + " (" + source + ")");
                    try {
                        // The start task runs again before switching slots. If it fails, the
                        // previous attempt's failure is returned.
                        SlcoreBridge.callWithTimeout(360000L, new TunnelStartTask(1, vpnService, cm));
                    } catch (Throwable t) {
                        if (vpnService.connectEpoch != generation) {
                            return cancelled;
                        }
                        String text = attempt.text;
                        String lastEgress = (String) chosenExit.element;
                        boolean exitFault = ErrorClassifier.isExitFault(attempt.error);
                        String detail = attempt.detail;
                        return new VkReply(false, text, lastEgress, state, exitFault, detail);
                    }
                    if (vpnService.connectEpoch != generation) {
                        return cancelled;
                    }
                    // currentSlot.element must hold the new slot before the key call, because that call is
                    // given its value. usedSlots, which is handed to HostIdPicker, keeps every slot
                    // tried, the first one included.
                    usedSlots.add(currentSlot.element = ((Number) nextSlot.getFirst()).longValue());
                    try {
                        key = (String) SlcoreBridge.callWithTimeout(5000L, new TunAddrCall(currentSlot.element, 2));
                    } catch (Throwable t) {
                        return new VkReply(false, "резервный канал: неверный ключ", null, null, false, null, 60);
                    }
                } while (vpnService.connectEpoch == generation);
                return cancelled;
            }
            // Reached only when the first start task, or building it, failed.
            if (vpnService.connectEpoch != generation) {
                return cancelled;
            }
            return new VkReply(false, "резервный канал не ответил", null, null, false, null, 60);
        } catch (Throwable thrown) {
            // Rethrows any Throwable without wrapping, checked ones such as InterruptedException
            // from the sleep included.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so the cast is erased and the original
     * throwable propagates as is. The return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
