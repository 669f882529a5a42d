// Stands in for the WebView plugin's core (webview_flutter_android), which no reachable registry serves.
package app.webview;

import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.Log;

import java.lang.reflect.Field;
import java.util.ArrayList;

/** Reads the display listeners registered with a DisplayManager. */
public final class DisplayListenerProxy {
    private DisplayListenerProxy() {}

    /**
     * The listeners behind DisplayManager's global registry, read by reflection. From API 28 on
     * the fields cannot be read, and the list is empty.
     */
    public static ArrayList<DisplayManager.DisplayListener> yoinkDisplayListeners(DisplayManager displayManager) {
        ArrayList<DisplayManager.DisplayListener> listeners = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= 28) {
            return listeners;
        }
        try {
            Field globalField = DisplayManager.class.getDeclaredField("mGlobal");
            globalField.setAccessible(true);
            Object global = globalField.get(displayManager);
            Field delegatesField = global.getClass().getDeclaredField("mDisplayListeners");
            delegatesField.setAccessible(true);
            Field listenerField = null;
            for (Object delegate : (ArrayList<?>) delegatesField.get(global)) {
                if (listenerField == null) {
                    listenerField = delegate.getClass().getField("mListener");
                    listenerField.setAccessible(true);
                }
                listeners.add((DisplayManager.DisplayListener) listenerField.get(delegate));
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            Log.w("Sl2WebView", "could not read the display listeners: " + e);
            return new ArrayList<>();
        }
        return listeners;
    }
}
