/*
 * Runs on SlcoreBridge's stats executor, returning the core's full statistics JSON when fullStats
 * is set and its standard statistics JSON otherwise.
 */
package app.vpn;

import java.util.concurrent.Callable;

import slcore.Slcore;

public final class StatsJsonCall implements Callable {
    public final boolean fullStats;

    public StatsJsonCall(boolean fullStats) {
        this.fullStats = fullStats;
    }

    @Override
    public final Object call() {
        if (this.fullStats) {
            return Slcore.statsJSON();
        }
        return Slcore.stdStatsJSON();
    }
}
