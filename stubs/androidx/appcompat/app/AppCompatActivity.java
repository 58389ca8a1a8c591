/*
 * Stand-in for AndroidX AppCompat, whose AARs and resources Debian's aapt can't link here.
 * MainActivity uses only Activity's own members.
 */
package androidx.appcompat.app;

/**
 * Adds nothing to Activity, unlike AppCompat, which adds its own compatibility features.
 */
public class AppCompatActivity extends android.app.Activity {
}
