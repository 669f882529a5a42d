/*
 * Holds the process-wide link between an Android context, the core's per-app UID resolver and a
 * package-change receiver. register stores the context, installs the resolver in the core and
 * registers the receiver if none is set. unregister undoes all three, but only for the same
 * context instance that was last stored.
 */
package app.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import java.util.concurrent.atomic.AtomicReference;

import kotlin.jvm.internal.Intrinsics;

import slcore.Slcore;

public abstract class UidResolverSlot {
    /**
     * Context from the latest register call; unregister compares against it by identity.
     */
    public static final AtomicReference appContext = new AtomicReference(null);
    /**
     * The registered receiver, or null; later register calls skip registration while it is set.
     */
    public static final AtomicReference packageWatcher = new AtomicReference(null);

    public static void register(Context context, ConnectivityUidResolver resolver) {
        Intrinsics.checkNotNullParameter(resolver, "resolver");
        appContext.set(context);
        try {
            Slcore.setAppUidResolver(resolver);
        } catch (Throwable ignored) {
            Log.w("SlUidSlot", "setAppUidResolver failed: per-app RU hop off this session");
        }
        AtomicReference watcherSlot = packageWatcher;
        if (watcherSlot.get() == null) {
            SystemEventReceiver receiver = new SystemEventReceiver(0);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.intent.action.PACKAGE_ADDED");
            intentFilter.addAction("android.intent.action.PACKAGE_REMOVED");
            intentFilter.addAction("android.intent.action.PACKAGE_REPLACED");
            intentFilter.addAction("android.intent.action.PACKAGE_FULLY_REMOVED");
            // These package broadcasts carry a package: data URI, so without this scheme the
            // filter would match none of them.
            intentFilter.addDataScheme("package");
            try {
                // From Android 13, runtime registration takes an export flag; here the receiver is
                // registered as not exported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.getApplicationContext().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.getApplicationContext().registerReceiver(receiver, intentFilter);
                }
                // Stored only after registration succeeds, so a failed attempt is retried on the
                // next register.
                watcherSlot.set(receiver);
            } catch (Throwable ignored) {
                Log.w("SlUidSlot", "package watcher not registered: per-app uids stay frozen this session");
            }
        }
    }

    public static void unregister(Context context) {
        AtomicReference contextSlot;
        do {
            contextSlot = appContext;
            // Clears the slot only if it still holds this exact context; a newer register with a
            // different context keeps its state.
            if (contextSlot.compareAndSet(context, null)) {
                BroadcastReceiver receiver = (BroadcastReceiver) packageWatcher.getAndSet(null);
                if (receiver != null) {
                    try {
                        context.getApplicationContext().unregisterReceiver(receiver);
                    } catch (Throwable ignored) {
                    }
                }
                try {
                    Slcore.clearAppUidResolver();
                    return;
                } catch (Throwable ignored) {
                    return;
                }
            }
        } while (contextSlot.get() == context);
    }
}
