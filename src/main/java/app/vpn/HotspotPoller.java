package app.vpn;

import android.content.Context;

import captcha.HeadlessTask;

/**
 * While the hotspot proxy is enabled, starts a worker thread and reschedules itself every 10 seconds;
 * otherwise clears the scheduled flag and stops.
 */
public final class HotspotPoller implements Runnable {

    @Override
    public void run() {
        Context context = HotspotProxy.appContext;
        // A missing context counts as disabled. Clearing retryScheduled records that no further
        // run is posted.
        if (context == null || !HotspotProxy.INSTANCE.isEnabled(context)) {
            HotspotProxy.retryScheduled = false;
            return;
        }
        new Thread(new HeadlessTask(2), "sl2-hotspot").start();
        // Each tick starts a fresh worker thread, then reposts this runnable to run again 10000 ms
        // later.
        HotspotProxy.mainHandler.postDelayed(this, 10_000);
    }
}
