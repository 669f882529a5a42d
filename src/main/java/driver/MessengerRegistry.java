package driver;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;

// Messengers of the app's screens, most recently focused last; the top one drives the VPN.
public final class MessengerRegistry {
    public final ArrayList<BinaryMessenger> stack = new ArrayList<>();

    // The messenger of the screen that drives the VPN, or null when there is none.
    public BinaryMessenger current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1);
    }

    // Puts the messenger on top, taking it out of any lower place first.
    public void add(BinaryMessenger m) {
        stack.remove(m);
        stack.add(m);
    }

    public void remove(BinaryMessenger m) {
        stack.remove(m);
    }
}
