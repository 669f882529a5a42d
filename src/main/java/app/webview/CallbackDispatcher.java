package app.webview;

import android.os.Handler;
import android.util.Log;

import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

import slcore.Slcore;

import app.vpn.NetFacts;
import app.vpn.VpnState;

/**
 * Single callback whose behaviour depends on kind. Each case casts obj to its own expected type.
 */
public final class CallbackDispatcher implements Function1 {
    public final int kind;

    public CallbackDispatcher(int i) {
        this.kind = i;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            // Kinds 0 to 3 ignore their argument and return null.
            case 0:
                return null;
            case 1:
                return null;
            case 2:
                int i2 = WebViewClientHost.ID;
                return null;
            case 3:
                int i3 = FlutterWebView.DEFAULT_ID;
                return null;
            case 4:
                byte bByteValue = ((Byte) obj).byteValue();
                // Gives two lowercase hex digits per byte; for example, (byte) -1 becomes "ff".
                return String.format("%02x", Arrays.copyOf(new Object[] {Byte.valueOf(bByteValue)}, 1));
            case 5:
                Runnable runnable = (Runnable) obj;
                Intrinsics.checkNotNullParameter(runnable, "done");
                Handler handler = VpnState.mainHandler;
                // While VpnState.started is set, the proxy override is left alone and done runs
                // immediately. Otherwise done is passed to clearProxyOverride to run once the
                // override is cleared.
                if (VpnState.started) {
                    Log.w("Sl2Captcha", "капча: прокси входа занял WebView, его не трогаем");
                    runnable.run();
                } else {
                    ProxyController controller = ProxyController.getInstance();
                    Executor proxyExecutor = new exec.CallbackExecutor(2);
                    // Throws when the installed WebView lacks proxy override support; in that case
                    // done is never run.
                    if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                        throw new UnsupportedOperationException(
                                "This method is not supported by the current version of the framework and the current WebView APK");
                    }
                    controller.clearProxyOverride(proxyExecutor, runnable);
                }
                return Unit.INSTANCE;
            case 6:
                String str = (String) obj;
                Intrinsics.checkNotNullParameter(str, "s");
                StringBuilder sb = new StringBuilder();
                sb.append('\"');
                int length = str.length();
                for (int i4 = 0; i4 < length; i4++) {
                    char cCharAt = str.charAt(i4);
                    if (cCharAt == '\"') {
                        sb.append("\\\"");
                    } else if (cCharAt == '\\') {
                        sb.append("\\\\");
                    } else if (cCharAt < ' ') {
                        Object[] objArr = new Object[1];
                        objArr[0] = Integer.valueOf(cCharAt);
                        String str2 = String.format("\\u%04x", Arrays.copyOf(objArr, 1));
                        sb.append(str2);
                    } else {
                        sb.append(cCharAt);
                    }
                }
                sb.append('\"');
                String string = sb.toString();
                return string;
            case 7:
                File file = (File) obj;
                Intrinsics.checkNotNullParameter(file, "it");
                Slcore.setNativeCrashLogPath(file.getAbsolutePath());
                return Unit.INSTANCE;
            case 8:
                long jLongValue = ((Long) obj).longValue();
                try {
                    // A failure here is only logged, and the caller still receives Unit.INSTANCE.
                    Slcore.setCaptchaCooldownUntil(jLongValue);
                } catch (Throwable th) {
                    Log.w("Sl2Captcha", "setCaptchaCooldownUntil", th);
                }
                return Unit.INSTANCE;
            case 9:
                String str3 = (String) obj;
                Intrinsics.checkNotNullParameter(str3, "it");
                // Quoted and escaped as kind 6 does, so the events array stays valid JSON.
                return new CallbackDispatcher(6).invoke(str3);
            default:
                NetFacts netFacts = (NetFacts) obj;
                Intrinsics.checkNotNullParameter(netFacts, "it");
                // A reason is appended only when notVpn or internet is false. Otherwise the text
                // ends with ": ".
                return netFacts.describe()
                        + ": "
                        + (!netFacts.notVpn
                                ? "это VPN"
                                : !netFacts.internet ? "нет INTERNET" : "");
        }
    }
}
