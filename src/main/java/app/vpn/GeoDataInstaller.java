/*
 * Installs the bundled geoip and geosite data files into app storage, then hands the core their
 * directory and a routing configuration. geoDataDir copies each asset under "geo/" into
 * filesDir/geo when needed and returns that directory even when a copy fails. applyRouting calls
 * geoDataDir first, so the core has the data path before the routing JSON is applied.
 */
package app.vpn;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import slcore.Slcore;

public abstract class GeoDataInstaller {
    /**
     * Asset names copied by geoDataDir; each is also used as the file name in the target
     * directory.
     */
    public static final List geoFiles = CollectionsKt.listOf(new String[]{"geoip.dat", "geosite.dat"});

    public static void applyRouting(Context context, String routingJson) {
        Intrinsics.checkNotNullParameter(routingJson, "routingJson");
        try {
            Slcore.setGeoDataDir(geoDataDir(context).getAbsolutePath());
        } catch (Throwable ignored) {
            Log.w("Sl2Routing", "setGeoDataDir failed");
        }
        // When the core rejects the JSON, it is given an empty config instead, and a failure there
        // is ignored.
        try {
            Slcore.setRoutingConfig(routingJson);
        } catch (Throwable error) {
            Log.w("Sl2Routing", "setRoutingConfig refused: " + error.getMessage());
            try {
                Slcore.setRoutingConfig("");
            } catch (Throwable ignored) {
            }
        }
    }

    public static File geoDataDir(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        File dir = new File(context.getFilesDir(), "geo");
        dir.mkdirs();
        for (String name : (List<String>) geoFiles) {
            File target = new File(dir, name);
            // Files with a checksum marker are left untouched
            if (!new File(dir, name + ".sha256").exists()) {
                try {
                    // openFd throws for assets stored compressed; the catch below then skips the
                    // size check and goes straight to copying.
                    AssetFileDescriptor fd = context.getAssets().openFd("geo/" + name);
                    long length;
                    try {
                        length = fd.getLength();
                    } catch (Throwable t) {
                        CloseableKt.closeFinally(fd, t);
                        throw t;
                    }
                    fd.close();
                    // Already copied when the size matches the asset
                    if (target.length() == length) {
                        // A missing target reports length 0, so it is copied unless the asset is
                        // empty; an earlier partial copy of a different size is replaced.
                        continue;
                    }
                } catch (Throwable ignored) {
                }
                try {
                    // Writing to a .tmp sibling and then renaming means an interrupted copy leaves
                    // the target itself untouched.
                    File tmp = new File(dir, name + ".tmp");
                    InputStream open = context.getAssets().open("geo/" + name);
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(tmp);
                        try {
                            Intrinsics.checkNotNull(open);
                            ByteStreamsKt.copyTo(open, fileOutputStream, 8192);
                        } catch (Throwable t) {
                            CloseableKt.closeFinally(fileOutputStream, t);
                            throw t;
                        }
                        fileOutputStream.close();
                    } catch (Throwable t) {
                        CloseableKt.closeFinally(open, t);
                        throw t;
                    }
                    open.close();
                    // If the rename fails, the temp file is removed and the loop moves on without
                    // logging.
                    if (!tmp.renameTo(target)) {
                        tmp.delete();
                    }
                    continue;
                } catch (Throwable ignored) {
                }
                // Reached only when opening or copying the asset threw.
                Log.w("Sl2Routing", "geo copy failed: " + name);
            }
        }
        return dir;
    }
}
