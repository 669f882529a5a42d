// Stands in for the WebView plugin's core (webview_flutter_android), which no reachable registry serves.
package app.webview;

import java.util.List;

import io.flutter.plugin.common.BasicMessageChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Dart's reply to a callback sent on a pigeon channel, chosen by kind: 1 =
 * DownloadListener.onDownloadStart, 3 = WebView.onScrollChanged, 6 = JavaScriptChannel.postMessage,
 * 26 = WebViewClient.onReceivedClientCertRequest, 27 = WebViewClient.requestLoading. A list of more
 * than one element is an error, any other list a success, and anything else means the channel had
 * no listener. The outcome goes to the callback as a kotlin.Result.
 */
public final class ReplyCallback implements BasicMessageChannel.Reply<Object> {
    public final int kind;
    public final Function1 callback;

    public ReplyCallback(int i, Function1 callback) {
        this.kind = i;
        this.callback = callback;
    }

    private String channelName() {
        switch (this.kind) {
            case 1:
                return "dev.flutter.pigeon.webview_flutter_android.DownloadListener.onDownloadStart";
            case 3:
                return "dev.flutter.pigeon.webview_flutter_android.WebView.onScrollChanged";
            case 6:
                return "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage";
            case 26:
                return "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedClientCertRequest";
            default:
                return "dev.flutter.pigeon.webview_flutter_android.WebViewClient.requestLoading";
        }
    }

    @Override
    public void reply(Object reply) {
        Object result;
        if (reply instanceof List) {
            List list = (List) reply;
            if (list.size() > 1) {
                result = ResultCompat.failure(new PigeonError(
                        (String) list.get(0), (String) list.get(1), list.size() > 2 ? (String) list.get(2) : null));
            } else {
                result = ResultCompat.success(Unit.INSTANCE);
            }
        } else {
            result = ResultCompat.failure(new PigeonError(
                    "channel-error", "Unable to establish connection on channel: '" + channelName() + "'.", ""));
        }
        this.callback.invoke(result);
    }
}
