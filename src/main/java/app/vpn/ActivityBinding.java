/*
 * Pairs a screen's activity with the channel that receives its VPN events; VpnState keeps one per
 * messenger and swaps them in when that screen takes over.
 */
package app.vpn;

import android.app.Activity;

import xyz.telvotra.app.MainActivity;

import io.flutter.plugin.common.MethodChannel;
import kotlin.jvm.internal.Intrinsics;

public final class ActivityBinding {
    public final Activity activity;
    public final MethodChannel eventSink;

    public ActivityBinding(MainActivity activity, MethodChannel eventSink) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.activity = activity;
        this.eventSink = eventSink;
    }
}
