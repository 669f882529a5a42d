package app.webview;

import android.util.Log;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import exec.CallbackExecutor;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import app.vpn.VpnState;

/**
 * Main-thread step of CaptchaProxy.acquire, run through CallbackTask kind 5 with the Runnable that
 * finishes the wait. Kind 1 points the WebView at the captcha proxy; the counterpart of
 * CallbackDispatcher kind 5, which clears the override.
 */
public final class CaptchaTask implements Function1 {
    public final int kind;
    // Set to true when the login proxy already holds the WebView and the override is left alone.
    public final Ref.BooleanRef loginProxyHolds;
    public final ProxyConfig proxyConfig;

    public CaptchaTask(int kind, Ref.BooleanRef loginProxyHolds, ProxyConfig proxyConfig) {
        this.kind = kind;
        this.loginProxyHolds = loginProxyHolds;
        this.proxyConfig = proxyConfig;
    }

    @Override
    public final Object invoke(Object obj) {
        Runnable done = (Runnable) obj;
        Intrinsics.checkNotNullParameter(done, "done");
        if (VpnState.authProxyActive) {
            Log.w("Sl2Captcha", "капча: прокси входа занял WebView, его не трогаем");
            this.loginProxyHolds.element = true;
            done.run();
        } else {
            // Throws when the installed WebView lacks proxy override support; in that case done
            // is never run.
            if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                throw new UnsupportedOperationException(
                        "This method is not supported by the current version of the framework and the current WebView APK");
            }
            ProxyController.getInstance().setProxyOverride(this.proxyConfig, new CallbackExecutor(2), done);
        }
        return Unit.INSTANCE;
    }
}
