/*
 * Wraps a Kotlin action as a Callable that runs SlcoreBridge.init() first, then invokes the action
 * and returns its result.
 */
package app.vpn;

import java.util.concurrent.Callable;

import kotlin.jvm.functions.Function0;

public final class InitializedCall implements Callable {
    public final Function0 action;

    public InitializedCall(Function0 action) {
        this.action = action;
    }

    @Override
    public final Object call() {
        SlcoreBridge.init();
        return this.action.invoke();
    }
}
