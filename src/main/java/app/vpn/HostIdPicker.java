package app.vpn;

import java.security.SecureRandom;
import java.util.LinkedHashSet;
import java.util.Random;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

import slcore.Slcore;

// Picks a host id inside [hostIDRangeMin(false), hostIDRangeMax(false)] that is neither in use
// nor the reserved one: the slot hint when allowed, in range and free, otherwise a uniformly
// random free id. Returns (id, whether it is the hint), or null when the window is empty or full.
public final class HostIdPicker implements Function0 {

    public final Ref.ObjectRef slotKey;
    public final Ref.IntRef slotChanges;
    public final Ref.LongRef currentSlot;
    public final LinkedHashSet<Long> usedIds;

    public HostIdPicker(Ref.ObjectRef slotKey, Ref.IntRef slotChanges, Ref.LongRef currentSlot, LinkedHashSet<Long> usedIds) {
        this.slotKey = slotKey;
        this.slotChanges = slotChanges;
        this.currentSlot = currentSlot;
        this.usedIds = usedIds;
    }

    @Override
    public final Object invoke() {
        // Slot hint from the Go core for this slot key.
        long slotHint = Slcore.slotHintFor((String) this.slotKey.element);

        // The hint may only be used while the counter is zero.
        boolean hintAllowed = this.slotChanges.element == 0;

        long reservedHostId = this.currentSlot.element;
        long min = Slcore.hostIDRangeMin(false);
        long max = Slcore.hostIDRangeMax(false);

        Random rnd = new SecureRandom();
        Long picked = null;
        // A window where max is below min is empty and returns null.
        if (max >= min) {
            // ids in use plus the reserved one are excluded
            LinkedHashSet<Long> allUsed = new LinkedHashSet<>(MapsKt.mapCapacity(this.usedIds.size() + 1));
            allUsed.addAll(this.usedIds);
            allUsed.add(reservedHostId);
            // The hint is taken only when the counter is zero, it lies inside the window, and it
            // is neither used nor reserved.
            if (hintAllowed && min <= slotHint && slotHint <= max && !allUsed.contains(slotHint)) {
                picked = slotHint;
            } else {
                // uniform draw over the free ids of the window
                long rangeLen = (max - min) + 1;
                int blocked = 0;
                for (Object o : allUsed) {
                    long value = ((Number) o).longValue();
                    // Only excluded ids inside the window reduce the free count. The check throws
                    // if the int count wraps negative.
                    if (min <= value && value <= max && ++blocked < 0) {
                        throw new ArithmeticException("Count overflow has happened.");
                    }
                }
                // Example: min 10, max 14, used {11, 13}, reserved 20 gives rangeLen 5, blocked 2
                // and free 3, so nextInt(3) selects 10, 12 or 14.
                long free = rangeLen - blocked;
                if (free > 0) {
                    int toSkip = rnd.nextInt((int) free);
                    if (min <= max) {
                        long current = min;
                        while (true) {
                            if (!allUsed.contains(current)) {
                                if (toSkip == 0) {
                                    picked = current;
                                    break;
                                }
                                toSkip--;
                            }
                            // Stopping at max before incrementing keeps current from overflowing
                            // when max is Long.MAX_VALUE.
                            if (current == max) {
                                break;
                            }
                            current++;
                        }
                    }
                }
            }
        }

        if (picked != null) {
            long value = picked;
            // The flag can only be true for an id taken through the hint branch. A random draw
            // never returns the hint while it is usable.
            return new Pair(Long.valueOf(value), Boolean.valueOf(hintAllowed && value == slotHint));
        }
        return null;
    }
}
