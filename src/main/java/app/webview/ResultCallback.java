package app.webview;

import android.webkit.ValueCallback;

public final class ResultCallback implements ValueCallback {
    public final int kind;
    public final d1.l_2 callback;

    public ResultCallback(d1.l_2 fetchAccount, int i) {
        this.kind = i;
        this.callback = fetchAccount;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        switch (this.kind) {
            case 0:
                Boolean bool = (Boolean) obj;
                e1.r_2.a(1, this.callback);
                this.callback.g(new T0.d_2(bool));
                return;
            default:
                String str = (String) obj;
                e1.r_2.a(1, this.callback);
                this.callback.g(new T0.d_2(str));
                return;
        }
    }
}
