/*
 * Carries a value and a Flutter result to another thread and answers the result there. Every kind
 * makes the same call, so kind only distinguishes call sites.
 */
package app.exit;

import io.flutter.plugin.common.MethodChannel.Result;

// Answers the result with the stored value; callers post it to the UI thread.
public final class ResultPoster implements Runnable {
    public final int kind;
    public final Result callback;
    public final Object result;

    public ResultPoster(Result callback, Object result, int kind) {
        this.kind = kind;
        this.callback = callback;
        // Whatever is stored here, including null, is later passed to success unchanged.
        this.result = result;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                this.callback.success(this.result);
                return;
            case 1:
                this.callback.success(this.result);
                return;
            case 2:
                this.callback.success(this.result);
                return;
            default:
                this.callback.success(this.result);
                return;
        }
    }
}
