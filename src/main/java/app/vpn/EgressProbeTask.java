package app.vpn;

import java.util.List;

import kotlin.jvm.functions.Function0;

import slcore.Slcore;

// Runs Slcore.probeEgresses with the stored parameters (egresses joined with ",") and a timeout of 6000.
public final class EgressProbeTask implements Function0 {

    public final String link;
    public final String name;
    public final List<String> egresses;
    public final String sharedKey;
    public final long slotId;

    public EgressProbeTask(String link, String name, String sharedKey, List<String> egresses, long slotId) {
        this.link = link;
        this.name = name;
        this.egresses = egresses;
        this.sharedKey = sharedKey;
        this.slotId = slotId;
    }

    @Override
    public final Object invoke() {
        // The core takes the egresses as one comma-joined string, e.g. ["a", "b"] is passed as
        // "a,b"; 6000 is the timeout argument.
        return Slcore.probeEgresses(link, name, String.join(",", egresses), sharedKey, slotId, 6000L);
    }
}
