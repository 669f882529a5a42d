/*
 * Maps network connections and package names to Android app UIDs for the core's AppUidResolver
 * interface, using the application context's ConnectivityManager and PackageManager. Both lookups
 * return -1 whenever no answer can be had, so the caller gets a sentinel instead of an exception.
 */
package app.vpn;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import kotlin.text.StringsKt;
import slcore.AppUidResolver;

/** slcore.AppUidResolver backed by ConnectivityManager.getConnectionOwnerUid (API 29+). */
public final class ConnectivityUidResolver implements AppUidResolver {
    public final Context appContext;
    public final ConnectivityManager connectivityManager;

    /**
     * Keeps the application context rather than the one passed in; getSystemService may give null,
     * which ownerUid checks before use.
     */
    public ConnectivityUidResolver(Context context) {
        Context applicationContext = context.getApplicationContext();
        this.appContext = applicationContext;
        this.connectivityManager = applicationContext.getSystemService(ConnectivityManager.class);
    }

    @Override
    public final long ownerUid(long protocol, String srcIP, long srcPort, String dstIP, long dstPort) {
        // getConnectionOwnerUid exists only from API 29 (Q), so older devices fall through to -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ConnectivityManager cm = this.connectivityManager;
            if (cm != null) {
                try {
                    // The long arguments are narrowed to int, and an unparsable IP makes
                    // InetAddress.getByName throw, which the catch turns into -1.
                    return cm.getConnectionOwnerUid((int)protocol, new InetSocketAddress(InetAddress.getByName(srcIP), (int)srcPort), new InetSocketAddress(InetAddress.getByName(dstIP), (int)dstPort));
                }
                catch (Throwable unused) {
                    return -1L;
                }
            }
        }
        return -1L;
    }

    @Override
    public final long uidForPackage(String pkg) {
        // Surrounding whitespace is trimmed first; an empty or blank name returns -1 without
        // asking PackageManager.
        CharSequence packageName = StringsKt.trim((CharSequence) pkg);
        if (packageName.toString().length() != 0) {
            try {
                // A package that is not installed throws NameNotFoundException, caught below as
                // -1.
                return this.appContext.getPackageManager().getPackageUid(packageName.toString(), 0);
            }
            catch (Throwable unused) {
                return -1L;
            }
        }
        return -1L;
    }
}
