package app.vpn;

/**
 * Equality is not overridden, so the three steps compare only by identity.
 */
public final class ReviveStep extends VpnUtil {
    public static final ReviveStep NOT_WANTED = new ReviveStep();
    public static final ReviveStep SAVED_CONFIG = new ReviveStep();
    public static final ReviveStep VK_BACKUP = new ReviveStep();
}
