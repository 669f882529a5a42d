package insets;

import android.app.Activity;
import android.view.View;
import android.view.WindowInsets;

// Height of the navigation buttons below the content, in physical pixels. Tappable insets are
// used, so gesture navigation (no buttons) gives 0.
public final class InsetsUtil {
    // 0 while the window has no decor view or its insets are not attached yet.
    public static int bottomInset(Activity activity) {
        View decor = activity.getWindow() != null ? activity.getWindow().peekDecorView() : null;
        WindowInsets insets = decor != null ? decor.getRootWindowInsets() : null;
        if (insets == null) {
            return 0;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            return insets.getInsets(WindowInsets.Type.tappableElement()).bottom;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return insets.getTappableElementInsets().bottom;
        }
        return insets.getSystemWindowInsetBottom();
    }
}
