/*
 * Broadcast receiver with two roles chosen by kind. Kind 0 asks Slcore to forget its app UIDs and
 * ignores any error. Any other kind stores, through ExitCountTracker and the application context,
 * whether the broadcast was a screen-on action. On screen-on it also posts HeadlessTask(6) to the
 * main thread.
 */
package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import slcore.Slcore;

import captcha.HeadlessTask;
import app.exit.ExitCountTracker;

import kotlin.jvm.internal.Intrinsics;

public final class SystemEventReceiver extends BroadcastReceiver {
    public final int kind;

    public SystemEventReceiver(int kind) {
        super();
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0: {
                try {
                    Slcore.forgetAppUids();
                } catch (Throwable ignored) {}
                return;
            }
            default: {
                Intrinsics.checkNotNullParameter(context, "c");
                Intrinsics.checkNotNullParameter(intent, "i");
                // Any action other than SCREEN_ON, screen-off included, is stored as false.
                boolean screenOn = Intrinsics.areEqual(intent.getAction(), "android.intent.action.SCREEN_ON");
                Context applicationContext = context.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                ExitCountTracker.setScreenFlag(applicationContext, screenOn);
                if (screenOn) {
                    VpnState.mainHandler.post(new HeadlessTask(6));
                }
                return;
            }
        }
    }
}
