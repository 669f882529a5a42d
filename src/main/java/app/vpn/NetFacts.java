/*
 * Immutable value describing one network's state: a transport label and five flags, with value
 * equality over all six fields and a compact one-line summary.
 */
package app.vpn;

import java.util.Objects;

public final class NetFacts {
    public final boolean captive;
    public final boolean internet;
    public final boolean notVpn;
    public final boolean partial;
    public final String transport;
    public final boolean validated;

    public NetFacts(String transport, boolean notVpn, boolean internet, boolean validated, boolean captive, boolean partial) {
        this.transport = transport;
        this.notVpn = notVpn;
        this.internet = internet;
        this.validated = validated;
        this.captive = captive;
        this.partial = partial;
    }

    public final String describe() {
        // Flags print as 1 or 0, e.g. "wifi VALIDATED=1 CAPTIVE_PORTAL=0 PARTIAL_CONNECTIVITY=0
        // INTERNET=1"; notVpn is left out of the summary.
        return this.transport + " VALIDATED=" + (this.validated ? 1 : 0) + " CAPTIVE_PORTAL=" + (this.captive ? 1 : 0) + " PARTIAL_CONNECTIVITY=" + (this.partial ? 1 : 0) + " INTERNET=" + (this.internet ? 1 : 0);
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof NetFacts)) {
            return false;
        }
        NetFacts netFacts = (NetFacts) other;
        // transport is compared null-safely, and the five flags are compared by value.
        return Objects.equals(this.transport, netFacts.transport) && this.notVpn == netFacts.notVpn && this.internet == netFacts.internet && this.validated == netFacts.validated && this.captive == netFacts.captive && this.partial == netFacts.partial;
    }

    public final int hashCode() {
        // Folds transport, then notVpn, internet, validated, captive and partial, using multiplier
        // 31. It covers the same six fields as equals, so equal objects hash alike.
        return Boolean.hashCode(this.partial) + ((Boolean.hashCode(this.captive) + ((Boolean.hashCode(this.validated) + ((Boolean.hashCode(this.internet) + ((Boolean.hashCode(this.notVpn) + (this.transport.hashCode() * 31)) * 31)) * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "NetFacts(transport=" + this.transport + ", notVpn=" + this.notVpn + ", internet=" + this.internet + ", validated=" + this.validated + ", captive=" + this.captive + ", partial=" + this.partial + ')';
    }
}
