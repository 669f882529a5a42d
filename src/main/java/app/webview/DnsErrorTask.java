package app.webview;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Ref;

// Answers a failed raw DNS query with null once, on the handler's thread (kind 5), after
// removing the timeout runnable.
public final class DnsErrorTask implements Runnable {
    public final int kind;
    public final Ref.BooleanRef answered;
    public final Handler handler;
    public final Runnable timeout;
    public final MethodChannel.Result callback;

    public DnsErrorTask(Ref.BooleanRef answered, Handler handler, Runnable timeout, MethodChannel.Result callback, int kind) {
        this.kind = kind;
        this.answered = answered;
        this.handler = handler;
        this.timeout = timeout;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // The timeout or the answer may have replied already.
        if (answered.element) {
            return;
        }
        answered.element = true;
        handler.removeCallbacks(timeout);
        callback.success(null);
    }
}
