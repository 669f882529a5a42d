package app.vpn;

import java.util.concurrent.LinkedBlockingQueue;

import slcore.LogSink;

/**
 * The core's log sink. Lines are only queued, so the core's thread never waits on logging;
 * LogPump writes them out on "sl2-golog". When the queue is full, new lines are dropped. The VK
 * engine's lines ("vk: ...") are also its events, kept by FailureTracker for vkCoreEvents.
 */
public final class CoreLogSink implements LogSink {
    public final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>(2000);

    @Override
    public void writeLog(String line) {
        if (line != null) {
            queue.offer(line);
            if (line.startsWith("vk:")) {
                FailureTracker.record(line);
            }
        }
    }
}
