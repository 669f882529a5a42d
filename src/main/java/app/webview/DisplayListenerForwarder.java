/*
 * Relays display events from one DisplayManager registration to a list of listeners. In mode 0,
 * each callback walks the list in its current order and passes every listener the same display id.
 * The list is read at every event, so listeners added to or removed from that ArrayList after
 * construction take effect at the next event.
 */
package app.webview;

import android.hardware.display.DisplayManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * In mode 0, listeners is an ArrayList of listeners to fan events out to. Any other mode ignores
 * every event (the Flutter engine keeps its own display listener).
 */
public final class DisplayListenerForwarder implements DisplayManager.DisplayListener {
    public final int mode;
    /**
     * Typed as Object but cast to ArrayList in mode 0, so any other type makes the first event
     * throw ClassCastException.
     */
    public final Object listeners;
    /**
     * Read only by onDisplayChanged. Added and removed events never consult it.
     */
    public final DisplayManager displayManager;

    public DisplayListenerForwarder(Object listeners, DisplayManager displayManager, int mode) {
        this.mode = mode;
        this.listeners = listeners;
        this.displayManager = displayManager;
    }

    @Override
    public final void onDisplayAdded(int displayId) {
        switch (this.mode) {
            case 0:
                Iterator it = ((ArrayList) this.listeners).iterator();
                while (it.hasNext()) {
                    ((DisplayManager.DisplayListener) it.next()).onDisplayAdded(displayId);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onDisplayChanged(int displayId) {
        switch (this.mode) {
            case 0:
                // A changed event for an id that getDisplay no longer resolves is dropped, so
                // listeners never hear of a change to a display that is already gone.
                if (this.displayManager.getDisplay(displayId) != null) {
                    Iterator it = ((ArrayList) this.listeners).iterator();
                    while (it.hasNext()) {
                        ((DisplayManager.DisplayListener) it.next()).onDisplayChanged(displayId);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
        switch (this.mode) {
            case 0:
                Iterator it = ((ArrayList) this.listeners).iterator();
                while (it.hasNext()) {
                    ((DisplayManager.DisplayListener) it.next()).onDisplayRemoved(displayId);
                }
                break;
            default:
                break;
        }
    }
}
