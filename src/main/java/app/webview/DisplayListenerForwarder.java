package app.webview;

import android.hardware.display.DisplayManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * In mode 0, listeners is an ArrayList of listeners to fan events out to. In any other mode it is
 * an io.flutter.view.t_2, and only changed events for display 0 are acted on.
 */
public final class DisplayListenerForwarder implements DisplayManager.DisplayListener {
    public final int mode;
    public final Object listeners;
    public final DisplayManager displayManager;

    public DisplayListenerForwarder(Object obj, DisplayManager displayManager, int i) {
        this.mode = i;
        this.listeners = obj;
        this.displayManager = displayManager;
    }

    private final void stubDisplayOne(int i) {}

    private final void stubDisplayTwo(int i) {}

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayAdded(int i) {
        switch (this.mode) {
            case 0:
                Iterator it = ((ArrayList) this.listeners).iterator();
                while (it.hasNext()) {
                    ((DisplayManager.DisplayListener) it.next()).onDisplayAdded(i);
                }
                break;
            default:
                break;
        }
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayChanged(int i) {
        switch (this.mode) {
            case 0:
                // In mode 0, a changed event is dropped when getDisplay no longer returns that
                // display.
                if (this.displayManager.getDisplay(i) != null) {
                    Iterator it = ((ArrayList) this.listeners).iterator();
                    while (it.hasNext()) {
                        ((DisplayManager.DisplayListener) it.next()).onDisplayChanged(i);
                    }
                }
                break;
            default:
                // Only display 0 is tracked; events for other ids are ignored.
                if (i == 0) {
                    float refreshRate = this.displayManager.getDisplay(0).getRefreshRate();
                    io.flutter.view.t_2 frameTiming = (io.flutter.view.t_2) this.listeners;
                    // Frame interval in nanoseconds: at 60 Hz, 1e9 / 60 gives 16666666. A refresh
                    // rate of 0 gives an infinite double, which the cast turns into
                    // Long.MAX_VALUE.
                    frameTiming.a = (long) (1.0E9d / refreshRate);
                    frameTiming.b.setRefreshRateFPS(refreshRate);
                }
                break;
        }
    }

    @Override // android.hardware.display.DisplayManager.DisplayListener
    public final void onDisplayRemoved(int i) {
        switch (this.mode) {
            case 0:
                Iterator it = ((ArrayList) this.listeners).iterator();
                while (it.hasNext()) {
                    ((DisplayManager.DisplayListener) it.next()).onDisplayRemoved(i);
                }
                break;
            default:
                break;
        }
    }
}
