/*
 * Uses VpnTileService's tile behaviour unchanged, under this package.
 */
package xyz.telvotra.telvotra;

import app.vpn.VpnTileService;

public final class TelvotraTileService extends VpnTileService {}
