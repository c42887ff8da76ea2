/*
 * Wraps Toast.makeText behind the app's own constants; only the duration argument changes the
 * result.
 */
package app.lorvobex.util.toast;

import android.content.Context;
import android.widget.Toast;

public class ToastUtils {
    public static final int TYPE_WARNING = 2;
    public static final int TOAST_TYPE = 3;
    public static final int LENGTH_LONG = Toast.LENGTH_LONG;

    /**
     * A plain Toast; type is ignored and any duration other than LENGTH_LONG is short.
     */
    public static Toast makeText(Context context, CharSequence text, int type, int duration) {
        // Example: a duration of 0 or 5 gives a short toast; only Toast.LENGTH_LONG keeps the long
        // one.
        return Toast.makeText(context, text, duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }
}
