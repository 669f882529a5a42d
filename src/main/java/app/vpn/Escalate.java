/*
 * Carries one reason string as a VpnUtil subtype with value semantics. Two instances are equal
 * when their reasons are equal, including when both are null, and toString prints the reason.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class Escalate extends VpnUtil {
    public final String reason;

    public Escalate(String reason) {
        this.reason = reason;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Escalate)) {
            return false;
        }
        Escalate other = (Escalate) o;
        return Intrinsics.areEqual(reason, other.reason);
    }

    @Override
    public int hashCode() {
        return reason.hashCode();
    }

    @Override
    public String toString() {
        return "Escalate(reason=" + reason + ")";
    }
}
