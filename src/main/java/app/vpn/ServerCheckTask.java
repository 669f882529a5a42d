/*
 * Runs a server check in the native core over the parsed links, joined with newlines and tagged
 * with the run id, and posts the JSON text to the main handler. Mode 0 runs a full check and any
 * other mode runs an availability check; each posts with its own reply mode.
 */
package app.vpn;

import java.util.List;

import slcore.Slcore;

import app.exit.SlcoreTask;
import io.flutter.plugin.common.MethodChannel;
import kotlin.collections.CollectionsKt;

public final class ServerCheckTask implements Runnable {
  public final int mode;
  public final List links;
  public final String runId;
  public final MethodChannel.Result callback;

  public ServerCheckTask(List links, String runId, MethodChannel.Result callback, int mode) {
    this.mode = mode;
    this.links = links;
    this.runId = runId;
    this.callback = callback;
  }

  @Override public void run() {
    switch (mode) {
      case 0: {
        // Stays empty unless the native call succeeds, so a thrown error still produces a reply.
        String result = "";
        try {
          SlcoreBridge.init();
          result = Slcore.serverCheckJSON(
              CollectionsKt.joinToString(VpnUtil.parseLinks(links), "\n", "", "", -1, "...", null), runId);
        } catch (Throwable ignored) {
        }
        VpnState.mainHandler.post(new SlcoreTask(callback, result, 14));
        break;
      }
      default: {
        String result = "";
        try {
          SlcoreBridge.init();
          result = Slcore.serverCheckAvailabilityJSON(
              CollectionsKt.joinToString(VpnUtil.parseLinks(links), "\n", "", "", -1, "...", null), runId);
        } catch (Throwable ignored) {
        }
        VpnState.mainHandler.post(new SlcoreTask(callback, result, 10));
        break;
      }
    }
  }
}
