package app.vpn;

import java.util.List;

import kotlin.jvm.functions.Function0;

import slcore.Slcore;

// Runs Slcore.probeEgresses with the stored parameters (egresses joined with ",") and a timeout of 6000.
public final class EgressProbeTask implements Function0 {

    public final String relay;
    public final String psk;
    public final List<String> egresses;
    public final String region;
    public final long sessionId;

    public EgressProbeTask(String relay, String psk, String region, List<String> egresses, long sessionId) {
        this.relay = relay;
        this.psk = psk;
        this.egresses = egresses;
        this.region = region;
        this.sessionId = sessionId;
    }

    @Override
    public final Object invoke() {
        // The core takes the egresses as one comma-joined string, e.g. ["a", "b"] is passed as
        // "a,b"; 6000 is the timeout argument.
        return Slcore.probeEgresses(relay, psk, String.join(",", egresses), region, sessionId, 6000L);
    }
}
