package app.exit;

import io.flutter.plugin.common.MethodChannel.Result;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Map;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

import xyz.telvotra.app.MainActivity;

import app.vpn.HotspotProxy;

// Fetches off the UI thread: 0 this process's tagged logcat, 1 the hotspot proxy
// status, otherwise the launchable apps; each result goes back on the UI thread.
public final class BackgroundFetch implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Result callback;

    public BackgroundFetch(MainActivity activity, Result callback, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        String logText;
        Map status;
        Object apps;
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = this.activity;
                Result methodResult = this.callback;
                try {
                    // -d dumps and exits, so the read below reaches its end. -t 600 keeps the last
                    // 600 lines, --pid limits output to this process, and -s silences every tag
                    // but those listed.
                    Process logcat = new ProcessBuilder("logcat", "-d", "-v", "time", "-t", "600", "--pid=" + android.os.Process.myPid(), "-s", "Sl2Vless:*", "Sl2Net:*", "Sl2Routing:*", "Sl2Last:*", "Sl2Boot:*", "Sl2Tile:*").redirectErrorStream(true).start();
                    InputStream logStream = logcat.getInputStream();
                    // The whole output is read before waitFor, so a full pipe cannot stall the
                    // child.
                    logText = TextStreamsKt.readText(new BufferedReader(new InputStreamReader(logStream, Charsets.UTF_8), 8192));
                    logcat.waitFor();
                } catch (Throwable unused) {
                    // Any failure answers an empty string instead of an error.
                    logText = "";
                }
                // SlcoreTask kind 0 only answers the text.
                mainActivity.runOnUiThread(new SlcoreTask(methodResult, logText, 0));
                return;
            case 1:
                MainActivity mainActivity2 = this.activity;
                Result methodResult2 = this.callback;
                try {
                    status = HotspotProxy.getStatus(mainActivity2);
                } catch (Throwable unused2) {
                    // On failure the caller gets an empty map.
                    status = MapsKt.emptyMap();
                }
                mainActivity2.runOnUiThread(new ResultPoster(methodResult2, status, 1));
                return;
            default:
                MainActivity mainActivity3 = this.activity;
                Result methodResult3 = this.callback;
                try {
                    apps = mainActivity3.listLaunchableApps();
                } catch (Throwable unused3) {
                    // On failure the caller gets an empty collection.
                    apps = CollectionsKt.emptyList();
                }
                mainActivity3.runOnUiThread(new ResultPoster(methodResult3, apps, 0));
                return;
        }
    }
}
