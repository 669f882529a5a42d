package app.webview;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Ref;

// Answers a failed raw DNS query with null once, on the handler's thread (kind 5): DnsConfigurer's
// null answer, after it removed the timeout runnable.
public final class DnsErrorTask implements Runnable {
    public final DnsConfigurer answer;

    public DnsErrorTask(Ref.BooleanRef answered, Handler handler, Runnable timeout, MethodChannel.Result callback, int kind) {
        this.answer = new DnsConfigurer(answered, handler, timeout, callback, null, kind);
    }

    @Override
    public final void run() {
        answer.run();
    }
}
