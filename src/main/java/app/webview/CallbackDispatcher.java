/*
 * Implements a one-argument function whose behavior is fixed by the integer kind given at
 * construction. invoke switches on kind, casts its argument to the type that branch expects, and
 * returns either a value or Unit.INSTANCE. Kinds 0 to 3 ignore the argument and return null. Kinds
 * 4, 6, 9 and the default branch build text, while kinds 5, 7 and 8 act on the WebView proxy
 * override or the native Slcore library. Kind 9 builds a second dispatcher of kind 6, so the two
 * always escape text the same way.
 */
package app.webview;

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

public final class CallbackDispatcher implements Function1 {
    /**
     * Set once and never reassigned. Any value outside 0 to 9 selects the default branch, which
     * expects a NetFacts argument.
     */
    public final int kind;

    public CallbackDispatcher(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                return null;
            case 1:
                return null;
            case 2:
                return null;
            case 3:
                return null;
            case 4:
                // Kind 4 expects a Byte and yields two lowercase hex digits. A negative byte is
                // formatted as its unsigned value, so (byte) -1 gives ff and 10 gives 0a.
                byte value = ((Byte) obj).byteValue();
                return String.format("%02x", Arrays.copyOf(new Object[] {Byte.valueOf(value)}, 1));
            case 5:
                Runnable done = (Runnable) obj;
                Intrinsics.checkNotNullParameter(done, "done");
                // While VpnState.authProxyActive is set, the proxy override is left alone and done runs
                // immediately. Otherwise done is passed to clearProxyOverride to run once the
                // override is cleared.
                if (VpnState.authProxyActive) {
                    Log.w("Sl2Captcha", "капча: прокси входа занял WebView, его не трогаем");
                    done.run();
                } else {
                    ProxyController controller = ProxyController.getInstance();
                    Executor proxyExecutor = new exec.CallbackExecutor(2);
                    // Without PROXY_OVERRIDE support this throws, and done is then never run.
                    if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
                        throw new UnsupportedOperationException(
                                "This method is not supported by the current version of the framework and the current WebView APK");
                    }
                    controller.clearProxyOverride(proxyExecutor, done);
                }
                // Both paths return at once. On the clear path, done may still be pending on the
                // executor when invoke returns.
                return Unit.INSTANCE;
            case 6:
                String s = (String) obj;
                Intrinsics.checkNotNullParameter(s, "s");
                StringBuilder sb = new StringBuilder();
                sb.append('\"');
                int length = s.length();
                for (int i = 0; i < length; i++) {
                    char c = s.charAt(i);
                    if (c == '\"') {
                        sb.append("\\\"");
                    } else if (c == '\\') {
                        sb.append("\\\\");
                    } else if (c < ' ') {
                        Object[] args = new Object[1];
                        args[0] = Integer.valueOf(c);
                        String escape = String.format("\\u%04x", Arrays.copyOf(args, 1));
                        sb.append(escape);
                    } else {
                        sb.append(c);
                    }
                }
                sb.append('\"');
                return sb.toString();
            case 7:
                File file = (File) obj;
                Intrinsics.checkNotNullParameter(file, "it");
                // A relative File is resolved against the process working directory before the
                // path reaches native code.
                Slcore.setNativeCrashLogPath(file.getAbsolutePath());
                return Unit.INSTANCE;
            case 8:
                // The cast and unboxing sit outside the try, so a null or non-Long argument still
                // throws.
                long until = ((Long) obj).longValue();
                try {
                    // A failure here is only logged, and the caller still receives Unit.INSTANCE.
                    Slcore.setCaptchaCooldownUntil(until);
                } catch (Throwable error) {
                    Log.w("Sl2Captcha", "setCaptchaCooldownUntil", error);
                }
                return Unit.INSTANCE;
            case 9:
                String text = (String) obj;
                Intrinsics.checkNotNullParameter(text, "it");
                // Quoted and escaped as kind 6 does, so the events array stays valid JSON.
                return new CallbackDispatcher(6).invoke(text);
            default:
                // The default branch checks notVpn before internet. notVpn false gives "это VPN".
                // notVpn true with internet false gives "нет INTERNET". With both true, the result
                // ends in a colon and a space.
                NetFacts netFacts = (NetFacts) obj;
                Intrinsics.checkNotNullParameter(netFacts, "it");
                return netFacts.describe()
                        + ": "
                        + (!netFacts.notVpn
                                ? "это VPN"
                                : !netFacts.internet ? "нет INTERNET" : "");
        }
    }
}
