package app.exit;

import io.flutter.plugin.common.MethodChannel.Result;

import kotlin.Unit;

import kotlin.jvm.functions.Function1;

import java.util.Map;
import java.util.Objects;

// Callback that answers the result with its argument: kind 0 a Double, kind 1
// whether its "outcome" is "granted", otherwise the map itself.
public final class ResultForwarder implements Function1<Object, Object> {
    public final int kind;
    public final Result callback;

    public ResultForwarder(Result methodResult, int i) {
        this.kind = i;
        this.callback = methodResult;
    }

    @Override
    public final Object invoke(Object obj) {
        switch (kind) {
            case 0:
                // The argument is re-boxed, so a non-Double argument throws ClassCastException.
                this.callback.success(Double.valueOf(((Double) obj).doubleValue()));
                break;
            case 1:
                // Any other outcome, or no "outcome" entry at all, answers false.
                this.callback.success(Boolean.valueOf(Objects.equals(((Map) obj).get("outcome"), "granted")));
                break;
            default:
                this.callback.success((Map) obj);
                break;
        }
        return Unit.INSTANCE;
    }
}
