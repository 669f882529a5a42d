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

/**
 * Copies the bundled geo files into filesDir/geo and hands the routing config to the core.
 */
public abstract class GeoDataInstaller {
    public static final List geoFiles = CollectionsKt.listOf(new String[]{"geoip.dat", "geosite.dat"});

    public static void applyRouting(Context context, String str) {
        Intrinsics.checkNotNullParameter(str, "routingJson");
        try {
            // The geo directory is prepared and set before the routing config is applied.
            Slcore.setGeoDataDir(geoDataDir(context).getAbsolutePath());
        } catch (Throwable th) {
            Log.w("Sl2Routing", "setGeoDataDir failed");
        }
        try {
            Slcore.setRoutingConfig(str);
        } catch (Throwable th2) {
            Log.w("Sl2Routing", "setRoutingConfig refused: " + th2.getMessage());
            try {
                // A refused config is followed by an empty one instead of leaving the refused call
                // as the last word.
                Slcore.setRoutingConfig("");
            } catch (Throwable th3) {
            }
        }
    }

    /**
     * Returns the directory even when copies fail; failures are only logged.
     */
    public static File geoDataDir(Context context) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        File file = new File(context.getFilesDir(), "geo");
        file.mkdirs();
        for (String str : (List<String>) geoFiles) {
            File file2 = new File(file, str);
            // Files with a checksum marker are left untouched
            if (!new File(file, str + ".sha256").exists()) {
                try {
                    AssetFileDescriptor openFd = context.getAssets().openFd("geo/" + str);
                    long length;
                    try {
                        length = openFd.getLength();
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(openFd, th);
                        throw th;
                    }
                    openFd.close();
                    // Already copied when the size matches the asset
                    if (file2.length() == length) {
                        continue;
                    }
                } catch (Throwable th) {
                }
                try {
                    // Copying to a .tmp file and renaming keeps a partial copy from appearing
                    // under the real name. If the rename fails, the temp file is removed and the
                    // old file stays.
                    File file3 = new File(file, str + ".tmp");
                    InputStream open = context.getAssets().open("geo/" + str);
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(file3);
                        try {
                            Intrinsics.checkNotNull(open);
                            ByteStreamsKt.copyTo(open, fileOutputStream, 8192);
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(fileOutputStream, th);
                            throw th;
                        }
                        fileOutputStream.close();
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(open, th);
                        throw th;
                    }
                    open.close();
                    if (!file3.renameTo(file2)) {
                        file3.delete();
                    }
                    continue;
                } catch (Throwable th2) {
                }
                // Reached only when the copy threw.
                Log.w("Sl2Routing", "geo copy failed: " + str);
            }
        }
        return file;
    }
}
