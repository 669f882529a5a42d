package app.lambdas;

import java.util.concurrent.CountDownLatch;

/**
 * Runnable whose work is chosen by kind. Kind 8 is the {@code done} that runOnMainAndWait hands to
 * its main-thread function: running it counts the latch down.
 */
public final class IndexedCallback implements Runnable {
    public final int kind;
    public final CountDownLatch latch;

    public IndexedCallback(int kind, CountDownLatch latch) {
        this.kind = kind;
        this.latch = latch;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default:
                this.latch.countDown();
                break;
        }
    }
}
