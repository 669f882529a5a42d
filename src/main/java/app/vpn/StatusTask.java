/*
 * Answers status queries from Flutter without letting an error escape: each branch catches every
 * throwable and still posts a reply, falling back to null, an empty map or an empty string.
 */
package app.vpn;

import android.content.Context;

import java.util.Map;

import xyz.telvotra.app.vless.VlessVpnService;

import app.exit.SlcoreTask;
import app.webview.CallbackTask;
import app.webview.TaskRunnable;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

/**
 * Mode 0 returns subscription params, mode 1 returns a zone/egress snapshot plus saved VK
 * zone, and any other mode returns the geo data directory. Every reply is posted on the main
 * handler.
 */
public final class StatusTask implements Runnable {
  public final int mode;
  public final Context context;
  public final MethodChannel.Result callback;

  public StatusTask(Context context, MethodChannel.Result callback, int mode) {
    this.mode = mode;
    this.context = context;
    this.callback = callback;
  }

  @Override public void run() {
    switch (mode) {
      case 0: {
        Object subParams = null;
        // A null context skips the lookup, so the reply carries null.
        if (context != null) {
          try {
            subParams = LastConnectionStore.buildSubscriptionParams(context);
          } catch (Throwable ignored) {
          }
        }
        VpnState.mainHandler.post(new TaskRunnable(8, callback, subParams));
        break;
      }
      case 1: {
        Map<String, String> snap;
        try {
          VlessVpnService live = VlessVpnService.instance;
          if (live != null) {
            // Зона и выход отдаются только при поднятом VK-лейне.
            boolean linked =
                live.engineRunning && live.usingVkLane && live.connectEpoch >= -1L;
            // For example, with the engine running but the plain lane in use, both zone and egress
            // are empty strings.
            snap = MapsKt.mapOf(
                new Pair<>("zone", linked ? live.zoneName : ""),
                new Pair<>("egress", linked ? live.egressName : ""));
          } else {
            snap = null;
          }
        } catch (Throwable ignored) {
          snap = null;
        }
        // No live service and a failed read both give an empty map, so the reply always carries a
        // map.
        if (snap == null) snap = MapsKt.emptyMap();
        Object savedZone = null;
        try {
          LastConnectionStore store = LastConnectionStore.INSTANCE;
          // A null context throws here and is caught, so the saved zone falls back to an empty
          // string, just as it does for a missing backup.
          Intrinsics.checkNotNull(context);
          VkSavedProfile vp = store.loadVkBackup(context);
          if (vp != null) savedZone = vp.zone;
        } catch (Throwable ignored) {
        }
        Object result = savedZone != null ? savedZone : "";
        VpnState.mainHandler.post(new CallbackTask(callback, snap, result, 8));
        break;
      }
      default: {
        String geoPath = null;
        try {
          Intrinsics.checkNotNull(context);
          // Stays null when the context is missing or the directory lookup throws; the reply is
          // posted either way.
          geoPath = GeoDataInstaller.geoDataDir(context).getAbsolutePath();
        } catch (Throwable ignored) {
        }
        VpnState.mainHandler.post(new SlcoreTask(callback, geoPath, 11));
        break;
      }
    }
  }
}
