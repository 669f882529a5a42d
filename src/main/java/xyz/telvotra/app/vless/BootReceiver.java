/*
 * Restarts the VPN after a device boot or an app update when a revive plan says a connection is
 * still wanted. onReceive filters the three trigger actions and hands the work to a background
 * thread, which runs resumeVpnOnBoot. That method asks LastConnectionStore for a plan, then either
 * shows the boot notification or starts VlessVpnService with the RESUME action. It then polls the
 * service's static instance field to see whether the service came up.
 */
package xyz.telvotra.app.vless;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.util.Log;

import app.vpn.Escalate;
import app.vpn.ReviveStep;
import app.vpn.LastConnectionStore;
import app.vpn.VpnUtil;

public final class BootReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Any other action is ignored, and the thread is not started.
        if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction()) || "android.intent.action.QUICKBOOT_POWERON".equals(intent.getAction()) || "android.intent.action.MY_PACKAGE_REPLACED".equals(intent.getAction())) {
            final Context applicationContext = context.getApplicationContext();
            final String action = intent.getAction();
            // goAsync keeps the broadcast alive after onReceive returns, so the thread can run its
            // wait of up to 10 seconds; the finally block releases it on every path, including
            // thrown errors.
            final PendingResult pendingResult = goAsync();

            new Thread(() -> {
                try {
                    resumeVpnOnBoot(applicationContext, action);
                } catch (Throwable t) {
                    Log.w("Sl2Boot", action + ": " + t.getClass().getSimpleName());
                } finally {
                    pendingResult.finish();
                }
            }, "sl2-boot").start();
        }
    }

    public static final int INITIAL_VALUE = 0;

    public static void resumeVpnOnBoot(Context context, String trigger) throws InterruptedException {
        // Defaults to permitted, so if prepare throws, the plan is computed as if VPN permission
        // were granted.
        boolean vpnPermitted = true;
        try {
            if (VpnService.prepare(context) != null) {
                vpnPermitted = false;
            }
        } catch (Throwable ignored) {
        }

        VpnUtil plan = LastConnectionStore.INSTANCE.computeRevivePlan(context, vpnPermitted);
        // A NOT_WANTED plan leaves nothing to do.
        if (!plan.equals(ReviveStep.NOT_WANTED)) {
            if (plan instanceof Escalate) {
                Log.i("Sl2Boot", trigger + ": wanted, but " + ((Escalate) plan).reason);
                VpnUtil.showBootNotification(context);
            } else {
                // If the service instance already exists, nothing is started and no notification
                // is shown.
                if (VlessVpnService.instance == null) {
                    Intent resumeIntent = new Intent(context, VlessVpnService.class).setAction("xyz.telvotra.app.vless.RESUME");
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            context.startForegroundService(resumeIntent);
                        } else {
                            context.startService(resumeIntent);
                        }
                    } catch (Throwable e) {
                        Log.w("Sl2Boot", trigger + ": resume start refused: " + e.getClass().getSimpleName());
                        VpnUtil.showBootNotification(context);
                        return;
                    }
                    // Wait up to 10 seconds for the service to come up.
                    long deadline = System.currentTimeMillis() + 10000;
                    // Checks every 500 ms, so about 20 checks fit in the 10 seconds; the method
                    // returns as soon as the instance appears.
                    while (System.currentTimeMillis() < deadline) {
                        if (VlessVpnService.instance != null) {
                            Log.i("Sl2Boot", trigger + ": resuming");
                            return;
                        }
                        Thread.sleep(500);
                    }
                    // After a timeout, the wants-on flag is read only after migrateOnce, and the
                    // notification is shown only while that flag is still true.
                    LastConnectionStore.INSTANCE.migrateOnce(context);
                    if (context.getSharedPreferences("sl2_vpn", Context.MODE_PRIVATE).getBoolean("sl2_wants_vpn_on", false)) {
                        Log.w("Sl2Boot", trigger + ": the service did not come up");
                        VpnUtil.showBootNotification(context);
                    }
                }
            }
        }
    }
}
