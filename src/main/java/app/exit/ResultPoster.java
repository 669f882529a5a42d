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
        this.result = result;
    }

    @Override
    public final void run() {
        // Every kind answers the same way. BackgroundFetch uses 0 for the app list and 1 for the
        // proxy status.
        switch (kind) {
            case 0:
                Result methodResult = this.callback;
                Object obj = this.result;
                // The stored value, null included, is passed on as it is. It runs on whichever
                // thread it was posted to.
                methodResult.success(obj);
                return;
            case 1:
                Result methodResult2 = this.callback;
                Object obj2 = this.result;
                methodResult2.success(obj2);
                return;
            case 2:
                Result methodResult3 = this.callback;
                Object obj3 = this.result;
                methodResult3.success(obj3);
                return;
            default:
                Result methodResult4 = this.callback;
                Object obj4 = this.result;
                methodResult4.success(obj4);
                return;
        }
    }
}
