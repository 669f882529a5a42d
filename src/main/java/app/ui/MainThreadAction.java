package app.ui;

import android.util.Log;

import androidx.webkit.ProxyController;

import exec.CallbackExecutor;

// Main-thread work chosen by kind: 5 clears the WebView proxy override of the login tunnel,
// 6 is its done callback.
public final class MainThreadAction implements Runnable {
    public final int kind;

    public MainThreadAction(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 5:
                // Callers post this only where PROXY_OVERRIDE is supported.
                ProxyController.getInstance().clearProxyOverride(new CallbackExecutor(2), new MainThreadAction(6));
                return;
            default:
                Log.i("Sl2Captcha", "прокси входа снят с WebView");
                return;
        }
    }
}
