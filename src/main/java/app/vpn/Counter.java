package app.vpn;

// A shared count; callers change value while holding the counter itself as the lock.
public final class Counter {
    public long value;
}
