package app.exit;

import android.os.Handler;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Ref;

// Answers a raw DNS query once, on the handler's thread: kind 2 with the answer bytes, any other
// kind with null. The timeout runnable is removed from the handler first.
public final class DnsAnswerTask implements Runnable {
    public final int kind;
    public final Ref.BooleanRef answered;
    public final Handler handler;
    public final Runnable timeout;
    public final MethodChannel.Result callback;
    public final byte[] answer;

    public DnsAnswerTask(Ref.BooleanRef answered, Handler handler, Runnable timeout, MethodChannel.Result callback, byte[] answer, int kind) {
        this.kind = kind;
        this.answered = answered;
        this.handler = handler;
        this.timeout = timeout;
        this.callback = callback;
        this.answer = answer;
    }

    @Override
    public final void run() {
        // The timeout or an earlier answer may have replied already.
        if (answered.element) {
            return;
        }
        answered.element = true;
        handler.removeCallbacks(timeout);
        switch (kind) {
            case 2:
                callback.success(answer);
                return;
            default:
                callback.success(null);
                return;
        }
    }
}
