package app.vpn;

/**
 * Equality is not overridden, so the three steps compare only by identity.
 */
public final class EscalateStep extends VpnUtil {
    public static final EscalateStep FIRST_STEP = new EscalateStep();
    public static final EscalateStep SECOND_STEP = new EscalateStep();
    public static final EscalateStep THIRD_STEP = new EscalateStep();
}
