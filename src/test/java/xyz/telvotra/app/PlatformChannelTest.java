/*
 * Robolectric tests of MainActivity's platform and launch channels, driven through Dart calls made
 * the way the screens make them. Each test prepares the device state it needs through shadows or
 * preferences, then creates the Dart helper. It asserts on channel replies and on what the app
 * produced: started activities, installer sessions, window flags or stored preferences. tearDown
 * closes the last screen and any service it started.
 */
package xyz.telvotra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static xyz.telvotra.app.Dart.args;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.DnsResolver;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.CancellationSignal;
import android.os.PowerManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowProcess;

import app.exit.ExitCountTracker;
import app.exit.IntentGate;

@RunWith(RobolectricTestRunner.class)
public class PlatformChannelTest {
    /**
     * Holds the screen opened last. A test that opens a second one closes the first itself.
     */
    private Dart dart;

    @After
    public void tearDown() {
        if (dart != null) dart.close();
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    // With more than 15 recorded starts, start-up pruning keeps the newest ones, so the
    // process that just died still has its start time, phase and tab for exitCounts.
    @Test
    public void exitCountsReportsTheNewestExitedProcessAfterPruning() {
        // cleaned is reset before each Dart, so the tracker's start-up work runs for each
        // simulated process.
        ExitCountTracker.cleaned = false;
        ShadowProcess.setPid(4001);
        dart = new Dart();
        // The first process, pid 4001, records its phase and tab. close ends it, so its start
        // entry is already in the prefs read next.
        dart.call(Dart.PLATFORM, "stage", args("phase", "connecting", "tab", "servers"));
        dart.close();
        SharedPreferences prefs = app().getSharedPreferences("sl2_exit_counts", 0);
        long started = prefs.getLong("start_4001", 0);
        SharedPreferences.Editor older = prefs.edit().putLong("seen", 1L);
        // Adds 16 older starts, each one hour plus i minutes before pid 4001's start. Together
        // with 4001 that makes 17 entries, more than the 15 kept.
        for (int i = 0; i < 16; i++) older.putLong("start_" + (3000 + i), started - 3_600_000L - i * 60_000L);
        older.commit();

        ExitCountTracker.cleaned = false;
        ShadowProcess.setPid(4002);
        ActivityManager am = app().getSystemService(ActivityManager.class);
        // The crash is stamped 42 000 ms after pid 4001's recorded start, so the entry's age_s is
        // 42.
        ShadowActivityManager.ApplicationExitInfoBuilder exit = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setPid(4001).setProcessName(app().getPackageName()).setReason(ApplicationExitInfo.REASON_CRASH)
                .setImportance(100).setTimestamp(started + 42_000L);
        shadowOf(am).addApplicationExitInfo(exit.build());
        dart = new Dart();
        // The second process, pid 4002, reports the exit of pid 4001, whose start entry survived
        // pruning.
        Map<?, ?> counts = (Map<?, ?>) dart.call(Dart.PLATFORM, "exitCounts", null);
        assertEquals(1, counts.get("crashes"));
        Map<?, ?> entry = (Map<?, ?>) ((List<?>) counts.get("exits")).get(0);
        assertEquals("connecting", entry.get("phase"));
        assertEquals("servers", entry.get("tab"));
        assertEquals(42, entry.get("age_s"));
        // start_3015 has the largest offset (i = 15), so it is the oldest and among those dropped.
        assertFalse(prefs.contains("start_3015"));
    }

    @Test
    public void reportsTheDeviceFacts() {
        // The maker name is longer than 32 characters, and the expected reply is its first 32. The
        // release "14.1" gives a major version of 14.
        ShadowBuild.setVersionRelease("14.1");
        ShadowBuild.setManufacturer("Maker-0123456789-0123456789-0123456789");
        ShadowBuild.setModel("Phone X");
        dart = new Dart();
        assertEquals(Build.VERSION.SDK_INT, dart.call(Dart.PLATFORM, "sdkInt", null));
        assertEquals(14, dart.call(Dart.PLATFORM, "androidMajor", null));
        assertEquals("Maker-0123456789-0123456789-0123", dart.call(Dart.PLATFORM, "deviceMaker", null));
        assertEquals("Phone X", dart.call(Dart.PLATFORM, "deviceModel", null));
    }

    @Test
    public void powerAnswersFollowTheDeviceAndTheAskOpensTheBatteryPage() {
        dart = new Dart();
        PowerManager pm = dart.activity.getSystemService(PowerManager.class);
        shadowOf(pm).setIsInteractive(false);
        shadowOf(dart.activity.getSystemService(BatteryManager.class)).setIsCharging(true);
        assertEquals(args("screenOn", false, "charging", true), dart.call(Dart.PLATFORM, "screenCharging", null));
        // The package is not yet exempt from battery optimization, so the reply is false. After
        // the shadow exempts it, the same call answers true.
        assertEquals(false, dart.call(Dart.PLATFORM, "batteryUnrestricted", null));
        shadowOf(pm).setIgnoringBatteryOptimizations(app().getPackageName(), true);
        assertEquals(true, dart.call(Dart.PLATFORM, "batteryUnrestricted", null));
        // The ask answers true and starts the battery optimization settings page.
        assertEquals(true, dart.call(Dart.PLATFORM, "askBatteryUnrestricted", null));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(dart.activity).getNextStartedActivity().getAction());
    }

    @Test
    public void launchLinkIsTakenOnceAndSetSecureTogglesTheWindowFlag() {
        // The link arrives in a VIEW intent. takeLink returns it once and null after that.
        Intent view = new Intent(app(), MainActivity.class).setAction(Intent.ACTION_VIEW)
                .setData(Uri.parse("vless://id@127.0.0.1:1#Home"));
        dart = new Dart(Robolectric.buildActivity(MainActivity.class, view).setup());
        assertEquals("vless://id@127.0.0.1:1#Home", dart.call(Dart.LAUNCH, "takeLink", null));
        assertNull(dart.call(Dart.LAUNCH, "takeLink", null));
        dart.call(Dart.LAUNCH, "setSecure", args("on", true));
        // setSecure sets FLAG_SECURE on the window, and setSecure with on false clears it again.
        assertTrue((dart.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        dart.call(Dart.LAUNCH, "setSecure", args("on", false));
        assertEquals(0, dart.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
    }

    @Test
    public void gatedConnectAndStopRequestsAreTakenOnce() {
        // Requests carry the app's gate key. The CONNECT request's FROM extra is the reply once,
        // then false.
        String key = IntentGate.INSTANCE.getGateKey(app());
        Intent connect = new Intent(app(), MainActivity.class).setAction("xyz.telvotra.app.CONNECT")
                .putExtra("xyz.telvotra.app.GATE", key).putExtra("xyz.telvotra.app.FROM", "tile");
        dart = new Dart(Robolectric.buildActivity(MainActivity.class, connect).setup());
        assertEquals("tile", dart.call(Dart.PLATFORM, "takeConnectRequest", null));
        assertEquals(false, dart.call(Dart.PLATFORM, "takeConnectRequest", null));
        Intent stop = new Intent(app(), MainActivity.class).setAction("xyz.telvotra.app.STOP");
        // A STOP with a wrong key leaves no request behind.
        dart.screen.newIntent(new Intent(stop).putExtra("xyz.telvotra.app.GATE", "not-" + key));
        assertEquals(false, dart.call(Dart.PLATFORM, "takeStopRequest", null));
        dart.screen.newIntent(stop.putExtra("xyz.telvotra.app.GATE", key));
        // With the right key and no FROM extra, the reply is an empty source, and only once.
        assertEquals("", dart.call(Dart.PLATFORM, "takeStopRequest", null));
        assertEquals(false, dart.call(Dart.PLATFORM, "takeStopRequest", null));
    }

    /** Android's resolver, answering from the test: "fail." names fail, others get their name back as bytes. */
    @Implements(DnsResolver.class)
    public static class ShadowResolver {
        /**
         * Last query as name, class and type, kept so the test can check the defaults the app
         * chose.
         */
        static String asked;

        @Implementation
        protected void rawQuery(Network network, String domain, int nsClass, int nsType, int flags, Executor executor,
                CancellationSignal cancel, DnsResolver.Callback<? super byte[]> callback) {
            asked = domain + " " + nsClass + " " + nsType;
            // Replies on the executor the app supplied. Names starting with "fail." get an error;
            // all others get their name back as bytes.
            executor.execute(() -> {
                if (domain.startsWith("fail.")) callback.onError(new DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM, null));
                else callback.onAnswer(domain.getBytes(), 0);
            });
        }
    }

    @Test
    @Config(shadows = ShadowResolver.class)
    public void dnsRawQueryAnswersTheBytesOrNullOnError() {
        dart = new Dart();
        assertArrayEquals("example.org".getBytes(), (byte[]) dart.call(Dart.PLATFORM, "dnsRawQuery", args("name", "example.org")));
        // Without a type argument, the app asks for class IN and type 16.
        assertEquals("example.org " + DnsResolver.CLASS_IN + " 16", ShadowResolver.asked);
        // The error reply becomes null, and the given type 1 is passed through unchanged.
        assertNull(dart.call(Dart.PLATFORM, "dnsRawQuery", args("name", "fail.example.org", "type", 1)));
        assertEquals("fail.example.org " + DnsResolver.CLASS_IN + " 1", ShadowResolver.asked);
    }

    // Without logcat (as here) both reports still answer; the renderer is read from the engine's line.
    @Test
    public void renderInfoRecentLogsAndNavButtonsAnswer() {
        // renderInfo and recentLogs both answer even though logcat is unavailable here.
        dart = new Dart();
        Map<?, ?> info = (Map<?, ?>) dart.call(Dart.PLATFORM, "renderInfo", null);
        assertEquals("default", info.get("requested"));
        assertEquals("unknown", info.get("actual"));
        assertEquals((Build.SOC_MANUFACTURER + " " + Build.SOC_MODEL).trim(), info.get("gpu"));
        assertEquals(false, info.get("tv"));
        assertEquals("", dart.call(Dart.PLATFORM, "recentLogs", null));
        // The test device reports no navigation buttons below the content.
        assertEquals(0, dart.call(Dart.PLATFORM, "navButtonsBelow", null));
    }

    @Test
    public void listsLaunchableAppsByLabelWithTheirIcons() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Four launcher entries, two from com.b. The reply has one row per package (com.b keeps
        // "beta"), sorted by label ignoring case so "Alpha" precedes "beta". The app's own
        // launcher entry is listed too, and sorts last.
        for (String[] a : new String[][] {{"com.b", "beta"}, {"com.a", "Alpha"}, {"com.b", "beta two"}, {"com.c", "gamma"}}) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = a[0];
            ri.activityInfo.name = a[0] + ".Main";
            ri.nonLocalizedLabel = a[1];
            shadowOf(app().getPackageManager()).addResolveInfoForIntent(launcher, ri);
        }
        dart = new Dart();
        List<?> apps = (List<?>) dart.call(Dart.PLATFORM, "listApps", null);
        assertEquals(Arrays.asList(args("package", "com.a", "label", "Alpha"), args("package", "com.b", "label", "beta"),
                args("package", "com.c", "label", "gamma"), args("package", app().getPackageName(), "label", "Telvotra")), apps);
        shadowOf(app().getPackageManager()).setApplicationIcon("com.a", new BitmapDrawable(app().getResources(),
                Bitmap.createBitmap(192, 96, Bitmap.Config.ARGB_8888)));
        List<?> icons = (List<?>) dart.call(Dart.PLATFORM, "appIcons", args("pkgs", Arrays.asList("com.a", "com.none")));
        Map<?, ?> icon = (Map<?, ?>) icons.get(0);
        byte[] png = Base64.decode((String) icon.get("png"), Base64.DEFAULT);
        Bitmap scaled = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(1, icons.size());
        assertEquals("com.a", icon.get("package"));
        assertEquals("64x32", scaled.getWidth() + "x" + scaled.getHeight());
    }

    @Test
    public void hotspotSwitchIsStoredAndReported() {
        dart = new Dart();
        // The switch is stored and reported as enabled, but the proxy does not run while no VPN is
        // up.
        assertNull(dart.call(Dart.PLATFORM, "hotspotSetEnabled", args("on", true)));
        Map<?, ?> on = (Map<?, ?>) dart.call(Dart.PLATFORM, "hotspotStatus", null);
        assertEquals(true, on.get("enabled"));
        assertEquals(false, on.get("running"));
        dart.call(Dart.PLATFORM, "hotspotSetEnabled", args("on", false));
        assertEquals(false, ((Map<?, ?>) dart.call(Dart.PLATFORM, "hotspotStatus", null)).get("enabled"));
    }

    @Test
    public void netStateAndNetInfoDescribeTheUplink() {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        shadowOf(cm).clearAllNetworks();
        // Network 71 is a validated cellular uplink and 72 a VPN. netState sees both; netInfo
        // describes the cellular one with the operator's MCC/MNC and name.
        addNetwork(cm, 71, NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.NET_CAPABILITY_INTERNET,
                NetworkCapabilities.NET_CAPABILITY_NOT_VPN, NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        addNetwork(cm, 72, NetworkCapabilities.TRANSPORT_VPN, NetworkCapabilities.NET_CAPABILITY_INTERNET);
        TelephonyManager tm = app().getSystemService(TelephonyManager.class);
        shadowOf(tm).setNetworkOperator("25001");
        shadowOf(tm).setNetworkOperatorName("Carrier");
        dart = new Dart();
        assertEquals(args("connected", true, "validated", true, "vpn", true), dart.call(Dart.PLATFORM, "netState", null));
        assertEquals(args("type", "cell", "mcc_mnc", "25001", "carrier", "Carrier"), dart.call(Dart.PLATFORM, "netInfo", null));
    }

    /**
     * Every NetworkInfo says TYPE_MOBILE; the transport differs only in the capabilities.
     */
    private static void addNetwork(ConnectivityManager cm, int id, int transport, int... caps) {
        Network network = ShadowNetwork.newInstance(id);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(transport);
        for (int c : caps) shadowOf(nc).addCapability(c);
        shadowOf(cm).addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(cm).setNetworkCapabilities(network, nc);
    }

    @Test
    public void settingsLinksAndSharingStartActivities() {
        dart = new Dart();
        assertEquals(true, dart.call(Dart.PLATFORM, "openVpnSettings", null));
        assertEquals(Settings.ACTION_VPN_SETTINGS, shadowOf(dart.activity).getNextStartedActivity().getAction());
        // With direct true the URL is opened as is; without it, the intent is wrapped in a
        // chooser. shareText is wrapped in a chooser too.
        assertEquals(true, dart.call(Dart.PLATFORM, "openUrl", args("url", "https://example.org/a", "direct", true)));
        Intent direct = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Uri.parse("https://example.org/a"), direct.getData());
        dart.call(Dart.PLATFORM, "openUrl", args("url", "https://example.org/b"));
        Intent chooser = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Uri.parse("https://example.org/b"), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getData());
        assertEquals(true, dart.call(Dart.PLATFORM, "shareText", args("text", "hello", "subject", "s")));
        Intent send = shadowOf(dart.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    // The archive's package is read through PackageManager, so the shadow gives each file its PackageInfo.
    @Test
    public void installApkTakesOnlyThisAppAndDevAppAnswersAndOpensTheDevVariant() throws Exception {
        dart = new Dart();
        String pkg = app().getPackageName();
        // Both archives have version code 7. Only "mine" carries this app's package.
        File mine = apk("mine.apk", pkg, 7);
        File theirs = apk("theirs.apk", "com.other", 7);
        // A foreign package and a version code mismatch are both refused before any installer
        // session is created.
        assertEquals(false, dart.call(Dart.PLATFORM, "installApk", args("path", theirs.getPath())));
        assertEquals(false, dart.call(Dart.PLATFORM, "installApk", args("path", mine.getPath(), "versionCode", 8)));
        PackageInstaller installer = dart.activity.getPackageManager().getPackageInstaller();
        assertTrue(installer.getAllSessions().isEmpty());
        // The matching archive opens an installer session for this app's package.
        assertEquals(true, dart.call(Dart.PLATFORM, "installApk", args("path", mine.getPath(), "versionCode", 7)));
        assertEquals(pkg, installer.getAllSessions().get(0).getAppPackageName());
        // devApp answers null until a package named this app's id plus ".dev" is installed, then
        // its long version code.
        assertNull(dart.call(Dart.PLATFORM, "devApp", null));
        PackageInfo dev = new PackageInfo();
        dev.packageName = pkg + ".dev";
        dev.setLongVersionCode(12);
        shadowOf(app().getPackageManager()).installPackage(dev);
        assertEquals(12L, dart.call(Dart.PLATFORM, "devApp", null));
        // Without a launcher activity for the dev package, openDevApp answers false. Once one is
        // registered, it starts that activity.
        assertEquals(false, dart.call(Dart.PLATFORM, "openDevApp", null));
        ResolveInfo main = new ResolveInfo();
        main.activityInfo = new ActivityInfo();
        main.activityInfo.packageName = dev.packageName;
        main.activityInfo.name = dev.packageName + ".Main";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(dev.packageName), main);
        assertEquals(true, dart.call(Dart.PLATFORM, "openDevApp", null));
        assertEquals(dev.packageName, shadowOf(dart.activity).getNextStartedActivity().getComponent().getPackageName());
    }

    private static File apk(String name, String pkg, long versionCode) throws Exception {
        File file = new File(app().getCacheDir(), name);
        // The file's bytes are not read as a real archive; the shadow supplies the PackageInfo for
        // its path.
        Files.write(file.toPath(), new byte[] {'P', 'K', 3, 4});
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.setLongVersionCode(versionCode);
        shadowOf(app().getPackageManager()).setPackageArchiveInfo(file.getPath(), info);
        return file;
    }
}
