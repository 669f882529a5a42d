package app.exit;

import io.flutter.plugin.common.MethodChannel.Result;

import android.net.DnsResolver;
import android.os.Handler;

import kotlin.jvm.internal.Ref;

// Hands DNS answers and errors over to the handler's thread.
public final class DnsAnswerCallback implements DnsResolver.Callback {
    public final Handler handler;
    public final Ref.BooleanRef answered;
    public final Runnable timeout;
    public final Result callback;

    public DnsAnswerCallback(Handler handler, Ref.BooleanRef answered, Runnable timeout, Result callback) {
        this.handler = handler;
        this.answered = answered;
        this.timeout = timeout;
        this.callback = callback;
    }

    /**
     * The raw answer bytes go to DnsAnswerTask on the handler's thread. The rcode value is not passed
     * on.
     */
    public final void onAnswer(Object answer, int rcode) {
        byte[] answerBytes = (byte[]) answer;
        this.handler.post(new DnsAnswerTask(this.answered, this.handler, this.timeout, this.callback, answerBytes, 2));
    }

    public final void onError(DnsResolver.DnsException dnsException) {
        // The exception itself is dropped. DnsErrorTask gets only the shared state and the result.
        this.handler.post(new DnsErrorTask(this.answered, this.handler, this.timeout, this.callback, 5));
    }
}
