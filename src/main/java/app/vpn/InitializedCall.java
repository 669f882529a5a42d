package app.vpn;

import java.util.concurrent.Callable;

public final class InitializedCall implements Callable {
    public final d1.a_2 action;

    public InitializedCall(d1.a_2 action) {
        this.action = action;
    }

    @Override // java.util.concurrent.Callable
    public final Object call() {
        SlcoreBridge.init();
        return this.action.e();
    }
}
