package app.exit;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Ref;

// Answers a failed raw DNS query with null once, on the handler's thread (kind 5): DnsAnswerTask's
// null answer, after it removed the timeout runnable.
public final class DnsErrorTask implements Runnable {
    public final DnsAnswerTask answer;

    public DnsErrorTask(Ref.BooleanRef answered, Handler handler, Runnable timeout, MethodChannel.Result callback, int kind) {
        this.answer = new DnsAnswerTask(answered, handler, timeout, callback, null, kind);
    }

    @Override
    public final void run() {
        answer.run();
    }
}
