package app.webview;

import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

import org.chromium.support_lib_boundary.ProxyControllerBoundaryInterface;

import slcore.Slcore;

import app.vpn.NetFacts;
import app.vpn.VpnState;

/**
 * Single callback whose behaviour depends on kind. Each case casts obj to its own expected type.
 */
public final class CallbackDispatcher implements d1.l_2 {
    public final int kind;

    public CallbackDispatcher(int i) {
        this.kind = i;
    }

    @Override
    public final Object g(Object obj) {
        switch (this.kind) {
            // Kinds 0 to 3 ignore their argument and return null.
            case 0:
                return null;
            case 1:
                int i = CallbackIds.ID;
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
                e1.g_2.e(runnable, "done");
                Handler handler = VpnState.mainHandler;
                // While VpnState.started is set, the proxy override is left alone and done runs
                // immediately. Otherwise done is passed to clearProxyOverride to run once the
                // override is cleared.
                if (VpnState.started) {
                    Log.w("Sl2Captcha", "капча: прокси входа занял WebView, его не трогаем");
                    runnable.run();
                } else {
                    N.l_2.g();
                    N.l_2 controller = S.b_2.a;
                    L.d_2 proxyExecutor = new L.d_2(2);
                    // Throws when the installed WebView lacks proxy override support; in that case
                    // done is never run.
                    if (!T.j_2.a.b()) {
                        throw new UnsupportedOperationException(
                                "This method is not supported by the current version of the framework and the current WebView APK");
                    }
                    // The proxy controller is fetched once and then reused from controller.f.
                    if (((ProxyControllerBoundaryInterface) controller.f) == null) {
                        controller.f = T.l_2.a_3.getProxyController();
                    }
                    ((ProxyControllerBoundaryInterface) controller.f)
                            .clearProxyOverride(runnable, proxyExecutor);
                }
                return T0.g_2.a;
            case 6:
                String str = (String) obj;
                e1.g_2.e(str, "s");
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
                e1.g_2.e(file, "it");
                Slcore.setNativeCrashLogPath(file.getAbsolutePath());
                return T0.g_2.a;
            case 8:
                long jLongValue = ((Long) obj).longValue();
                try {
                    // A failure here is only logged, and the caller still receives T0.g_2.a.
                    Slcore.setCaptchaCooldownUntil(jLongValue);
                } catch (Throwable th) {
                    Log.w("Sl2Captcha", "setCaptchaCooldownUntil", th);
                }
                return T0.g_2.a;
            case 9:
                String str3 = (String) obj;
                e1.g_2.e(str3, "it");
                // Unlike kind 6, nothing is escaped: quotes inside str pass through unchanged.
                return "\"" + str3 + "\"";
            default:
                NetFacts netFacts = (NetFacts) obj;
                e1.g_2.e(netFacts, "it");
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
