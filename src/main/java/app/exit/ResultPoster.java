package app.exit;

import channel.MethodResult;

// Answers the result with the stored value; callers post it to the UI thread.
public final class ResultPoster implements Runnable {
    public final int kind;
    public final MethodResult callback;
    public final Object result;

    public ResultPoster(MethodResult methodResult, Object obj, int i) {
        this.kind = i;
        this.callback = methodResult;
        this.result = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Every kind answers the same way. BackgroundFetch uses 0 for the app list and 1 for the
        // proxy status.
        switch (kind) {
            case 0:
                MethodResult methodResult = this.callback;
                Object obj = this.result;
                // The stored value, null included, is passed on as it is. It runs on whichever
                // thread it was posted to.
                methodResult.success(obj);
                return;
            case 1:
                MethodResult methodResult2 = this.callback;
                Object obj2 = this.result;
                methodResult2.success(obj2);
                return;
            case 2:
                MethodResult methodResult3 = this.callback;
                Object obj3 = this.result;
                methodResult3.success(obj3);
                return;
            default:
                MethodResult methodResult4 = this.callback;
                Object obj4 = this.result;
                methodResult4.success(obj4);
                return;
        }
    }
}
