/*
 * Creates threads named by kind, so each pool's threads can be told apart in logs and thread
 * dumps. Kinds 0 to 3 have their own names. Any other value gets the default name. Only kind 1
 * produces daemon threads.
 */
package app.vpn;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0:
                return new Thread(runnable, "sl2-reach");
            case 1: {
                Thread thread = new Thread(runnable, "sl2-reach-dns");
                // As a daemon, a DNS thread that is still running does not keep the process from
                // exiting.
                thread.setDaemon(true);
                return thread;
            }
            case 2:
                return new Thread(runnable, "sl2-engine");
            case 3:
                return new Thread(runnable, "sl2-stats");
            default:
                return new Thread(runnable, "sl2-vless-call");
        }
    }
}
