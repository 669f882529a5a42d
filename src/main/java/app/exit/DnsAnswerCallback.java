package app.exit;

import app.webview.DnsConfigurer;
import app.webview.DnsErrorTask;

import io.flutter.plugin.common.MethodChannel.Result;

import android.net.DnsResolver;
import android.os.Handler;

import kotlin.jvm.internal.Ref;

// Hands DNS answers and errors over to the handler's thread.
public final class DnsAnswerCallback implements DnsResolver.Callback {
    public final Handler handler;
    public final Ref.BooleanRef executor;
    public final Runnable answerSink;
    public final Result callback;

    public DnsAnswerCallback(Handler handler, Ref.BooleanRef boolRef, Runnable callbackTask, Result methodResult) {
        this.handler = handler;
        this.executor = boolRef;
        this.answerSink = callbackTask;
        this.callback = methodResult;
    }

    /**
     * The raw answer bytes go to DnsConfigurer on the handler's thread. The rcode i is not passed
     * on.
     */
    public final void onAnswer(Object obj, int i) {
        byte[] bArr = (byte[]) obj;
        this.handler.post(new DnsConfigurer(this.executor, this.handler, this.answerSink, this.callback, bArr, 2));
    }

    public final void onError(DnsResolver.DnsException dnsException) {
        // The exception itself is dropped. DnsErrorTask gets only the shared state and the result.
        this.handler.post(new DnsErrorTask(this.executor, this.handler, this.answerSink, this.callback, 5));
    }
}
