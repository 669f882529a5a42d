/*
 * Reads a named argument of the wrapped method call as a string, giving an empty string when it is
 * absent; both modes behave the same.
 */
package app.vpn;

import io.flutter.plugin.common.MethodCall;
import kotlin.jvm.functions.Function1;

public final class StringLookup implements Function1<Object, Object> {
  public final int mode;
  public final MethodCall store;

  public StringLookup(MethodCall store, int mode) {
    this.mode = mode;
    this.store = store;
  }

  @Override public Object invoke(Object o) {
    // A non-string key or argument throws ClassCastException to the caller.
    String key = (String) o;
    switch (mode) {
      case 0: {
        String value = (String) store.argument(key);
        return value == null ? "" : value;
      }
      default: {
        String value = (String) store.argument(key);
        return value == null ? "" : value;
      }
    }
  }
}
