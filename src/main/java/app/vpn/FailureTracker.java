package app.vpn;

import java.util.ArrayList;

import kotlin.Pair;

// Bounded log of the VK core's events, read by vkCoreEvents. Readers and the writer hold INSTANCE.
public final class FailureTracker {
    public static final FailureTracker INSTANCE = new FailureTracker();

    // (seq, event) pairs, oldest first; at most 200 are kept.
    public static final ArrayList<Pair<Long, String>> recentEvents = new ArrayList<>();

    // seq of the last event recorded; 0 before the first.
    public static long eventSeq;

    public static void record(String event) {
        synchronized (INSTANCE) {
            eventSeq++;
            recentEvents.add(new Pair<>(eventSeq, event));
            if (recentEvents.size() > 200) {
                recentEvents.remove(0);
            }
        }
    }
}
