package app.vpn;

import android.net.TetheringInterface;
import android.net.TetheringManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import kotlin.collections.CollectionsKt;

// Keeps HotspotProxy's set of tethered interface names (lower-cased) in step with the
// system's tethering callback.
public final class TetheredInterfaceListener implements TetheringManager.TetheringEventCallback {

    @Override
    public void onTetheredInterfacesChanged(Set<TetheringInterface> interfaces) {
        ArrayList<String> names = new ArrayList<>();
        for (TetheringInterface intf : interfaces) {
            String name = intf.getInterface();
            // Interfaces with no name are dropped. Locale.ROOT keeps the lower-casing independent
            // of the device locale, e.g. the Turkish dotless i.
            String lower = name != null ? name.toLowerCase(Locale.ROOT) : null;
            if (lower != null) {
                names.add(lower);
            }
        }
        // The field is replaced as a whole on each callback.
        HotspotProxy.tetheredInterfaces = CollectionsKt.toSet(names);
    }
}
