package logging;

import android.util.Log;

import app.vpn.SlcoreBridge;

/**
 * Runs on the daemon thread "sl2-golog" and writes the core's queued log lines to the Android log
 * with the tag "SlGo". It runs for the life of the process; an interrupt ends it.
 */
public final class LogPump implements Runnable {
    public final int kind;

    public LogPump(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        try {
            while (true) {
                String line = SlcoreBridge.logSink.queue.take();
                Log.i("SlGo", line);
            }
        } catch (InterruptedException ignored) {
        }
    }
}
