// Stands in for the WebView plugin's core (webview_flutter_android), which no reachable registry serves.
package app.webview;

/**
 * Finds a codec enum constant by its raw value: kind 8 looks in InsetsType, kind 28 in
 * FileChooserMode. An unknown value gives null.
 */
public final class TypeLookup {
    public final int kind;

    public TypeLookup(int i) {
        this.kind = i;
    }

    public Object ofRaw(int raw) {
        switch (this.kind) {
            case 8:
                for (InsetsType type : InsetsType.values()) {
                    if (type.value == raw) {
                        return type;
                    }
                }
                return null;
            default:
                for (FileChooserMode mode : FileChooserMode.values()) {
                    if (mode.value == raw) {
                        return mode;
                    }
                }
                return null;
        }
    }
}
