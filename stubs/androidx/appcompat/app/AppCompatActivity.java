/*
 * Stand-in for androidx.appcompat's AppCompatActivity, which no registry here serves: a plain
 * framework Activity, as the app uses nothing of AppCompat's own.
 */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
