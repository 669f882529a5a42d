package app.vpn;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.service.quicksettings.TileService;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.text.Charsets;

import xyz.telvotra.telvotra.TelvotraTileService;

/**
 * The last connection, kept for revive after boot, tile taps and engine faults: prefs "sl2_vpn"
 * (sl2_wants_vpn_on, sl2_revive_lane, sl2_revive_attempts) and the files sl2_last_config.bin
 * (standard lane), sl2_last_vk.bin (VK backup) and sl2_vk_pool.bin (reconnect creds) in the
 * no-backup files dir. The .bin files hold the profile's fields as JSON text.
 */
public final class LastConnectionStore {
    public static final LastConnectionStore INSTANCE = new LastConnectionStore();

    private LastConnectionStore() {
    }

    /**
     * The one-time step callers run before the sl2_vpn flag is read. No older store is named
     * anywhere in the app, so there is nothing to move.
     */
    public final void migrateOnce(Context ctx) {
    }

    /**
     * Not wanted gives NOT_WANTED; otherwise the rule of the tile trampoline: no VPN permission
     * escalates, a fresh VK backup on the vk lane gives VK_BACKUP, a saved config SAVED_CONFIG.
     */
    public final VpnUtil computeRevivePlan(Context ctx, boolean vpnPermitted) {
        if (!wantsVpnOn(ctx)) return ReviveStep.NOT_WANTED;
        if (!vpnPermitted) return new Escalate("нет разрешения на VPN");
        String lane = getReviveLane(ctx);
        boolean hasConfig = loadConfig(ctx) != null;
        VkSavedProfile vk = loadVkBackup(ctx);
        long now = System.currentTimeMillis();
        // The VK backup counts only if it was written within the last 24 hours.
        boolean vkFresh = vk != null && now - vk.writtenAt >= 0 && now - vk.writtenAt < DateUtils.DAY_IN_MILLIS;
        if ("vk".equals(lane) && vkFresh) return ReviveStep.VK_BACKUP;
        if (hasConfig) return ReviveStep.SAVED_CONFIG;
        if (lane != null || !vkFresh) return new Escalate("нечего восстанавливать");
        return ReviveStep.VK_BACKUP;
    }

    public final SavedProfile loadConfig(Context ctx) {
        try {
            String text = readSealedFile(ctx, "sl2_last_config.bin");
            if (text == null) return null;
            JSONObject o = new JSONObject(text);
            return new SavedProfile(stringOrNull(o, "link"), stringOrNull(o, "routing"), appsFrom(o), o.getString("serverId"), stringOrNull(o, "preferName"));
        } catch (Throwable t) {
            Log.w("Sl2Last", "config unreadable: " + t.getClass().getSimpleName());
            return null;
        }
    }

    /** Written by the standard connect on success; read back by loadConfig. */
    public final void saveConfig(Context ctx, SavedProfile profile) {
        try {
            JSONObject o = new JSONObject();
            o.put("link", profile.link).put("routing", profile.routing).put("apps", appsJson(profile.apps))
                    .put("serverId", profile.serverId).put("preferName", profile.preferName);
            writeSealedFile(ctx, "sl2_last_config.bin", o.toString());
        } catch (Throwable t) {
            Log.w("Sl2Last", "config not saved: " + t.getClass().getSimpleName());
        }
    }

    public final VkSavedProfile loadVkBackup(Context ctx) {
        try {
            String text = readSealedFile(ctx, "sl2_last_vk.bin");
            if (text == null) return null;
            JSONObject o = new JSONObject(text);
            return new VkSavedProfile(o.getString("link"), o.getString("dataEndpoint"), o.getString("psk"), o.getString("keyId"),
                    o.getString("name"), o.getString("routing"), appsFrom(o), stringOrNull(o, "serverId"), o.getLong("writtenAt"), o.getString("zone"));
        } catch (Throwable t) {
            Log.w("Sl2Last", "vk backup unreadable: " + t.getClass().getSimpleName());
            return null;
        }
    }

    public static void saveVkBackup(Context ctx, VkSavedProfile p) {
        try {
            JSONObject o = new JSONObject();
            o.put("link", p.link).put("dataEndpoint", p.dataEndpoint).put("psk", p.psk).put("keyId", p.keyId)
                    .put("name", p.name).put("routing", p.routing).put("apps", appsJson(p.apps))
                    .put("serverId", p.serverId).put("writtenAt", p.writtenAt).put("zone", p.zone);
            writeSealedFile(ctx, "sl2_last_vk.bin", o.toString());
        } catch (Throwable t) {
            Log.w("Sl2Last", "vk backup not saved: " + t.getClass().getSimpleName());
        }
    }

    /** The file's text, or null when it is absent or unreadable. */
    public final String readSealedFile(Context ctx, String name) {
        File f = new File(ctx.getNoBackupFilesDir(), name);
        if (!f.isFile()) return null;
        try (FileInputStream in = new FileInputStream(f)) {
            return new String(ByteStreamsKt.readBytes(in), Charsets.UTF_8);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Only after the live engine took the routing; both saved copies get it. */
    public final synchronized void replaceRoutingConfig(Context ctx, String routing) {
        SavedProfile c = loadConfig(ctx);
        if (c != null) {
            saveConfig(ctx, new SavedProfile(c.link, routing, c.apps, c.serverId, c.preferName));
        }
        VkSavedProfile vk = loadVkBackup(ctx);
        if (vk != null) {
            saveVkBackup(ctx, VkSavedProfile.withRouting(vk, routing));
        }
    }

    public static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences("sl2_vpn", Context.MODE_PRIVATE);
    }

    public static boolean wantsVpnOn(Context ctx) {
        return prefs(ctx).getBoolean("sl2_wants_vpn_on", false);
    }

    public static void setWantsVpnOn(Context ctx, boolean on) {
        prefs(ctx).edit().putBoolean("sl2_wants_vpn_on", on).commit();
        Log.i("Sl2Last", "wanted → " + on);
    }

    public static String getReviveLane(Context ctx) {
        return prefs(ctx).getString("sl2_revive_lane", null);
    }

    /** The lane of the last successful connect ("vk" for the reserve lane); null removes it. */
    public static void setReviveLane(Context ctx, String lane) {
        if (lane == null) {
            prefs(ctx).edit().remove("sl2_revive_lane").commit();
        } else {
            prefs(ctx).edit().putString("sl2_revive_lane", lane).commit();
        }
    }

    public static void setReviveAttempts(Context ctx, int attempts) {
        prefs(ctx).edit().putInt("sl2_revive_attempts", attempts).commit();
    }

    public static boolean deleteFile(Context ctx, String name) {
        return new File(ctx.getNoBackupFilesDir(), name).delete();
    }

    /** Drops the VK backup when it belongs to the retired zone; true when it was dropped. */
    public static boolean clearBackupIfRetired(Context ctx, String zone) {
        synchronized (INSTANCE) {
            VkSavedProfile vk = INSTANCE.loadVkBackup(ctx);
            if (vk == null || !vk.zone.equals(zone)) return false;
            boolean dropped = deleteFile(ctx, "sl2_last_vk.bin");
            Log.i("Sl2Last", "vk backup of retired zone " + zone + (dropped ? " dropped" : " not dropped"));
            return dropped;
        }
    }

    public static void requestTileRefresh(Context ctx) {
        try {
            TileService.requestListeningState(ctx, new ComponentName(ctx, TelvotraTileService.class));
        } catch (Throwable ignored) {
        }
        VpnTileService tile = VpnTileService.instance;
        if (tile != null) {
            tile.refreshTile();
        }
    }

    /**
     * The subscription kept from an older install ({url, body}, prefs sl_prefs), or null when
     * there is none.
     */
    public static Map<String, Object> buildSubscriptionParams(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences("sl_prefs", Context.MODE_PRIVATE);
        String url = sp.getString("sub_url", null);
        String body = sp.getString("sub_body", null);
        if (url == null && body == null) return null;
        return MapsKt.mapOf(new Pair<String, Object>("url", url != null ? url : ""), new Pair<String, Object>("body", body != null ? body : ""));
    }

    /** Development aid: stores a subscription where an older install keeps it. */
    public static void plantOldSubscription(Context ctx, String body, String url) {
        ctx.getSharedPreferences("sl_prefs", Context.MODE_PRIVATE).edit().putString("sub_url", url).putString("sub_body", body).commit();
    }

    /** Written to a temporary file first, so a reader never sees half a file. */
    public static synchronized void writeSealedFile(Context ctx, String name, String text) throws Exception {
        File dir = ctx.getNoBackupFilesDir();
        File tmp = new File(dir, name + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(text.getBytes(Charsets.UTF_8));
            out.getFD().sync();
        }
        if (!tmp.renameTo(new File(dir, name))) throw new java.io.IOException("rename " + name);
    }

    private static String stringOrNull(JSONObject o, String key) throws Exception {
        return o.isNull(key) ? null : o.getString(key);
    }

    private static JSONObject appsJson(AppSplit apps) throws Exception {
        if (apps == null) return null;
        return new JSONObject().put("disallow", new JSONArray(apps.disallow)).put("allow", new JSONArray(apps.allow));
    }

    private static AppSplit appsFrom(JSONObject o) throws Exception {
        JSONObject a = o.optJSONObject("apps");
        if (a == null) return null;
        return new AppSplit(list(a.getJSONArray("disallow")), list(a.getJSONArray("allow")));
    }

    private static List<String> list(JSONArray arr) throws Exception {
        ArrayList<String> out = new ArrayList<>(arr.length());
        for (int i = 0; i < arr.length(); i++) out.add(arr.getString(i));
        return out;
    }
}
