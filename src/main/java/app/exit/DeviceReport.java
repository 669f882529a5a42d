/*
 * Builds a device rendering report for a Flutter result in two passes of the same class. The
 * activity-taking constructor sets kind 0. Its run reads this process's logcat on the calling
 * thread, lets LogParser derive the renderer in use, and posts a new kind-1 instance to the UI
 * thread. That instance packs tv, requested, actual, gpu and the rounded refresh rate into a map
 * and answers the result. Fields change meaning between kinds: in kind 0, gpu holds the activity
 * and actual holds the GPU text.
 */
package app.exit;

import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.collections.MapsKt;
import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;

import android.os.Build;

import logs.LogParser;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.InputStream;
import java.io.InputStreamReader;

import kotlin.text.Charsets;

import xyz.telvotra.app.MainActivity;

import kotlin.Pair;

// Kind 0 parses this process's logcat off the UI thread and re-posts itself with the
// result as "actual"; kind 1 answers a map of tv, requested, actual, gpu and rounded hz.
public final class DeviceReport implements Runnable {
    public final int kind;
    public final Result callback;
    public final boolean isTv;
    public final String requested;
    /**
     * For kind 0 this carries the GPU text that becomes gpu in the second pass; for kind 1 it is
     * the parsed renderer.
     */
    public final String actual;
    /**
     * Typed Object because kind 0 stores the MainActivity here, while kind 1 stores the GPU
     * string.
     */
    public final Object gpu;
    public final float refreshRate;

    /**
     * Second-pass constructor: every value is already final, so run only builds the map.
     */
    public DeviceReport(Result callback, boolean isTv, String requested, String actual, String gpu, float refreshRate) {
        this.kind = 1;
        this.callback = callback;
        this.isTv = isTv;
        this.requested = requested;
        this.actual = actual;
        this.gpu = gpu;
        this.refreshRate = refreshRate;
    }

    @Override
    public final void run() {
        String actualRenderer;
        switch (kind) {
            case 0:
                // Unpack in the kind-0 meaning set by the second constructor: gpu is the activity
                // and actual is the GPU text.
                MainActivity activity = (MainActivity) this.gpu;
                Result parseResult = this.callback;
                boolean tv = this.isTv;
                String renderer = this.requested;
                String gpuText = this.actual;
                float hz = this.refreshRate;
                try {
                    // Dumps the whole log of this process with no tag filter or line limit; the
                    // raw format keeps only each message's text.
                    InputStream inputStream = new ProcessBuilder("logcat", "-d", "-v", "raw", "--pid=" + android.os.Process.myPid()).redirectErrorStream(true).start().getInputStream();
                    Closeable reader = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192);
                    try {
                        // Lines are fed lazily to LogParser together with the SDK level. On a
                        // throw, the reader is closed with the failure attached before it is
                        // rethrown, so the outer catch still receives it.
                        actualRenderer = LogParser.parse(TextStreamsKt.lineSequence((BufferedReader) reader), Build.VERSION.SDK_INT);
                    } catch (Throwable failure) {
                        CloseableKt.closeFinally(reader, failure);
                        throw failure;
                    }
                    reader.close();
                } catch (Throwable unused) {
                    // Any failure, from starting logcat to parsing, reports the renderer as
                    // "unknown".
                    actualRenderer = "unknown";
                }
                // Argument order places the parsed renderer in actual and the GPU text in gpu for
                // the second pass.
                activity.runOnUiThread(new DeviceReport(parseResult, tv, renderer, actualRenderer, gpuText, hz));
                return;
            default:
                Result reportResult = this.callback;
                boolean isTv = this.isTv;
                String requested = this.requested;
                String actual = this.actual;
                String gpu = (String) this.gpu;
                float refreshRate = this.refreshRate;
                Pair[] entries = new Pair[5];
                entries[0] = new Pair("tv", Boolean.valueOf(isTv));
                entries[1] = new Pair("requested", requested);
                entries[2] = new Pair("actual", actual);
                entries[3] = new Pair("gpu", gpu);
                // The rate is rounded to the nearest integer, e.g. 59.94 becomes 60 and 90.4
                // becomes 90.
                entries[4] = new Pair("hz", Integer.valueOf(Math.round(refreshRate)));
                reportResult.success(MapsKt.mapOf(entries));
                return;
        }
    }

    /**
     * First-pass constructor: the gpu parameter is stored in actual and the activity in gpu.
     */
    public DeviceReport(MainActivity activity, Result callback, boolean isTv, String requested, String gpu, float refreshRate) {
        this.kind = 0;
        this.gpu = activity;
        this.callback = callback;
        this.isTv = isTv;
        this.requested = requested;
        this.actual = gpu;
        this.refreshRate = refreshRate;
    }
}
