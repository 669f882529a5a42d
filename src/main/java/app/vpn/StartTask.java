/*
 * Performs a VPN connect for a Flutter call on a background thread and reports the outcome on the
 * main handler. String arguments come through a lookup over the call, while list and map arguments
 * are read straight from the call and default to empty, so the connect never sees null
 * collections. Every path, including a service that never started and any thrown error, ends in a
 * single post to the main handler.
 */
package app.vpn;

import android.content.Context;
import android.net.VpnService;

import java.util.List;
import java.util.Map;

import xyz.telvotra.app.vless.VlessVpnService;

import app.webview.CallbackTask;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

/**
 * Starts the VPN service, waits for it, connects with arguments read from CallArgs, then posts the
 * VkReply and an error code to the callback via mode 7.
 */
public final class StartTask implements Runnable {
  public final Context context;
  public final StringLookup lookup;
  public final AppSplit config;
  public final long uiEpisode;
  public final MethodCall store;
  public final long authEpoch;
  public final MethodChannel.Result callback;

  public StartTask(
      Context context,
      StringLookup lookup,
      AppSplit config,
      long uiEpisode,
      MethodCall store,
      long authEpoch,
      MethodChannel.Result callback) {
    this.context = context;
    this.lookup = lookup;
    this.config = config;
    this.uiEpisode = uiEpisode;
    this.store = store;
    this.authEpoch = authEpoch;
    this.callback = callback;
  }

  @Override public void run() {
    VkReply result;
    try {
      VlessVpnService svc = VpnState.startVpnServiceAndWait(context);
      if (svc != null) {
        // StringLookup returns "" for a missing argument, so none of these strings is null; a
        // non-string argument throws and ends in the failure reply below.
        String link = (String) lookup.invoke("link");
        String dataEndpoint = (String) lookup.invoke("dataEndpoint");
        String psk = (String) lookup.invoke("psk");
        String keyId = (String) lookup.invoke("keyId");
        String name = (String) lookup.invoke("name");
        String routing = (String) lookup.invoke("routing");
        String serverId = (String) lookup.invoke("serverId");
        @SuppressWarnings("unchecked")
        List<String> vkCandidates = (List<String>) store.argument("candidates");
        if (vkCandidates == null) {
          vkCandidates = CollectionsKt.emptyList();
        }
        @SuppressWarnings("unchecked")
        Map<String, String> vkZones = (Map<String, String>) store.argument("zones");
        if (vkZones == null) {
          vkZones = MapsKt.emptyMap();
        }
        result =
            VlessVpnService.connectWithWakeLock(
                svc,
                link,
                dataEndpoint,
                psk,
                keyId,
                name,
                routing,
                config,
                uiEpisode,
                serverId,
                0L,
                vkCandidates,
                authEpoch,
                vkZones,
                512);
      } else {
        // A service that did not come up yields a failed reply with its own reason, distinct from
        // the one for a thrown error.
        result = new VkReply(false, "VPN-сервис не запустился", null, null, false, null, 60);
      }
    } catch (Throwable t) {
      result = new VkReply(false, "ошибка резервного канала", null, null, false, null, 60);
    }
    String errorCode = "";
    // Consent is checked only after a failure. VpnService.prepare returns an intent while the user
    // has not yet approved this app as a VPN, which marks the error as missing consent; an error
    // from the check leaves the code empty.
    if (!result.ok) {
      try {
        if (VpnService.prepare(context) != null) errorCode = "E_VPN_CONSENT_MISSING";
      } catch (Throwable ignored) {
      }
    }
    VpnState.mainHandler.post(new CallbackTask(callback, result, errorCode, 7));
  }
}
