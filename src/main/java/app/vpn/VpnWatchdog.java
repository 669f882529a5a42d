/*
 * Runs one check or action on the VPN service, chosen by mode. Modes 0 to 3 delegate straight to
 * the service. Mode 4 refreshes the notification or queues a revive watch, mode 5 performs one
 * revive step, and mode 6 warns when no tunnel is up. The default mode resumes a revive that was
 * paused for lack of a network. The revive path shares the reviving, connecting and reviveDelay
 * fields with BackgroundTask, which clears connecting when its attempt ends.
 */
package app.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.VpnService;
import android.os.SystemClock;
import android.util.Log;

import xyz.telvotra.app.vless.VlessVpnService;

public final class VpnWatchdog implements Runnable {
  public final int mode;
  public final VlessVpnService service;

  public VpnWatchdog(VlessVpnService service, int mode) {
    this.mode = mode;
    this.service = service;
  }

  @Override public void run() {
    switch (mode) {
      case 0:
        service.finishAuth();
        break;
      case 1:
        service.disconnect();
        break;
      case 2:
        service.stopForUser("app");
        break;
      case 3:
        service.disconnect();
        break;
      case 4:
        if (service.engineRunning) {
          service.setNotificationText("VPN включён", "Подключено");
        } else if (!service.stateLock.isLocked() && service.serviceActive) {
          LastConnectionStore.INSTANCE.migrateOnce(service);
          boolean wants =
              service
                  .getSharedPreferences("sl2_vpn", Context.MODE_PRIVATE)
                  .getBoolean("sl2_wants_vpn_on", false);
          if (wants) {
            service.workerHandler.post(new ReviveWatchTask(service, false, true, "app closed"));
          }
        }
        break;
      case 5:
        if (service.reviving) {
          LastConnectionStore.INSTANCE.migrateOnce(service);
          boolean wants =
              service
                  .getSharedPreferences("sl2_vpn", Context.MODE_PRIVATE)
                  .getBoolean("sl2_wants_vpn_on", false);
          if (wants
              && !VlessVpnService.connectSuppressed
              && !service.engineRunning
              && !service.connecting) {
            // Без сети не пробуем: запоминаем момент и ждём её появления.
            ConnectivityManager cm = service.getSystemService(ConnectivityManager.class);
            // A missing ConnectivityManager counts as having a network; only a manager that finds
            // no uplink pauses the revive.
            if (cm != null && VpnHelper.pickUplinkNetwork(cm) == null) {
              // The stored time marks the pause; reviving stays true so that the default mode can
              // resume it.
              service.reviveDelay = SystemClock.elapsedRealtime();
              Log.i("Sl2Vless", "revive: waiting for a network");
            } else {
              boolean consentReady;
              try {
                consentReady = VpnService.prepare(service) == null;
              } catch (Throwable t) {
                // If the consent check throws, consent is assumed, so the plan is not blocked on
                // it.
                consentReady = true;
              }
              VpnUtil plan =
                  LastConnectionStore.INSTANCE.computeRevivePlan(service, consentReady);
              if (plan.equals(ReviveStep.NOT_WANTED)) {
                service.teardown("revive: VPN not wanted");
              } else if (plan instanceof Escalate) {
                Escalate escalation = (Escalate) plan;
                Log.i("Sl2Vless", "revive: cannot come back on its own (" + escalation.reason + ")");
                service.teardown("revive: ".concat(escalation.reason));
                VpnUtil.showBootNotification(service);
              } else {
                // Clearing reviving and setting connecting before the thread starts stops a
                // repeated pass from launching a second attempt.
                service.reviving = false;
                service.connecting = true;
                boolean useVkLane = plan.equals(ReviveStep.VK_BACKUP);
                // Mode 9 reaches the revive branch of BackgroundTask, and a VK_BACKUP plan selects the
                // VK lane.
                new Thread(new BackgroundTask(service, useVkLane, 9), "sl2-revive-try").start();
              }
            }
          } else {
            // If the VPN is not wanted, is suppressed, is already up or is already connecting, the
            // pending revive is dropped.
            service.reviving = false;
          }
        }
        break;
      case 6:
        if (!service.engineRunning
            && !VlessVpnService.connectSuppressed
            && !service.pendingRetry) {
          LastConnectionStore.INSTANCE.migrateOnce(service);
          boolean wants =
              service
                  .getSharedPreferences("sl2_vpn", Context.MODE_PRIVATE)
                  .getBoolean("sl2_wants_vpn_on", false);
          if (wants) {
            // Set before notifying, so later passes skip the warning while it stays set.
            service.pendingRetry = true;
            Log.i(
                "Sl2Vless",
                "revive: no tunnel for 2 min — «VPN не подключается»");
            VpnUtil.showProblemNotification(
                service,
                "VPN не подключается",
                "Приложения сейчас без интернета. Откройте приложение или отключите VPN.");
          }
        }
        break;
      default:
        if (service.reviving) {
          long now = SystemClock.elapsedRealtime();
          long waitStartedAt = service.reviveDelay;
          // A reviveDelay of 0 means no pause was recorded; a value between 1 and now, for example
          // 5000 with now at 8000, schedules the revive.
          if (1L <= waitStartedAt && waitStartedAt <= now) service.scheduleRevive("screen on");
        }
        break;
    }
  }
}
