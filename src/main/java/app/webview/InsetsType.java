/*
 * Lists nine window inset kinds, each holding an int value equal to its ordinal, from SYSTEM_BARS
 * at 0 to TAPPABLE_ELEMENT at 8.
 */
package app.webview;

public enum InsetsType {
    SYSTEM_BARS(0),
    DISPLAY_CUTOUT(1),
    CAPTION_BAR(2),
    IME(3),
    MANDATORY_SYSTEM_GESTURES(4),
    NAVIGATION_BARS(5),
    STATUS_BARS(6),
    SYSTEM_GESTURES(7),
    TAPPABLE_ELEMENT(8);

    public static final TypeLookup ALL_TYPES = new TypeLookup(8);
    public final int value;

    InsetsType(int value) {
        this.value = value;
    }
}
