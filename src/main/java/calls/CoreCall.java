package calls;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import slcore.Slcore;

/**
 * One core call chosen by kind, handed to SlcoreBridge.callWithTimeout. Kind 2 forgets the RU hop
 * (its result is ignored), kind 3 repoints it and returns the core's answer.
 */
public final class CoreCall implements Function0<Object> {
    public final int kind;

    public CoreCall(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 2:
                Slcore.ruHopForget();
                return Unit.INSTANCE;
            case 3:
                return Slcore.ruHopRepoint();
            case 6:
                // First slot: the lowest host id of the window HostIdPicker later draws from.
                return Slcore.hostIDRangeMin(false);
            default:
                return Unit.INSTANCE;
        }
    }
}
