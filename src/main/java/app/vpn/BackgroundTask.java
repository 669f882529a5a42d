/*
 * Runs one of several jobs chosen by mode, on whichever thread executes it. Modes 0 and 1
 * initialise the native bridge, then switch the route log or fetch a block-statistics snapshot,
 * and post a reply task to the main handler. Modes 2 to 8 only complete a method-channel result
 * with the stored flag, which is how mode 0 returns its outcome. Any other mode makes one revive
 * attempt for the VPN service under a timed wakelock, clears the service's connecting flag and
 * hands the outcome to a ReviveTask on the worker handler.
 */
package app.vpn;

import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import slcore.Slcore;

import app.exit.ReviveTask;
import app.exit.SlcoreTask;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import xyz.telvotra.app.vless.VlessVpnService;

public final class BackgroundTask implements Runnable {
  public final int mode;
  /**
   * Holds a method-channel result for modes 0 to 8 and the VPN service for any other mode; the
   * cast in run() relies on the mode matching what was stored.
   */
  public final Object payload;
  public final boolean enabled;

  public BackgroundTask(Object payload, boolean enabled, int mode) {
    this.mode = mode;
    this.payload = payload;
    this.enabled = enabled;
  }

  public BackgroundTask(boolean enabled, MethodChannel.Result reply, int mode) {
    this.mode = mode;
    this.enabled = enabled;
    this.payload = reply;
  }

  @Override public void run() {
    switch (mode) {
      case 0: {
        // ok stays false if the bridge init or the native call throws, so the caller gets false
        // instead of an error.
        boolean ok = false;
        boolean on = enabled;
        MethodChannel.Result result = (MethodChannel.Result) payload;
        try {
          SlcoreBridge.init();
          Slcore.setDevRouteLog(on);
          ok = true;
        } catch (Throwable ignored) {
        }
        // The mode-8 task calls result.success(ok) on the main thread.
        VpnState.mainHandler.post(new BackgroundTask(result, ok, 8));
        break;
      }
      case 1: {
        boolean reset = enabled;
        MethodChannel.Result callback = (MethodChannel.Result) payload;
        // Starts empty so a failed snapshot still produces a reply, with an empty body.
        String body = "";
        try {
          SlcoreBridge.init();
          body = Slcore.blockStatsSnapshot(reset);
        } catch (Throwable ignored) {
        }
        VpnState.mainHandler.post(new SlcoreTask(callback, body, 8));
        break;
      }
      case 2:
        ((MethodChannel.Result) payload).success(enabled);
        break;
      case 3:
        ((MethodChannel.Result) payload).success(enabled);
        break;
      case 4:
        ((MethodChannel.Result) payload).success(enabled);
        break;
      case 5:
        ((MethodChannel.Result) payload).success(enabled);
        break;
      case 6:
        ((MethodChannel.Result) payload).success(enabled);
        break;
      case 7:
        ((MethodChannel.Result) payload).success(enabled);
        break;
      case 8:
        ((MethodChannel.Result) payload).success(enabled);
        break;
      default: {
        VlessVpnService svc = (VlessVpnService) payload;
        boolean keepAppLane = enabled;
        LastConnectionStore store = LastConnectionStore.INSTANCE;
        // Потолок удержания wakelock на одну попытку восстановления.
        long wakeMs = keepAppLane ? 180000L : 90000L;
        PowerManager.WakeLock retryWake = null;
        try {
          PowerManager powerManager = svc.getSystemService(PowerManager.class);
          if (powerManager != null) {
            retryWake = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "telvotra:revive");
            // The timed acquire lets the lock expire by itself if the attempt hangs past the
            // ceiling.
            if (retryWake != null) retryWake.acquire(wakeMs);
          }
        } catch (Throwable ignored) {
          // Failing to get the wakelock does not stop the attempt; it runs without one and skips
          // the release and the log line.
          retryWake = null;
        }
        long wakeStartedAt = SystemClock.elapsedRealtime();
        Pair<Boolean, String> outcome;
        try {
          // Either lane fails with the same fixed reason when nothing is saved, without trying to
          // connect.
          if (keepAppLane) {
            VkSavedProfile vp = store.loadVkBackup(svc);
            if (vp == null) {
              outcome = new Pair<>(Boolean.FALSE, "нет сохранённого подключения");
            } else {
              // The address map gets an entry only when both zone and dataEndpoint are non-empty;
              // otherwise an empty map is passed.
              outcome = svc.connectLink(
                  vp.link,
                  vp.dataEndpoint,
                  vp.psk,
                  vp.keyId,
                  vp.name,
                  vp.routing,
                  vp.apps,
                  vp.serverId,
                  vp.writtenAt,
                  vp.zone.length() == 0 || vp.dataEndpoint.length() == 0
                      ? MapsKt.<String, String>emptyMap()
                      : MapsKt.mapOf(new Pair<>(vp.dataEndpoint, vp.zone)));
            }
          } else {
            SavedProfile saved = store.loadConfig(svc);
            if (saved == null) {
              outcome = new Pair<>(Boolean.FALSE, "нет сохранённого подключения");
            } else {
              outcome =
                  VlessVpnService.connectGuarded(
                      svc,
                      saved.link,
                      saved.routing,
                      saved.apps,
                      0L,
                      saved.serverId,
                      saved.preferName,
                      false,
                      null,
                      192);
            }
          }
        } catch (Throwable t) {
          // Any exception becomes a failure whose reason names its class; for example, an
          // IllegalStateException gives "ошибка: IllegalStateException".
          outcome = new Pair<>(Boolean.FALSE, "ошибка: ".concat(t.getClass().getSimpleName()));
        } finally {
          try {
            // isHeld guards against a lock that the timeout has already released.
            if (retryWake != null && retryWake.isHeld()) retryWake.release();
          } catch (Throwable ignored) {
          }
          if (retryWake != null) {
            Log.i("Sl2Vless", "восстановление: не спать, держали "
                + (SystemClock.elapsedRealtime() - wakeStartedAt)
                + " мс (wakelock telvotra:revive)");
          }
        }
        boolean ok = outcome.getFirst();
        String reason = outcome.getSecond();
        // Pairs with VpnWatchdog setting connecting before it starts this thread, so a later
        // revive pass can try again.
        svc.connecting = false;
        svc.workerHandler.post(new ReviveTask(svc, ok, reason, 1));
        break;
      }
    }
  }
}
