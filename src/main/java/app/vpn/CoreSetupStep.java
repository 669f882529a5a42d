package app.vpn;

import android.util.Log;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import slcore.Slcore;

/**
 * Setup steps of the core on its data dir (the app's filesDir), run once by SlcoreBridge.init:
 * kind 2 points the core at the geo data dir (filesDir/geo, the one GeoDataInstaller fills),
 * kind 3 gives it the empty routing config until a connect or setRoutingConfig brings one.
 */
public final class CoreSetupStep implements Function1 {
    public final int kind;

    public CoreSetupStep(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object arg) {
        File dir = (File) arg;
        Intrinsics.checkNotNullParameter(dir, "dir");
        switch (kind) {
            case 2: {
                File geo = new File(dir, "geo");
                geo.mkdirs();
                try {
                    Slcore.setGeoDataDir(geo.getAbsolutePath());
                } catch (Throwable ignored) {
                    Log.w("Sl2Routing", "setGeoDataDir failed");
                }
                return Unit.INSTANCE;
            }
            default:
                try {
                    Slcore.setRoutingConfig("");
                } catch (Throwable t) {
                    Log.w("Sl2Routing", "setRoutingConfig refused: " + t.getMessage());
                }
                return Unit.INSTANCE;
        }
    }
}
