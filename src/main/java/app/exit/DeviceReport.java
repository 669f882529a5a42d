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
    /**
     * The gpu field holds the MainActivity in a kind 0 object and the GPU string in a kind 1
     * object. Which one depends on the constructor used.
     */
    public final int kind;
    public final Result callback;
    public final boolean verbose;
    public final String requested;
    public final String actual;
    public final Object gpu;
    public final float refreshRate;

    /**
     * Builds a kind 1 object that answers the report.
     */
    public DeviceReport(Result methodResult, boolean z, String str, String str2, String str3, float f) {
        this.kind = 1;
        this.callback = methodResult;
        this.verbose = z;
        this.requested = str;
        this.actual = str2;
        this.gpu = str3;
        this.refreshRate = f;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String parse;
        switch (kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.gpu;
                Result methodResult = this.callback;
                boolean z = this.verbose;
                String str = this.requested;
                String str2 = this.actual;
                float f = this.refreshRate;
                try {
                    // Raw format gives message text only. -d dumps and exits, so parsing reaches
                    // the end of the stream.
                    InputStream inputStream = new ProcessBuilder("logcat", "-d", "-v", "raw", "--pid=" + android.os.Process.myPid()).redirectErrorStream(true).start().getInputStream();
                    Closeable closeable = new BufferedReader(new InputStreamReader(inputStream, Charsets.UTF_8), 8192);
                    try {
                        parse = LogParser.parse(TextStreamsKt.lineSequence((BufferedReader) closeable), Build.VERSION.SDK_INT);
                    } catch (Throwable th) {
                        // The reader is closed with the pending throwable, then rethrown. The
                        // outer catch turns it into "unknown".
                        CloseableKt.closeFinally(closeable, th);
                        throw th;
                    }
                    closeable.close();
                } catch (Throwable unused) {
                    // Any failure, including a failed logcat launch, reports "unknown".
                    parse = "unknown";
                }
                // In a kind 0 object this.actual holds the GPU text. Here it moves into the gpu
                // slot, and the parsed text becomes actual.
                mainActivity.runOnUiThread(new DeviceReport(methodResult, z, str, parse, str2, f));
                return;
            default:
                Result methodResult2 = this.callback;
                boolean z2 = this.verbose;
                String str4 = this.requested;
                String str5 = this.actual;
                String str6 = (String) this.gpu;
                float f2 = this.refreshRate;
                Pair[] namedValueArr = new Pair[5];
                namedValueArr[0] = new Pair("tv", Boolean.valueOf(z2));
                namedValueArr[1] = new Pair("requested", str4);
                namedValueArr[2] = new Pair("actual", str5);
                namedValueArr[3] = new Pair("gpu", str6);
                // Rounded to the nearest whole hertz, e.g. 59.94 gives 60 and 119.5 gives 120.
                namedValueArr[4] = new Pair("hz", Integer.valueOf(Math.round(f2)));
                methodResult2.success(MapsKt.mapOf(namedValueArr));
                return;
        }
    }

    /**
     * Builds a kind 0 object. The activity is stored in the gpu field.
     */
    public DeviceReport(MainActivity mainActivity, Result methodResult, boolean z, String str, String str2, float f) {
        this.kind = 0;
        this.gpu = mainActivity;
        this.callback = methodResult;
        this.verbose = z;
        this.requested = str;
        this.actual = str2;
        this.refreshRate = f;
    }
}
