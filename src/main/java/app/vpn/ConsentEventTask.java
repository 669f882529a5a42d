/*
 * Sends a consent event to the Flutter side when a sink is registered, with detail "shown" for
 * true and "answered" for false.
 */
package app.vpn;

import io.flutter.plugin.common.MethodChannel;
import kotlin.Pair;
import kotlin.collections.MapsKt;

public final class ConsentEventTask implements Runnable {
  public final boolean enabled;

  public ConsentEventTask(boolean enabled) {
    this.enabled = enabled;
  }

  @Override public void run() {
    // Событие согласия на VPN: показан запрос или получен ответ.
    MethodChannel sink = VpnState.eventSink;
    if (sink != null) {
      // The episode is always 0 and no reply callback is passed, so nothing comes back.
      sink.invokeMethod(
          "event",
          MapsKt.mapOf(
              new Pair<String, Object>("kind", "consent"),
              new Pair<String, Object>("episode", Long.valueOf(0L)),
              new Pair<String, Object>("detail", enabled ? "shown" : "answered")),
          null);
    }
  }
}
