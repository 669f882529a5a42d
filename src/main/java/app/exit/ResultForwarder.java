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

    public ResultForwarder(Result callback, int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public final Object invoke(Object value) {
        switch (kind) {
            case 0:
                // The argument is re-boxed, so a non-Double argument throws ClassCastException.
                this.callback.success(Double.valueOf(((Double) value).doubleValue()));
                break;
            case 1:
                // Any other outcome, or no "outcome" entry at all, answers false.
                this.callback.success(Boolean.valueOf(Objects.equals(((Map) value).get("outcome"), "granted")));
                break;
            default:
                this.callback.success((Map) value);
                break;
        }
        return Unit.INSTANCE;
    }
}
