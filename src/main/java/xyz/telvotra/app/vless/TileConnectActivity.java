/*
 * Handles a quick-settings tile tap in a short-lived activity that finishes at once. It either
 * opens MainActivity or starts VlessVpnService with the RESUME action and no UI. handleTileTap
 * builds a revive plan from the VPN permission, the saved revive lane, any saved config and the
 * age of the VK backup. An Escalate plan sends the user into the app through launchAppConnect. Any
 * other plan sets the wants-on flag and dispatches the resume.
 */
package xyz.telvotra.app.vless;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import app.exit.IntentGate;

import xyz.telvotra.app.MainActivity;

import app.vpn.Escalate;
import app.vpn.ReviveStep;
import app.vpn.LastConnectionStore;
import app.vpn.VpnUtil;
import app.vpn.VkSavedProfile;

public final class TileConnectActivity extends Activity {

    /**
     * finish runs whatever happens; if handling throws, the app is opened instead, and a second
     * failure is swallowed.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            handleTileTap();
        } catch (Throwable t) {
            Log.w("Sl2Tile", "tile trampoline failed: " + t.getClass().getSimpleName() + " — opening the app");
            try {
                launchAppConnect();
            } catch (Throwable ignored) {
            }
        }
        finish();
    }

    public final void handleTileTap() {
        Context applicationContext = getApplicationContext();

        Intent launchIntent = getIntent();
        // The open-app extra skips the plan entirely and opens MainActivity without the CONNECT
        // action.
        if (launchIntent != null && launchIntent.getBooleanExtra("xyz.telvotra.app.TILE_OPEN_APP", false)) {
            Log.i("Sl2Tile", "tile: opening the app (traffic limit)");
            startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            return;
        }

        // Defaults to denied, the reverse of the boot path, so a throwing prepare sends the user
        // into the app.
        boolean vpnDenied = true;
        try {
            if (VpnService.prepare(this) == null) {
                vpnDenied = false;
            }
        } catch (Throwable ignored) {
        }

        LastConnectionStore lastConnectionStore = LastConnectionStore.INSTANCE;
        String reviveLane = LastConnectionStore.getReviveLane(applicationContext);
        boolean hasConfig = lastConnectionStore.loadConfig(applicationContext) != null;
        VkSavedProfile vkBackup = lastConnectionStore.loadVkBackup(applicationContext);
        Long writtenAt = vkBackup != null ? vkBackup.writtenAt : null;
        long now = System.currentTimeMillis();

        VpnUtil plan;
        if (vpnDenied) {
            plan = new Escalate("нет разрешения на VPN");
        } else {
            // The VK backup counts only if it was written within the last 24 hours.
            boolean vkFresh = writtenAt != null && now - writtenAt.longValue() >= 0 && now - writtenAt.longValue() < 86400000;
            // Age examples: a backup written 23 h ago is fresh; one exactly 24 h old or with a
            // future timestamp is stale. A fresh backup on the vk lane beats a saved config. With
            // no lane and no config, a fresh backup still gives VK_BACKUP.
            if (reviveLane != null && "vk".equals(reviveLane) && vkFresh) {
                plan = ReviveStep.VK_BACKUP;
            } else if (hasConfig) {
                plan = ReviveStep.SAVED_CONFIG;
            } else if (reviveLane != null || !vkFresh) {
                plan = new Escalate("нечего восстанавливать");
            } else {
                plan = ReviveStep.VK_BACKUP;
            }
        }

        if (plan instanceof Escalate) {
            Log.i("Sl2Tile", "tile: opening the app (" + ((Escalate) plan).reason + ")");
            launchAppConnect();
            return;
        }

        // The wants-on flag is set before the service starts, so a later boot sees the connection
        // as wanted.
        LastConnectionStore.setWantsVpnOn(applicationContext, true);
        Intent resumeIntent = new Intent(this, VlessVpnService.class).setAction("xyz.telvotra.app.vless.RESUME").putExtra("xyz.telvotra.app.FROM", "tile");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(resumeIntent);
        } else {
            startService(resumeIntent);
        }
        Log.i("Sl2Tile", "tile: headless resume dispatched");
    }

    public final void launchAppConnect() {
        Intent connectIntent = new Intent(this, MainActivity.class).setAction("xyz.telvotra.app.CONNECT").putExtra("xyz.telvotra.app.FROM", "tile").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // putExtra returns the same intent, so gatedIntent carries the CONNECT action, the flags
        // and the gate key from IntentGate.
        Intent gatedIntent = connectIntent.putExtra("xyz.telvotra.app.GATE", IntentGate.INSTANCE.getGateKey(this));
        startActivity(gatedIntent);
    }
}
