/*
 * Holds two package lists, disallow and allow, that ConnectTask passes into the VPN connect call,
 * with value equality, hashing and a text form over both lists.
 */
package app.vpn;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class AppSplit {
    public final List disallow;
    public final List allow;

    public AppSplit(List disallow, List allow) {
        // Both lists must be non-null; a null list throws here, before any field is set.
        Intrinsics.checkNotNullParameter(disallow, "disallow");
        Intrinsics.checkNotNullParameter(allow, "allow");
        this.disallow = disallow;
        this.allow = allow;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof AppSplit)) return false;
        AppSplit other = (AppSplit) obj;
        if (!Intrinsics.areEqual(disallow, other.disallow)) return false;
        if (!Intrinsics.areEqual(allow, other.allow)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        // The hash is disallow.hashCode() * 31 + allow.hashCode(), so splits that are equal under
        // equals hash alike, while swapping the two lists usually changes the hash.
        int h = disallow.hashCode() * 31;
        return allow.hashCode() + h;
    }

    @Override
    public String toString() {
        return "AppSplit(disallow=" + disallow + ", allow=" + allow + ")";
    }

    // Each list whose bit is set in the mask is replaced by the empty list.
    public AppSplit(List disallow, ArrayList allow, int mask) {
        // Example: mask 1 empties disallow, mask 2 empties allow, and mask 3 gives two empty
        // lists; all other bits are ignored.
        this((mask & 1) != 0 ? CollectionsKt.emptyList() : disallow, (mask & 2) != 0 ? CollectionsKt.emptyList() : allow);
    }
}
