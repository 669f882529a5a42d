/*
 * Drives a quick-settings tile that mirrors VlessVpnService. refreshTile derives the tile's active
 * state and subtitle from the service's static status. onClick either stops the VPN or hands off
 * to TileConnectActivity. The static suppressUntil and lastClickAt timestamps use the
 * elapsedRealtime clock and carry the optimistic window between clicks and refreshes. instance
 * tracks the tile while the system listens to it.
 */
package app.vpn;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.SystemClock;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import xyz.telvotra.app.R;
import xyz.telvotra.app.vless.TileConnectActivity;
import xyz.telvotra.app.vless.VlessVpnService;

/** Quick-settings tile with optimistic state: after a connect click the tile
 * shows as active for up to 90 s, until the VPN comes up or the click is undone. */
public abstract class VpnTileService extends android.service.quicksettings.TileService {

    public volatile static long suppressUntil;
    public volatile static long lastClickAt;
    public volatile static VpnTileService instance;


    public void refreshTile() {
        Tile tile = getQsTile();
        if (tile == null) return;

        // Suppression ends as soon as the VPN is present.
        VlessVpnService service = VlessVpnService.instance;
        // The VPN counts as present when the service wants to stay alive, or when connecting is
        // suppressed while a notification detail is set.
        boolean vpnPresent = service != null && service.shouldStayAlive()
                || (VlessVpnService.connectSuppressed && !VlessVpnService.notificationDetail.isEmpty());
        long now = SystemClock.elapsedRealtime();
        // Drops the optimistic window once the VPN is present, or when no service instance exists
        // more than 5 s after the last click. Example: a click at 10 000 ms sets suppressUntil to
        // 100 000; with no instance at 15 001 ms the window is cleared and the tile turns
        // inactive.
        if (vpnPresent || (VlessVpnService.instance == null && (now - lastClickAt) > 5000L)) suppressUntil = 0;
        boolean suppressed = now < suppressUntil;

        tile.setState(vpnPresent || suppressed ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_tile_vpn));
        tile.setLabel("VPN");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            VlessVpnService current = VlessVpnService.instance;
            boolean engineReady = current != null && current.engineRunning;
            String subtitle;
            // Active tiles show the notification detail first, then connected, reconnecting or
            // connecting. Inactive tiles show limit exhausted, error or disconnected, chosen from
            // notificationPending.
            if (vpnPresent || suppressed) {
                if (!VlessVpnService.notificationDetail.isEmpty()) {
                    subtitle = VlessVpnService.notificationDetail;
                } else if (engineReady) {
                    subtitle = "Подключено";
                } else if (vpnPresent) {
                    subtitle = "Переподключение…";
                } else {
                    subtitle = "Подключение…";
                }
            } else if (Intrinsics.areEqual(VlessVpnService.notificationPending, "overLimit")) {
                subtitle = "Лимит исчерпан";
            } else if (Intrinsics.areEqual(VlessVpnService.notificationPending, "error")) {
                subtitle = "Ошибка";
            } else {
                subtitle = "Отключено";
            }
            tile.setSubtitle(subtitle);
        }
        tile.updateTile();
    }


    @Override public void onStartListening() { instance = this; refreshTile(); }
    @Override public void onStopListening() { if (instance == this) instance = null; }

    @Override
    public void onClick() {
        long now = SystemClock.elapsedRealtime();
        VlessVpnService service = VlessVpnService.instance;

        // Turning OFF: if VPN is up OR we're in the suppression window.
        if (service != null && service.shouldStayAlive() || VlessVpnService.connectSuppressed
                && !VlessVpnService.notificationDetail.isEmpty()
                || service != null && now < suppressUntil) {
            // A click inside the window with a live service also counts as turning off. commit
            // writes the stored wish synchronously, before the stop is sent.
            suppressUntil = 0;
            getSharedPreferences("sl2_vpn", MODE_PRIVATE).edit().putBoolean("sl2_wants_vpn_on", false).commit();
            Log.i("Sl2Last", "wanted → false");
            if (service != null) {
                try { startService(new Intent(this, VlessVpnService.class)
                            .setAction("xyz.telvotra.app.vless.STOP").putExtra("xyz.telvotra.app.FROM", "tile")); }
                catch (Throwable ignored) {}
            } else {
                // With no service instance, the stop goes through a VpnStateTask posted on the
                // main handler.
                VpnState.mainHandler.post(new VpnStateTask("", -1L, "tile"));
            }
            refreshTile();
            return;
        }

        // Debounce spam clicks (<1.5s).
        if (now - lastClickAt < 1500) return;
        // lastClickAt changes only for clicks that pass the 1.5 s debounce, and it also feeds the
        // 5 s cutoff in refreshTile.
        lastClickAt = now;

        boolean overLimit = Intrinsics.areEqual(VlessVpnService.notificationPending, "overLimit");

        // Optimistic: arm suppression before the handoff. When over the limit,
        // don't suppress and ask the activity to open the app instead.
        if (!overLimit) {
            // Opens a 90 000 ms window; refreshing now shows the tile as active before the
            // activity starts.
            suppressUntil = now + 90000L;
            refreshTile();
        }

        Intent intent = new Intent(this, TileConnectActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("xyz.telvotra.app.TILE_OPEN_APP", overLimit);

        try {
            // From API 34 the activity is launched through the PendingIntent overload. Request
            // code 2 with FLAG_UPDATE_CURRENT reuses one slot and refreshes its extras.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 2, intent,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                startActivityAndCollapse(pendingIntent);
            } else {
                startActivityAndCollapse(intent);
            }
        } catch (Throwable t) {
            // A failed hand-off removes the optimistic window, so the tile falls back to the real
            // state.
            suppressUntil = 0;
            refreshTile();
        }
    }
}
