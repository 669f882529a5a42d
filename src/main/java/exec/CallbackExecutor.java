package exec;

import java.util.concurrent.Executor;

/**
 * Executor handed to system and WebView callbacks. Kind 2 runs the done callbacks of the proxy
 * override (CaptchaProxy waits for them on a latch, also from the main thread), kind 3 the
 * tethering callback, kind 5 the listener of the login proxy override. Every kind runs the
 * command inline on the calling thread: none of them may wait for a main-thread post.
 */
public final class CallbackExecutor implements Executor {
    public final int kind;

    public CallbackExecutor(int kind) {
        this.kind = kind;
    }

    @Override
    public final void execute(Runnable command) {
        command.run();
    }
}
