/*
 * Handles three VPN-state jobs, chosen by constructor. Mode 0 answers a status query, mode 1 sends
 * a "stopped" event to the Flutter sink, and mode 2 stops the service for the user and then
 * schedules that event on the main handler. The status query prefers a live snapshot from the
 * running service, otherwise builds one from saved preferences, and posts its reply to the main
 * handler.
 */
package app.vpn;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import xyz.telvotra.app.vless.VlessVpnService;

import app.exit.ResultPoster;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class VpnStateTask implements Runnable {
  public final int mode;
  public final Object payload;
  public final long episode;
  public final Object detail;

  public VpnStateTask(Context context, long episode, MethodChannel.Result callback) {
    this.mode = 0;
    this.payload = context;
    this.episode = episode;
    this.detail = callback;
  }

  public VpnStateTask(String payload, long episode, String detail) {
    this.mode = 1;
    this.episode = episode;
    this.payload = payload;
    this.detail = detail;
  }

  public VpnStateTask(VlessVpnService payload, String detail, long episode) {
    this.mode = 2;
    this.payload = payload;
    this.detail = detail;
    this.episode = episode;
  }

  @Override public void run() {
    switch (mode) {
      case 0: {
        Context ctx = (Context) payload;
        long epoch = episode;
        MethodChannel.Result result = (MethodChannel.Result) detail;
        LastConnectionStore prefs = LastConnectionStore.INSTANCE;
        Map<String, Object> status;
        try {
          VlessVpnService service = VlessVpnService.instance;
          if (service != null) {
            if (VpnState.supersedeCount.get() == epoch) {
              // Текущий эпизод: прерываем подключение и ждём до 10 с освобождения stateLock.
              service.abortConnect();
              ReentrantLock lock = service.stateLock;
              // Acquiring and at once releasing the lock waits for the aborted attempt to let go
              // of it; on a timeout the snapshot is taken anyway.
              if (lock.tryLock(10L, TimeUnit.SECONDS)) {
                lock.unlock();
              }
              status = service.statusSnapshot();
            } else {
              status = service.statusSnapshot();
            }
          } else {
            status = null;
          }
        } catch (Throwable ignored) {
          status = null;
        }
        // With no service, or after any failure, the reply reports the tunnel as down and takes
        // wanted and lane from the sl2_vpn preferences, using empty strings for a missing lane and
        // for serverId.
        if (status == null) {
          Intrinsics.checkNotNull(ctx);
          // migrateOnce runs before each preference read, as it does wherever these keys are read
          // in this code.
          prefs.migrateOnce(ctx);
          Boolean wants = ctx.getSharedPreferences("sl2_vpn", Context.MODE_PRIVATE).getBoolean("sl2_wants_vpn_on", false);
          prefs.migrateOnce(ctx);
          String lane =
              ctx.getSharedPreferences("sl2_vpn", Context.MODE_PRIVATE)
                  .getString("sl2_revive_lane", null);
          status = MapsKt.mapOf(
              new Pair<String, Object>("up", Boolean.FALSE),
              new Pair<String, Object>("wanted", wants),
              new Pair<String, Object>("lane", lane != null ? lane : ""),
              new Pair<String, Object>("serverId", ""));
        }
        VpnState.mainHandler.post(new ResultPoster(result, status, 3));
        break;
      }
      case 1: {
        long epoch = episode;
        String hook = (String) payload;
        String where = (String) detail;
        MethodChannel sink = VpnState.eventSink;
        if (sink != null) {
          sink.invokeMethod(
              "event",
              MapsKt.mapOf(
                  new Pair<String, Object>("kind", "stopped"),
                  new Pair<String, Object>("episode", Long.valueOf(epoch)),
                  new Pair<String, Object>("detail", hook),
                  new Pair<String, Object>("from", where)),
              null);
        }
        break;
      }
      default: {
        VlessVpnService service = (VlessVpnService) payload;
        String reason = (String) detail;
        long epoch = episode;
        // An empty reason gives "stop"; a reason of "idle" gives "stop: idle". The follow-up event
        // then carries detail "" and from "idle", because the mode-1 constructor takes the hook
        // first.
        service.stopForUser(reason.length() == 0 ? "stop" : "stop: ".concat(reason));
        VpnState.mainHandler.post(new VpnStateTask("", epoch, reason));
        break;
      }
    }
  }
}
