/*
 * Deferred value chosen by kind. Kind 0 answers whether supersedeCount still equals the stored
 * number, which serves as ConnectTask's ownership check; any other kind returns
 * Slcore.tunAddrOfHostID for that number.
 */
package app.vpn;

import kotlin.jvm.functions.Function0;

import slcore.Slcore;

public final class TunAddrCall implements Function0 {
    public final int kind;
    public final long episode;

    public TunAddrCall(long episode, int kind) {
        this.kind = kind;
        this.episode = episode;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        long episode = this.episode;
        switch (kind) {
            case 0:
                // Example: made with 4, this returns false once a takeover moves the count to 5.
                return VpnState.supersedeCount.get() == episode;
            case 1: {
                return Slcore.tunAddrOfHostID(episode);
            }
            default: {
                return Slcore.tunAddrOfHostID(episode);
            }
        }
    }
}
