package app.webview;

import android.webkit.ValueCallback;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.TypeIntrinsics;

public final class ResultCallback implements ValueCallback {
    public final int kind;
    public final Function1 callback;

    public ResultCallback(Function1 fetchAccount, int i) {
        this.kind = i;
        this.callback = fetchAccount;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        switch (this.kind) {
            case 0:
                Boolean bool = (Boolean) obj;
                TypeIntrinsics.beforeCheckcastToFunctionOfArity(this.callback, 1);
                this.callback.invoke(ResultCompat.success(bool));
                return;
            default:
                String str = (String) obj;
                TypeIntrinsics.beforeCheckcastToFunctionOfArity(this.callback, 1);
                this.callback.invoke(ResultCompat.success(str));
                return;
        }
    }
}
