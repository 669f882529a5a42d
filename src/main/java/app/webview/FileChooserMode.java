/*
 * Lists four file chooser modes, each holding an int value equal to its ordinal, from OPEN at 0 to
 * UNKNOWN at 3.
 */
package app.webview;

public enum FileChooserMode {
    OPEN(0),
    OPEN_MULTIPLE(1),
    SAVE(2),
    UNKNOWN(3);

    public final int value;

    public static final TypeLookup ALL_MODES = new TypeLookup(28);

    FileChooserMode(int index) {
        this.value = index;
    }
}
