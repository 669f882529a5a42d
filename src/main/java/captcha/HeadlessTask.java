package captcha;

import android.content.Context;
import android.util.Log;

import app.vpn.HotspotProxy;

/**
 * Work without a screen, chosen by kind: 1 and 2 align the hotspot proxy (on the "sl2-hotspot"
 * thread), 6 runs on the main thread when the screen turns on, 7 is the listener of the login
 * proxy override.
 */
public final class HeadlessTask implements Runnable {
    public final int kind;

    public HeadlessTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
            case 2:
                HotspotProxy.INSTANCE.refresh();
                return;
            case 6: {
                // The hotspot poller runs on the main looper, which stands still while the device
                // sleeps; on screen-on the proxy is aligned at once. Does nothing while the mode is
                // off or before the first start saved the context.
                Context ctx = HotspotProxy.appContext;
                if (ctx != null) {
                    HotspotProxy.start(ctx);
                }
                return;
            }
            default:
                // The counterpart of MainThreadAction 6, which reports the override cleared.
                Log.i("Sl2Captcha", "прокси входа поставлен на WebView");
                return;
        }
    }
}
