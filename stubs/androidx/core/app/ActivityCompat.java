/*
 * Stand-in for androidx.core's ActivityCompat, which no registry here serves: only
 * requestPermissions, handed on to the framework (Android 6 and later ask at run time).
 */
package androidx.core.app;

import android.app.Activity;
import android.os.Build;

public class ActivityCompat {
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, requestCode);
        }
    }
}
