/*
 * Routes method-channel calls from Flutter screens to VPN actions, answering each call through its
 * MethodChannel.Result. onMethodCall first refuses the methods listed in VpnState.allowedMethods
 * unless this handler's messenger is the one VpnState.messengerRegistry reports as current. It
 * then switches on the method name. Short reads and flag writes are answered inline, while longer
 * work is queued on VpnState.workerPool as task objects that carry the Result and answer later.
 * Shared state lives in static fields of VpnState, VlessVpnService, CaptchaGate and
 * FailureTracker, and the counters authEpoch, supersedeCount and authTunnelEpoch are either read
 * into a task before it is queued or incremented by stop calls. process is a second use of the
 * same two captured fields, as a factory and its parameter source.
 */
package app.rendavia;

import app.exit.ProbeTask;
import app.exit.ResultForwarder;
import app.exit.SlcoreTask;
import app.ui.MainThreadAction;
import app.vpn.AppSplit;
import app.vpn.BackgroundTask;
import app.vpn.CaptchaGate;
import app.vpn.ConnectTask;
import app.vpn.Counter;
import app.vpn.FailureTracker;
import app.vpn.LastConnectionStore;
import app.vpn.LookupTask;
import app.vpn.NativeCallTask;
import app.vpn.RaceTask;
import app.vpn.ServerCheckTask;
import app.vpn.StartTask;
import app.vpn.StatusTask;
import app.vpn.StringLookup;
import app.webview.TaskRunnable;
import app.vpn.VpnHelper;
import app.vpn.VpnState;
import app.vpn.VpnTask;
import app.vpn.VpnTileService;
import app.vpn.VpnStateTask;
import app.vpn.VpnUtil;
import app.vpn.VpnWatchdog;
import app.webview.CallbackDispatcher;
import app.webview.CallbackTask;
import app.vpn.RecordTask;

import androidx.webkit.WebViewFeature;

import driver.MessengerRegistry;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.util.Log;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import slcore.Slcore;

import xyz.telvotra.app.MainActivity;
import xyz.telvotra.app.vless.VlessVpnService;

/* Handles the VPN method calls of one screen. The calls that start or stop the VPN are only
 * served for the screen that currently drives it. */
public final class VpnChannelHandler implements MethodChannel.MethodCallHandler {

    /**
     * Typed Object so one class can serve two roles: onMethodCall casts it to BinaryMessenger and
     * process casts it to PrimitiveFactory.
     */
    public final Object messenger;
    /**
     * onMethodCall casts this to Activity and process casts it to Supplier, so the constructor
     * accepts anything and types are checked only at the cast.
     */
    public final Object activity;

    /**
     * Stores both values unchecked, and a wrong type only fails at the first call that casts it.
     */
    public VpnChannelHandler(Object messenger, Object activity) {
        this.messenger = messenger;
        this.activity = activity;
    }

    // The same two captured values, read as a factory and the parameters it is given.
    public Object process(Supplier valueSource) throws GeneralSecurityException {
        // Throws ClassCastException unless the fields hold these types, so onMethodCall and process
        // cannot both work on one instance.
        PrimitiveFactory factory = (PrimitiveFactory) this.messenger;
        Supplier params = (Supplier) this.activity;
        // Java evaluates arguments left to right, so valueSource.get() runs before params.get(),
        // and both suppliers are asked again on every call.
        return factory.create(valueSource.get(), params.get());
    }

    /**
     * Every case either answers result before returning or hands result to an object that is
     * queued or passed on, and an unknown or null method name gets notImplemented.
     */
    @Override
    public void onMethodCall(final MethodCall call, final MethodChannel.Result result) {
            // These casts throw ClassCastException when the instance was built for process, before
            // any gate or dispatch runs.
            final BinaryMessenger messenger = (BinaryMessenger) this.messenger;
            final Activity activity = (Activity) this.activity;
            // Single-driver gate: only the screen registered as driver may run the methods that start
            // or stop the VPN; the others are answered "superseded".
            if (VpnState.allowedMethods.contains(call.method)) {
                MessengerRegistry registry = VpnState.messengerRegistry;
                // A reference comparison, so only the exact messenger object registered as current
                // passes, and methods outside allowedMethods skip this check entirely.
                if (registry.current() != messenger) {
                    Log.w("Sl2Vless", "superseded: " + call.method + " refused, another screen of the app drives the VPN");
                    result.error("superseded", "another screen of the app drives the VPN", null);
                    return;
                }
            }
            // The null check is needed because a switch on a null String throws
            // NullPointerException, so a null name goes to the else branch instead.
            final String methodName = call.method;
            if (methodName != null) {
                switch (methodName) {
                    case "warmupStop":
                        // A missing runId becomes an empty string, the stop runs on the calling
                        // thread, any Throwable is swallowed, and the reply is success(null)
                        // either way.
                        String stopRunId = (String) call.argument("runId");
                        if (stopRunId == null) stopRunId = "";
                        try {
                            Slcore.warmupStop(stopRunId);
                        } catch (Throwable ignored) {
                        }
                        result.success(null);
                        break;
                    case "prepare":
                        // prepare and requestConsent both go through VpnState.requestConsent and
                        // differ only in the number given to ResultForwarder, which answers result
                        // later.
                        VpnState.requestConsent(new ResultForwarder(result, 1));
                        break;
                    case "requestConsent":
                        VpnState.requestConsent(new ResultForwarder(result, 2));
                        break;
                    case "connect": {
                        // Missing arguments get defaults: empty link and routing, empty app lists,
                        // episode 0, empty serverId and silentCut false.
                        String link = (String) call.argument("link");
                        if (link == null) link = "";
                        String routing = (String) call.argument("routing");
                        if (routing == null) routing = "";
                        List<String> disallowApps = (List) call.argument("disallowApps");
                        if (disallowApps == null) disallowApps = CollectionsKt.emptyList();
                        List<String> allowApps = (List) call.argument("allowApps");
                        if (allowApps == null) allowApps = CollectionsKt.emptyList();
                        final AppSplit appSplit = new AppSplit(disallowApps, allowApps);

                        Number episodeNum = (Number) call.argument("episode");
                        if (episodeNum == null) episodeNum = 0; // default 0
                        // The channel can deliver either Integer or Long for a number, so the
                        // value is read as Number and widened with longValue.
                        final long episode = episodeNum.longValue();
                        String serverId = (String) call.argument("serverId");
                        if (serverId == null) serverId = "";
                        Boolean silentCutArg = (Boolean) call.argument("silentCut");
                        boolean silentCut = silentCutArg != null ? silentCutArg : false;

                        // The context comes from VpnState.activity, not this handler's activity
                        // field; with no registered screen the call succeeds with a map holding ok
                        // false and a detail text, not an error.
                        Activity act = VpnState.activity;
                        Context ctx = act != null ? act.getApplicationContext() : null;
                        if (ctx == null) {
                            Pair[] pairs = new Pair[2];
                            Boolean okFalse = Boolean.FALSE;
                            pairs[0] = new Pair("ok", okFalse);
                            pairs[1] = new Pair("detail", "нет экрана приложения");
                            result.success(MapsKt.toMap(pairs));
                            return;
                        }
                        // Read on the calling thread before queuing, so the task gets the counter
                        // as it was at the call, not when it starts.
                        final long supersedeSnapshot = VpnState.supersedeCount.get();
                        // The result goes to ConnectTask, and this method returns without
                        // answering.
                        VpnState.workerPool.execute(new ConnectTask(ctx, link, routing, appSplit, episode, serverId, silentCut, supersedeSnapshot, result));
                        break;
                    }
                    case "hasUplink": {
                        Activity uplinkAct = VpnState.activity;
                        Context uplinkCtx = uplinkAct != null ? uplinkAct.getApplicationContext() : null;
                        // With no screen, no ConnectivityManager, or a throwing pickUplinkNetwork
                        // the answer is true; only a null network from pickUplinkNetwork gives
                        // false.
                        final ConnectivityManager cm = uplinkCtx != null ? uplinkCtx.getSystemService(ConnectivityManager.class) : null;

                        boolean hasUplink;
                        if (cm == null) {
                            hasUplink = true;
                        } else {
                            try {
                                hasUplink = (VpnHelper.pickUplinkNetwork(cm) != null);
                            } catch (Throwable t) {
                                hasUplink = true;
                            }
                        }
                        result.success(hasUplink);
                        break;
                    }
                    case "slowVkRideHoldsBackground":
                        boolean holdsBackground;
                        try {
                            // Any Throwable from the native call, including a link error, is
                            // reported as false.
                            holdsBackground = Slcore.slowVkRideHoldsBackground();
                        } catch (Throwable t) {
                            holdsBackground = false;
                        }
                        result.success(holdsBackground);
                        break;
                    case "uplinkReady":
                        Activity readyAct = VpnState.activity;
                        Context readyCtx = readyAct != null ? readyAct.getApplicationContext() : null;
                        final ConnectivityManager readyCm = readyCtx != null ? readyCtx.getSystemService(ConnectivityManager.class) : null;
                        // Falls back to "ready" when there is no manager or uplinkState throws,
                        // the same optimistic default as hasUplink.
                        String state;
                        if (readyCm == null) {
                            state = "ready";
                        } else {
                            try {
                                state = VpnState.uplinkState(readyCm);
                            } catch (Throwable t2) {
                                state = "ready";
                            }
                        }
                        result.success(state);
                        break;
                    case "stats":
                        // stats, pssMb, ruHopRepoint, ruHopStatus and ruHopForget all queue a
                        // ProbeTask with the result, and only the integer passed (5, 1, 2, 3, 4)
                        // differs between them.
                        final ProbeTask statsTask = new ProbeTask(result, 5);
                        VpnState.workerPool.execute(statsTask);
                        break;
                    case "connectVk":
                        Activity vkAct = VpnState.activity;
                        Context vkAppCtx = vkAct != null ? vkAct.getApplicationContext() : null;
                        // Same no-screen reply as connect; break here behaves like return because
                        // nothing runs after the switch.
                        if (vkAppCtx == null) {
                            Pair[] vkPairs = new Pair[2];
                            Boolean okFalse2 = Boolean.FALSE;
                            vkPairs[0] = new Pair("ok", okFalse2);
                            vkPairs[1] = new Pair("detail", "нет экрана приложения");
                            result.success(MapsKt.toMap(vkPairs));
                            break;
                        }
                        final Context vkCtx = vkAppCtx;
                        // StringLookup wraps the whole call, so the task reads its own string
                        // arguments; authTunnelStart builds one with 0 instead of 1.
                        final StringLookup vkParams = new StringLookup(call, 1);
                        List<String> vkDisallowApps = (List) call.argument("disallowApps");
                        if (vkDisallowApps == null) vkDisallowApps = CollectionsKt.emptyList();
                        List<String> vkAllowApps = (List) call.argument("allowApps");
                        if (vkAllowApps == null) vkAllowApps = CollectionsKt.emptyList();
                        final AppSplit vkAppSplit = new AppSplit(vkDisallowApps, vkAllowApps);
                        Number vkEpisodeNum = (Number) call.argument("episode");
                        if (vkEpisodeNum == null) vkEpisodeNum = 0;
                        final long uiEpisode = vkEpisodeNum.longValue();
                        // Snapshot of authEpoch taken before queuing; userStop and disconnect
                        // increment it, so a stop after this call leaves the task holding an older
                        // value than the current one.
                        final long vkAuthEpoch = VlessVpnService.authEpoch.get();
                        StartTask vkStartTask = new StartTask(vkCtx, vkParams, vkAppSplit, uiEpisode, call, vkAuthEpoch, result);
                        VpnState.workerPool.execute(vkStartTask);
                        break;
                    case "pssMb":
                        final ProbeTask pssTask = new ProbeTask(result, 1);
                        VpnState.workerPool.execute(pssTask);
                        break;
                    case "backupCooldownLeftMs":
                        // Answered synchronously from CaptchaGate without touching the worker
                        // pool.
                        result.success(CaptchaGate.cooldownRemainingMs());
                        break;
                    case "returnProof":
                        String bridgeLink = (String) call.argument("link");
                        if (bridgeLink == null) bridgeLink = "";
                        // returnProof, returnHoldProbe, returnHoldClose, ruHopInstall,
                        // blockSetSites and setRoutingConfig each pass one string to SlcoreTask,
                        // and only the integer (7, 2, 3, 5, 4, 6) tells them apart.
                        final SlcoreTask proofTask = new SlcoreTask(bridgeLink, result, 7);
                        VpnState.workerPool.execute(proofTask);
                        break;
                    case "returnHoldOpen":
                        String holdLink = (String) call.argument("link");
                        if (holdLink == null) holdLink = "";
                        String holdId = (String) call.argument("holdId");
                        if (holdId == null) holdId = "";
                        // NativeCallTask takes two strings; returnHoldOpen uses 0, speedTest 1 and
                        // warmup 2.
                        final NativeCallTask holdOpenTask = new NativeCallTask(holdLink, holdId, result, 0);
                        VpnState.workerPool.execute(holdOpenTask);
                        break;
                    case "returnHoldProbe":
                        String probeHoldId = (String) call.argument("holdId");
                        if (probeHoldId == null) probeHoldId = "";
                        final SlcoreTask returnHoldProbeTask = new SlcoreTask(probeHoldId, result, 2);
                        VpnState.workerPool.execute(returnHoldProbeTask);
                        break;
                    case "returnHoldClose":
                        String closeHoldId = (String) call.argument("holdId");
                        if (closeHoldId == null) closeHoldId = "";
                        final SlcoreTask returnHoldCloseTask = new SlcoreTask(closeHoldId, result, 3);
                        VpnState.workerPool.execute(returnHoldCloseTask);
                        break;
                    case "userStop":
                        // Uses this handler's own activity, so it does not depend on
                        // VpnState.activity being set.
                        Context userStopCtx = activity.getApplicationContext();
                        final VlessVpnService userStopService = VlessVpnService.instance;
                        if (userStopService == null) {
                            // No live service: retract the saved wish and clear its notifications here
                            userStopCtx.getSharedPreferences("sl2_vpn", Context.MODE_PRIVATE).edit().putBoolean("sl2_wants_vpn_on", false).commit();
                            Log.i("Sl2Last", "wanted → false");

                            // Each cancel is wrapped on its own so a failure on the first does not
                            // skip the second; 9031 is also the id the problem case cancels.
                            try { userStopCtx.getSystemService(NotificationManager.class).cancel(9031); } catch (Throwable ignored) { }
                            try { userStopCtx.getSystemService(NotificationManager.class).cancel(9011); } catch (Throwable ignored) { }
                        } else {
                            // With a live service the saved flag is not written here; connectEpoch
                            // is set to -1 and authEpoch advanced before the watchdog with mode 2
                            // is queued.
                            userStopService.connectEpoch = -1L;
                            VlessVpnService.authEpoch.incrementAndGet();
                            VpnState.workerPool.execute(new VpnWatchdog(userStopService, 2));
                        }
                        result.success(null);
                        break;
                    case "isUp":
                        // A read of the current instance's engineRunning, false when no service
                        // instance exists.
                        final VlessVpnService isUpService = VlessVpnService.instance;
                        if (isUpService == null) {
                            result.success(false);
                        } else {
                            result.success(isUpService.engineRunning);
                        }
                        break;
                    case "disconnect": {
                        // Every disconnect is counted under the counter's own lock, even when no
                        // service is running.
                        Counter userCuts = CaptchaGate.disconnects;
                        synchronized (userCuts) {
                            userCuts.value++;
                        }
                        // Same epoch reset as userStop but with watchdog mode 1, and without a
                        // live service nothing besides the counter changes.
                        final VlessVpnService disconnectService = VlessVpnService.instance;
                        if (disconnectService != null) {
                            disconnectService.connectEpoch = -1L;
                            VlessVpnService.authEpoch.incrementAndGet();
                            VpnState.workerPool.execute(new VpnWatchdog(disconnectService, 1));
                        }
                        result.success(null);
                        break;
                    }
                    case "uiState":
                        Activity uiAct = VpnState.activity;
                        Context uiCtx = uiAct != null ? uiAct.getApplicationContext() : null;
                        // Texts only apply once a screen claimed or adopted the service
                        if (uiCtx != null && VlessVpnService.connectSuppressed) {
                            // Each of the four text arguments falls back to an empty string when
                            // missing.
                            String titleArg = (String) call.argument("title");
                            final String title;
                            if (titleArg == null) {
                                title = "";
                            } else {
                                title = titleArg;
                            }
                            String lineArg = (String) call.argument("line");
                            final String line;
                            if (lineArg == null) {
                                line = "";
                            } else {
                                line = lineArg;
                            }
                            String tileArg = (String) call.argument("tile");
                            final String tile;
                            if (tileArg == null) {
                                tile = "";
                            } else {
                                tile = tileArg;
                            }
                            String offArg = (String) call.argument("off");
                            final String off;
                            if (offArg == null) {
                                off = "";
                            } else {
                                off = offArg;
                            }
                            VlessVpnService.notificationTitle = title;
                            VlessVpnService.notificationText = line;
                            VlessVpnService.notificationDetail = tile;
                            final String priorPending = VlessVpnService.notificationPending;
                            // Only "overLimit" and "error" are kept; any other value clears it
                            VlessVpnService.notificationPending = !off.equals("overLimit") && !off.equals("error") ? "" : off;
                            // Posts only on a change into a non-empty value: prior "" to "error"
                            // posts, "error" to "error" does not, and "error" to "overLimit" posts
                            // again with the limit title.
                            if (VlessVpnService.notificationPending.length() > 0 && !VlessVpnService.notificationPending.equals(priorPending)) {
                                boolean byLimit = VlessVpnService.notificationPending.equals("overLimit");
                                try {
                                    final NotificationManager notifMgr = VpnUtil.getNotificationManager(uiCtx);
                                    // The channel is set up before each post, since from Android 8
                                    // a notification needs an existing channel to be shown.
                                    VpnUtil.createChannel(notifMgr, "sl2.vpn", "VPN", NotificationManager.IMPORTANCE_LOW);
                                    // FLAG_IMMUTABLE is required for PendingIntents on Android 12
                                    // and later targets, and FLAG_UPDATE_CURRENT refreshes an
                                    // existing intent with request code 13.
                                    PendingIntent open = PendingIntent.getActivity(uiCtx, 13, new Intent(uiCtx, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                    // VISIBILITY_SECRET hides the notice on a secure lock screen,
                                    // setAutoCancel removes it when tapped, and setOnlyAlertOnce
                                    // keeps updates with id 9033 silent.
                                    notifMgr.notify(9033, VpnUtil.createNotificationBuilder(uiCtx, "sl2.vpn", false).setContentTitle(byLimit ? "Лимит трафика исчерпан" : "Ошибка подключения").setContentText("VPN выключен. Откройте приложение.").setSmallIcon(2131165285).setContentIntent(open).setVisibility(Notification.VISIBILITY_SECRET).setShowWhen(false).setOnlyAlertOnce(true).setAutoCancel(true).build());
                                } catch (Throwable ignored) { }
                                // Reset only when a new notice was just posted, not on every
                                // uiState call.
                                VpnTileService.suppressUntil = 0L;
                            }
                            // The opposite transition, from a non-empty value to empty, removes
                            // notice 9033.
                            if (VlessVpnService.notificationPending.length() == 0 && priorPending.length() > 0) {
                                try { uiCtx.getSystemService(NotificationManager.class).cancel(9033); } catch (Throwable ignored) { }
                            }
                            VlessVpnService uiService = VlessVpnService.instance;
                            if (uiService != null) {
                                // Runs on every accepted uiState call while a service instance
                                // exists, regardless of whether the pending value changed.
                                uiService.armReviveGate();
                            }
                            // The tile refresh is requested on every accepted call, so the new
                            // title and line texts reach the tile too.
                            LastConnectionStore.requestTileRefresh(uiCtx);
                        }
                        // Success is sent even when the texts were ignored for lack of a screen or
                        // a claim.
                        result.success(null);
                        break;
                    case "problem": {
                        Activity problemAct = VpnState.activity;
                        Context problemCtx = problemAct != null ? problemAct.getApplicationContext() : null;
                        if (problemCtx != null) {
                            String problemTitle = (String) call.argument("title");
                            if (problemTitle == null) problemTitle = "";
                            // An empty title clears the problem notification
                            if (problemTitle.length() == 0) {
                                try { problemCtx.getSystemService(NotificationManager.class).cancel(9031); } catch (Throwable ignored) { }
                            } else {
                                String problemText = (String) call.argument("text");
                                // A missing text is shown as an empty line, while a non-empty
                                // title is required to post at all.
                                VpnUtil.showProblemNotification(problemCtx, problemTitle, problemText == null ? "" : problemText);
                            }
                        }
                        result.success(null);
                        break;
                    }
                    case "forgetLast":
                        Activity ctxForgetAct = VpnState.activity;
                        Context ctxForget = ctxForgetAct != null ? ctxForgetAct.getApplicationContext() : null;
                        if (ctxForget != null) {
                            // Clears the saved wish, the three saved files and both revive keys;
                            // without a screen nothing is removed but the call still succeeds.
                            LastConnectionStore.setWantsVpnOn(ctxForget, false);
                            LastConnectionStore.deleteFile(ctxForget, "sl2_last_config.bin");
                            LastConnectionStore.deleteFile(ctxForget, "sl2_last_vk.bin");
                            LastConnectionStore.deleteFile(ctxForget, "sl2_vk_pool.bin");
                            // commit makes the key removal synchronous, like the other preference
                            // writes in this class.
                            LastConnectionStore.prefs(ctxForget).edit().remove("sl2_revive_lane").remove("sl2_revive_attempts").commit();
                        }
                        result.success(null);
                        break;
                    case "forgetCaches":
                        Context cachesCtx = activity.getApplicationContext();
                        try {
                            // Deletes only the pool file from the no-backup directory; File.delete
                            // returns false for a missing file and that result is ignored.
                            new File(cachesCtx.getNoBackupFilesDir(), "sl2_vk_pool.bin").delete();
                        } catch (Throwable ignored) { }
                        result.success(null);
                        break;
                    case "devPlantOldSubscription":
                        Activity plantAct = VpnState.activity;
                        Context plantCtx = plantAct != null ? plantAct.getApplicationContext() : null;
                        String plantBody = (String) call.argument("body");
                        if (plantBody == null) plantBody = "";
                        String plantUrl = (String) call.argument("url");
                        if (plantUrl == null) plantUrl = "";
                        // plantCtx is passed as is and can be null when no screen is registered.
                        final RecordTask plantTask = new RecordTask(plantCtx, plantBody, plantUrl, result, 7);
                        VpnState.workerPool.execute(plantTask);
                        break;
                    case "ruHopForget":
                        final ProbeTask ruHopForgetTask = new ProbeTask(result, 4);
                        VpnState.workerPool.execute(ruHopForgetTask);
                        break;
                    case "vkSession":
                        Context vkSessionCtx = activity.getApplicationContext();
                        final StatusTask vkSessionTask = new StatusTask(vkSessionCtx, result, 1);
                        VpnState.workerPool.execute(vkSessionTask);
                        break;
                    case "vkForgetSaved":
                        Context vkForgetCtx = activity.getApplicationContext();
                        String vkForgetZone = (String)call.argument("zone");
                        if (vkForgetZone == null) {
                            vkForgetZone = "";
                        }
                        final CallbackTask vkForgetTask = new CallbackTask(vkForgetCtx, vkForgetZone, result, 6);
                        VpnState.workerPool.execute(vkForgetTask);
                        break;
                    case "geoDir":
                        Context geoDirCtx = activity.getApplicationContext();
                        final StatusTask geoDirTask = new StatusTask(geoDirCtx, result, 2);
                        VpnState.workerPool.execute(geoDirTask);
                        break;
                    case "blockReport":
                        String reportHost = (String) call.argument("host");
                        if (reportHost == null) reportHost = "";
                        String reportRoad = (String) call.argument("road");
                        if (reportRoad == null) reportRoad = "";
                        String reportKind = (String) call.argument("kind");
                        if (reportKind == null) reportKind = "";
                        // RecordTask is also used by devPlantOldSubscription with a context; this
                        // form takes three strings and number 6.
                        final RecordTask blockReportTask = new RecordTask(reportHost, reportRoad, reportKind, result, 6);
                        VpnState.workerPool.execute(blockReportTask);
                        break;
                    case "ruHopInstall":
                        String roster = (String) call.argument("roster");
                        if (roster == null) roster = "";
                        final SlcoreTask ruHopInstallTask = new SlcoreTask(roster, result, 5);
                        VpnState.workerPool.execute(ruHopInstallTask);
                        break;
                    case "ruHopStatus":
                        final ProbeTask ruHopStatusTask = new ProbeTask(result, 3);
                        VpnState.workerPool.execute(ruHopStatusTask);
                        break;
                    case "adopt":
                        // The screen adopts the running service under its own episode.
                        final VlessVpnService tunnel = VlessVpnService.instance;
                        if (tunnel != null) {
                            Number adoptEp = (Number) call.argument("episode");
                            long adoptEpisode = adoptEp != null ? adoptEp.longValue() : 0L;
                            // connectEpoch -1, as set by userStop and disconnect, still passes
                            // this test; only values below -1 or a stopped engine leave the
                            // service untouched.
                            if (tunnel.engineRunning && tunnel.connectEpoch >= -1L) {
                                // The flag is set before the epoch, and a missing episode argument
                                // adopts under episode 0.
                                VlessVpnService.connectSuppressed = true;
                                tunnel.connectEpoch = adoptEpisode;
                                tunnel.startMonitor(adoptEpisode);
                            }
                        }
                        result.success(null);
                        break;
                    case "claim": {
                        Context claimCtx = activity.getApplicationContext();
                        // The flag is set on this thread before the task is queued, so uiState
                        // calls that arrive before VpnStateTask runs are already applied.
                        VlessVpnService.connectSuppressed = true;
                        long claimEpoch = VpnState.supersedeCount.get();
                        VpnState.workerPool.execute(new VpnStateTask(claimCtx, claimEpoch, result));
                        break;
                    }
                    case "blockSnapshot":
                        // Boolean.TRUE.equals treats a missing or non-Boolean reset argument as
                        // false.
                        final boolean resetStats = Boolean.TRUE.equals(call.argument("reset"));
                        final BackgroundTask blockSnap = new BackgroundTask(resetStats, result, 1);
                        VpnState.workerPool.execute(blockSnap);
                        break;
                    case "speedTest":
                        String speedTestLink = (String) call.argument("link");
                        if (speedTestLink == null) speedTestLink = "";
                        String speedTestRunId = (String) call.argument("runId");
                        if (speedTestRunId == null) speedTestRunId = "";
                        final NativeCallTask speedTestTask = new NativeCallTask(speedTestLink, speedTestRunId, result, 1);
                        VpnState.workerPool.execute(speedTestTask);
                        break;
                    case "warmup": {
                        String warmupLink = (String) call.argument("link");
                        if (warmupLink == null) warmupLink = "";
                        String warmupRunId = (String) call.argument("runId");
                        if (warmupRunId == null) warmupRunId = "";
                        VpnState.workerPool.execute(new NativeCallTask(warmupLink, warmupRunId, result, 2));
                        break;
                    }
                    case "ruHopRepoint":
                        final ProbeTask ruHopRepointTask = new ProbeTask(result, 2);
                        VpnState.workerPool.execute(ruHopRepointTask);
                        break;

                    case "siteCheckFetch": {
                        // A request over the non-VPN network; a body makes it a POST.
                        String fetchUrl = (String) call.argument("url");
                        if (fetchUrl == null) fetchUrl = "";
                        String fetchAuth = (String) call.argument("auth");
                        if (fetchAuth == null) fetchAuth = "";
                        Map fetchHeaders = (Map) call.argument("headers");
                        if (fetchHeaders == null) fetchHeaders = MapsKt.emptyMap();
                        String fetchBody = (String) call.argument("body");
                        // Any non-null body, even an empty string, turns the request into a POST,
                        // and missing headers become an empty map.
                        VpnState.workerPool.execute(new LookupTask(activity.getApplicationContext(), fetchUrl, fetchAuth, fetchHeaders, fetchBody != null, fetchBody, result));
                        break;
                    }
                    case "vkCoreEvents": {
                        // A negative "since" returns no events, only the current seq
                        Number sinceArg = (Number) call.argument("since");
                        // A missing since becomes -1, so the reply then carries only the current
                        // seq and an empty events array.
                        if (sinceArg == null) sinceArg = -1;
                        final long sinceEvt = sinceArg.longValue();
                        String out;
                        // The list and eventSeq are read under the lock on
                        // FailureTracker.INSTANCE, so they match for any writer holding the same
                        // lock.
                        synchronized (FailureTracker.INSTANCE) {
                            Iterable eventTexts;
                            if (sinceEvt < 0L) {
                                eventTexts = CollectionsKt.emptyList();
                            } else {
                                ArrayList newer = new ArrayList<>();
                                for (Object event : FailureTracker.recentEvents) {
                                    // Events are pairs of sequence number and text, kept only when
                                    // strictly newer: with events 3, 4, 5 and since 4, only event
                                    // 5 is returned.
                                    if (((Number) ((Pair) event).getFirst()).longValue() > sinceEvt) {
                                        newer.add(event);
                                    }
                                }
                                // collectionSizeOrDefault presizes the list to the filtered count.
                                ArrayList<String> lines = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(newer, 10));
                                for (Object event : newer) {
                                    lines.add((String) ((Pair) event).getSecond());
                                }
                                eventTexts = lines;
                            }
                            // Each event string goes into the array as an escaped JSON string.
                            out = "{\"seq\":" + FailureTracker.eventSeq + ",\"events\":[" + CollectionsKt.joinToString(eventTexts, ",", "", "", -1, "...", new CallbackDispatcher(6)) + "]}";
                        }
                        result.success(out);
                        break;
                    }
                    case "setWanted":
                        // The toggle writes the saved wish, not process state.
                        Context ctxWants = activity.getApplicationContext();
                        // Anything but a Boolean true, including a missing argument, stores false;
                        // no service is started or stopped here.
                        boolean onWanted = Boolean.TRUE.equals(call.argument("on"));
                        ctxWants.getSharedPreferences("sl2_vpn", Context.MODE_PRIVATE).edit().putBoolean("sl2_wants_vpn_on", onWanted).commit();
                        Log.i("Sl2Last", "wanted → " + onWanted);
                        result.success(null);
                        break;
                    case "consentState":
                        // Reports the VPN consent without showing the dialog; requestConsent shows it.
                        final String consent;
                        {
                            Activity consentAct = VpnState.activity;
                            // With no screen the answer is "granted" without asking the system.
                            if (consentAct == null) {
                                consent = "granted";
                            } else {
                                boolean consentGranted;
                                try {
                                    // VpnService.prepare returns null when VPN consent is already
                                    // held, and a throwing prepare is also taken as granted.
                                    consentGranted = VpnService.prepare(consentAct) == null;
                                } catch (Throwable t2) {
                                    consentGranted = true;
                                }
                                if (consentGranted) {
                                    // Side effect: once consent is granted the notification
                                    // permission request is triggered on each consentState call.
                                    VpnState.requestNotificationPermission();
                                }
                                consent = consentGranted ? "granted" : "needed";
                            }
                        }
                        result.success(consent);
                        break;
                    case "oldSubscription":
                        Activity oldSubAct = VpnState.activity;
                        Context oldSubCtx = oldSubAct != null ? oldSubAct.getApplicationContext() : null;
                        // oldSubCtx may be null and goes to StatusTask unchecked; vkSession and
                        // geoDir use the handler's own activity with numbers 1 and 2.
                        final StatusTask oldSubscriptionTask = new StatusTask(oldSubCtx, result, 0);
                        VpnState.workerPool.execute(oldSubscriptionTask);
                        break;
                    case "blockSetSites":
                        String sites = (String) call.argument("sites");
                        if (sites == null) sites = "";
                        final SlcoreTask blockSiteSlcoreTask = new SlcoreTask(sites, result, 4);
                        VpnState.workerPool.execute(blockSiteSlcoreTask);
                        break;
                    case "setRoutingConfig":
                        String routingArg = (String) call.argument("routing");
                        if (routingArg == null) routingArg = "";
                        final SlcoreTask routingSlcoreTask = new SlcoreTask(routingArg, result, 6);
                        VpnState.workerPool.execute(routingSlcoreTask);
                        break;
                    case "parseProfiles": {
                        List profileLinks = (List) call.argument("links");
                        if (profileLinks == null) profileLinks = CollectionsKt.emptyList();
                        // Missing links become an empty list before TaskRunnable with number 6
                        // receives them.
                        VpnState.workerPool.execute(new TaskRunnable(6, profileLinks, result));
                        break;
                    }
                    case "race":
                        List<String> links = (List)call.argument("links");
                        if (links == null) {
                            links = CollectionsKt.emptyList();
                        }
                        Number timeoutArg = (Number)call.argument("timeoutMs");
                        // A missing timeout defaults to 2500 ms, while skipNames is passed through
                        // and may be null.
                        long timeoutMs = timeoutArg != null ? timeoutArg.longValue() : 2500L;
                        final List<String> skipNames = (List)call.argument("skipNames");
                        final RaceTask raceTask = new RaceTask(activity, links, timeoutMs, skipNames, result);
                        VpnState.workerPool.execute(raceTask);
                        break;
                    case "raceAwg":
                        List<String> awgLinks = (List) call.argument("links");
                        if (awgLinks == null) awgLinks = CollectionsKt.emptyList();
                        Number awgTimeoutArg = (Number) call.argument("timeoutMs");
                        long awgTimeoutMs = awgTimeoutArg != null ? awgTimeoutArg.longValue() : 2500L;
                        // raceAwg uses the same 2500 ms default, but VpnTask gets the handler's
                        // activity rather than an application context.
                        final VpnTask raceAwgTask = new VpnTask(activity, awgLinks, awgTimeoutMs, result);
                        VpnState.workerPool.execute(raceAwgTask);
                        break;
                    case "serverCheckStop":
                        String checkStopRunId = (String) call.argument("runId");
                        if (checkStopRunId == null) checkStopRunId = "";
                        try {
                            // Like the other stop calls, this runs synchronously, swallows errors
                            // and always answers success(null).
                            Slcore.serverCheckStop(checkStopRunId);
                        } catch (Throwable ignored) { }
                        result.success(null);
                        break;
                    case "speedTestStop":
                        String speedStopRunId = (String) call.argument("runId");
                        if (speedStopRunId == null) speedStopRunId = "";
                        try {
                            Slcore.speedTestStop(speedStopRunId);
                        } catch (Throwable ignored) { }
                        result.success(null);
                        break;
                    case "authTunnelStart":
                        Activity authAct = VpnState.activity;
                        Context authCtx = authAct != null ? authAct.getApplicationContext() : null;
                        if (authCtx == null) {
                            Pair[] authPairs = new Pair[2];
                            Boolean okFalse3 = Boolean.FALSE;
                            authPairs[0] = new Pair("ok", okFalse3);
                            authPairs[1] = new Pair("detail", "нет экрана приложения");
                            result.success(MapsKt.toMap(authPairs));
                            break;
                        }
                        final StringLookup authTunnelStartParams = new StringLookup(call, 0);
                        // Each start advances authTunnelEpoch and uses the new value as its
                        // episode: counter 4 gives episode 5, and a later authTunnelStop moves it
                        // to 6.
                        long authEpisode = VpnState.authTunnelEpoch.incrementAndGet();
                        VpnState.workerPool.execute(new VpnTask(authCtx, authEpisode, authTunnelStartParams, result, 1));
                        break;
                    case "authTunnelStop":
                        VpnState.authTunnelEpoch.incrementAndGet();
                        // The proxy flag and main-thread reset happen only when WebView supports
                        // PROXY_OVERRIDE; the epoch bump above happens either way.
                        if (WebViewFeature.isFeatureSupported("PROXY_OVERRIDE")) {
                            VpnState.authProxyActive = false;
                            VpnState.mainHandler.post(new MainThreadAction(5));
                        }
                        VlessVpnService authStopService = VlessVpnService.instance;
                        if (authStopService != null) {
                            // Watchdog mode 0 runs without touching the service's connectEpoch or
                            // authEpoch, unlike userStop and disconnect.
                            VpnState.workerPool.execute(new VpnWatchdog(authStopService, 0));
                        }
                        result.success(null);
                        break;
                    case "serverCheck": {
                        List checkLinks = (List) call.argument("links");
                        if (checkLinks == null) checkLinks = CollectionsKt.emptyList();
                        String checkRunId = (String) call.argument("runId");
                        if (checkRunId == null) checkRunId = "";
                        // serverCheck and serverCheckAvailability share ServerCheckTask and differ
                        // by the final number, 0 or 1.
                        VpnState.workerPool.execute(new ServerCheckTask(checkLinks, checkRunId, result, 0));
                        break;
                    }
                    case "serverCheckAvailability":
                        List<String> availabilityLinks = (List) call.argument("links");
                        if (availabilityLinks == null) availabilityLinks = CollectionsKt.emptyList();

                        String availabilityRunId = (String) call.argument("runId");
                        if (availabilityRunId == null) availabilityRunId = "";
                        final ServerCheckTask availabilityTask = new ServerCheckTask(availabilityLinks, availabilityRunId, result, 1);
                        VpnState.workerPool.execute(availabilityTask);
                        break;
                    case "devRouteLog":
                        // Only a Boolean true turns the route log on; a missing value means off.
                        boolean routeLogOn = Boolean.TRUE.equals(call.argument("on"));
                        final BackgroundTask routeLogTask = new BackgroundTask(routeLogOn, result, 0);
                        VpnState.workerPool.execute(routeLogTask);
                        break;
                    default:
                        // Names not handled above, including those that pass the driver gate, get
                        // notImplemented.
                        result.notImplemented();
                        break;
                }
            } else {
                result.notImplemented();
            }
    }
}
