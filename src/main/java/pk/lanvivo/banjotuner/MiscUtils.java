/*
 * Static helpers that read a string resource and set a drawable on an image view through a given
 * context.
 */
package pk.lanvivo.banjotuner;

import android.content.Context;
import android.os.Build;
import android.widget.ImageView;

public class MiscUtils {

    public static String getString(Context context, int stringResId) {

        return context.getResources().getString(stringResId);
    }

    public static void setImage(Context context, ImageView image, int drawable) {

        // From Lollipop on, the theme-aware getDrawable overload resolves the drawable against the
        // context's theme; older versions use the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            image.setImageDrawable(context.getResources().getDrawable(drawable, context.getTheme()));
        } else {
            image.setImageDrawable(context.getResources().getDrawable(drawable));
        }
    }
}
