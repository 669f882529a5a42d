/*
 * Immutable value holding one engine reply: a success flag, detail, egress, probe, an exit-fault
 * flag and a stage name. The six-argument constructor rejects null strings. The masked constructor
 * substitutes defaults before delegating to it. equals, hashCode and toString cover all six fields
 * in the same order.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class VkReply {
    public final boolean ok;
    public final String detail;
    public final String egress;
    public final String probe;
    public final boolean exitFault;
    public final String stage;

    /**
     * Kotlin's parameter checks throw when any of the four strings is null, so hashCode can call
     * hashCode on them without null checks.
     */
    public VkReply(boolean ok, String detail, String egress, String probe,
                   boolean exitFault, String stage) {
        Intrinsics.checkNotNullParameter(detail, "detail");
        Intrinsics.checkNotNullParameter(egress, "egress");
        Intrinsics.checkNotNullParameter(probe, "probe");
        Intrinsics.checkNotNullParameter(stage, "stage");
        this.ok = ok;
        this.detail = detail;
        this.egress = egress;
        this.probe = probe;
        this.exitFault = exitFault;
        this.stage = stage;
    }

    /**
     * Default-mask constructor: bit 4 sets egress to "", bit 8 sets probe to "", bit 16 sets
     * exitFault to false, bit 32 sets stage to "". ok and detail are always taken. Example: mask = 60
     * keeps only ok and detail.
     */
    public VkReply(boolean ok, String detail, String egress, String probe, boolean exitFault,
                       String stage, int mask) {
        this(ok, detail, (mask & 4) != 0 ? "" : egress, (mask & 8) != 0 ? "" : probe,
                (mask & 16) != 0 ? false : exitFault, (mask & 32) != 0 ? "" : stage);
    }

    public boolean equals(Object other) {
        // The identity check skips field comparison; any other VkReply must match on every field.
        if (this != other) {
            if (!(other instanceof VkReply)) return false;
            VkReply r = (VkReply) other;
            if (ok != r.ok) return false;
            if (!Intrinsics.areEqual(detail, r.detail)) return false;
            if (!Intrinsics.areEqual(egress, r.egress)) return false;
            if (!Intrinsics.areEqual(probe, r.probe)) return false;
            if (exitFault != r.exitFault) return false;
            if (!Intrinsics.areEqual(stage, r.stage)) return false;
        }
        return true;
    }

    public int hashCode() {
        // Combines the same fields that equals compares with the usual 31 multiplier, so equal
        // replies hash alike.
        int hash = Boolean.hashCode(ok);
        hash = hash * 31 + detail.hashCode();
        hash = hash * 31 + egress.hashCode();
        hash = hash * 31 + probe.hashCode();
        hash = hash * 31 + Boolean.hashCode(exitFault);
        hash = hash * 31 + stage.hashCode();
        return hash;
    }

    public String toString() {
        return "VkReply(ok=" + ok + ", detail=" + detail + ", egress=" + egress
                + ", probe=" + probe + ", exitFault=" + exitFault + ", stage=" + stage + ")";
    }
}
