/*
 * Deferred call into Slcore, chosen by kind. Kind 0 returns installRuHopRosterJSON of the input,
 * kind 1 returns parseProfilesJSON of it, and any other kind passes the input to setRoutingConfig
 * and returns Unit.
 */
package app.vpn;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import slcore.Slcore;

public final class SlcoreCall implements Function0 {
    public final int kind;
    public final String input;

    public SlcoreCall(String input, int kind) {
        this.kind = kind;
        this.input = input;
    }

    @Override
    public final Object invoke() {
        int kind = this.kind;
        String input = this.input;
        switch (kind) {
            case 0: {
                return Slcore.installRuHopRosterJSON(input);
            }
            case 1: {
                return Slcore.parseProfilesJSON(input);
            }
            default: {
                Slcore.setRoutingConfig(input);
                return Unit.INSTANCE;
            }
        }
    }
}
