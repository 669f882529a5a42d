/*
 * Adapts a WebView ValueCallback to a one-argument function. Kind 0 casts the received value to
 * Boolean and every other kind casts it to String. Either way the value is wrapped with
 * ResultCompat.success and passed to callback, and nothing is returned to the WebView.
 */
package app.webview;

import android.webkit.ValueCallback;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.TypeIntrinsics;

public final class ResultCallback implements ValueCallback {
    public final int kind;
    public final Function1 callback;

    public ResultCallback(Function1 callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        switch (this.kind) {
            case 0:
                Boolean flag = (Boolean) obj;
                TypeIntrinsics.beforeCheckcastToFunctionOfArity(this.callback, 1);
                this.callback.invoke(ResultCompat.success(flag));
                return;
            default:
                String text = (String) obj;
                TypeIntrinsics.beforeCheckcastToFunctionOfArity(this.callback, 1);
                this.callback.invoke(ResultCompat.success(text));
                return;
        }
    }
}
