package app.vpn;

import android.app.Activity;

import xyz.telvotra.app.MainActivity;

/**
 * Pairs a screen with its event channel; VpnState keeps one per messenger.
 */
public final class ActivityBinding {
    public final Activity activity;
    public final A0.N_2 eventSink;

    public ActivityBinding(MainActivity activity, A0.N_2 eventSink) {
        e1.g_2.e(activity, "activity");
        this.activity = activity;
        this.eventSink = eventSink;
    }
}
