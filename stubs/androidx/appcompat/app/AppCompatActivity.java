package androidx.appcompat.app;

/**
 * Stand-in for AndroidX AppCompat, whose AARs and resources Debian's aapt can't link here.
 * MainActivity uses only Activity's own members.
 */
public class AppCompatActivity extends android.app.Activity {
}
