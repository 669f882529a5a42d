/*
 * Runs one of three slow queries on a worker thread and hands the answer to a Flutter
 * method-channel result on the activity's UI thread. The constructor fixes the query through kind,
 * and run picks it with a switch. Each branch catches any Throwable and substitutes an empty value
 * (empty text, map or list), so each branch still posts exactly one answering task.
 */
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
                MainActivity logsActivity = this.activity;
                Result logsResult = this.callback;
                try {
                    // The -d dump returns at once instead of following the log. -t 600 keeps at
                    // most the last 600 lines, --pid limits output to this process, and -s
                    // silences every tag except the listed Sl2 ones. Stderr is merged into stdout,
                    // so one reader drains both.
                    Process logcat = new ProcessBuilder("logcat", "-d", "-v", "time", "-t", "600", "--pid=" + android.os.Process.myPid(), "-s", "Sl2Vless:*", "Sl2Net:*", "Sl2Routing:*", "Sl2Last:*", "Sl2Boot:*", "Sl2Tile:*").redirectErrorStream(true).start();
                    InputStream logStream = logcat.getInputStream();
                    logText = TextStreamsKt.readText(new BufferedReader(new InputStreamReader(logStream, Charsets.UTF_8), 8192));
                    // waitFor comes only after readText has consumed the stream to its end.
                    logcat.waitFor();
                } catch (Throwable unused) {
                    logText = "";
                }
                // SlcoreTask kind 0 answers its payload as is: here the log text, or the empty
                // string after a failure.
                logsActivity.runOnUiThread(new SlcoreTask(logsResult, logText, 0));
                return;
            case 1:
                MainActivity statusActivity = this.activity;
                Result statusResult = this.callback;
                try {
                    status = HotspotProxy.getStatus(statusActivity);
                } catch (Throwable unused2) {
                    status = MapsKt.emptyMap();
                }
                statusActivity.runOnUiThread(new ResultPoster(statusResult, status, 1));
                return;
            default:
                MainActivity appsActivity = this.activity;
                Result appsResult = this.callback;
                try {
                    apps = appsActivity.listLaunchableApps();
                } catch (Throwable unused3) {
                    apps = CollectionsKt.emptyList();
                }
                // ResultPoster answers the value unchanged whatever its kind, so kinds 0 and 1
                // here differ only by label.
                appsActivity.runOnUiThread(new ResultPoster(appsResult, apps, 0));
                return;
        }
    }
}
