/*
 * Drives MainActivity under Robolectric with a fake microphone whose source fills each read with a
 * sine at the volatile tone field. That field is written by the test thread and read on the
 * analyzer's recording thread. Because the main looper only runs posted work when idle() is
 * called, each check first lets the readings reach the views, usually through hear, which polls
 * until the frequency text matches. Images are compared by the colour of their centre pixel.
 * Permission results are delivered by calling onRequestPermissionsResult directly.
 */
package pk.lanvivo.banjotuner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioRecord;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    // What the microphone hears, in Hz; 0 is silence
    private volatile double tone;

    /**
     * Forces every AudioRecord to report itself uninitialised, so SoundAnalyzer.start throws and
     * the activity's error path runs.
     */
    @Implements(AudioRecord.class)
    public static class ShadowBrokenAudioRecord {
        @Implementation
        protected int getState() {
            return AudioRecord.STATE_UNINITIALIZED;
        }
    }

    @Before
    public void launch() throws Exception {
        // Static, so reset as in a new process
        Field permissionsSet = MainActivity.class.getDeclaredField("permissionsSet");
        permissionsSet.setAccessible(true);
        permissionsSet.set(null, false);
        // The provider is installed before setup so that the activity's first recorder already
        // reads the fake sine.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            // The phase carries over between reads so that the wave has no jump at block edges.
            double phase;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // An amplitude of 8000 gives an RMS of about 5657, far above the analyzer's
                // silence level. A tone of 0 gives all zeros, which the analyzer reports as 0.
                for (int i = 0; i < size; i++, phase += 2 * Math.PI * tone / 44100)
                    data[offset + i] = (short) (8000 * Math.sin(phase));
                try {
                    // The sleep paces reads like a real device instead of spinning. If
                    // interrupted, the read returns 0, which the analyzer skips.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    @After
    public void close() {
        // Ends each test by driving the activity through pause, stop and destroy.
        controller.pause().stop().destroy();
    }

    private void idle() {
        // Runs the tasks queued on the main looper, including the observer's posted view updates,
        // which otherwise never run.
        shadowOf(getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String labels() {
        return text(R.id.imgBtn1) + text(R.id.imgBtn2) + text(R.id.imgBtn3) + text(R.id.imgBtn4);
    }

    /**
     * Drawables loaded separately are different objects, so they are compared by the colour of
     * their centre pixel.
     */
    private int colour(Drawable drawable) {
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private void assertShows(int drawable, Drawable shown) {
        assertEquals(colour(activity.getDrawable(drawable)), colour(shown));
    }

    private void assertImage(int imageId, int drawable) {
        assertShows(drawable, ((ImageView) activity.findViewById(imageId)).getDrawable());
    }

    private void grant(int result) {
        // The request code is 1. A result of 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{result});
        idle();
    }

    // Plays the tone until tvFreq shows it
    private void hear(double hz) throws InterruptedException {
        tone = hz;
        // This waits up to 500 × 10ms, about five seconds, for the displayed frequency to come
        // within 0.1Hz of the tone.
        for (int i = 0; i < 500; i++) {
            Thread.sleep(10);
            idle();
            // The text has the form "196.00Hz", so "Hz" is dropped before parsing.
            if (Math.abs(Double.parseDouble(text(R.id.tvFreq).replace("Hz", "")) - hz) < 0.1)
                return;
        }
        throw new AssertionError(text(R.id.tvFreq) + " shown for " + hz);
    }

    private void assertDialog(String title, int message) {
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(title, dialog.getTitle());
        // Only the start of the message is checked, so text after the resource string does not
        // fail the test.
        assertTrue(dialog.getMessage().toString().startsWith(activity.getString(message)));
    }

    @Test
    public void startsOnTheFirstTuningAndAsksForTheMicrophone() {
        // The first tuning, standard tenor, labels the four buttons C, G, D and A.
        assertEquals("CGDA", labels());
        assertImage(R.id.imgStrings, R.drawable.head);
        Spinner spinner = activity.findViewById(R.id.tuningSelector);
        assertEquals(4, spinner.getCount());
        assertEquals("Plectrum", spinner.getItemAtPosition(3));
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void showsThePitchAndTheWayToTune() throws Exception {
        grant(0);
        // 293.66Hz is exactly the D string of standard tenor, so the note is D4, string 3 is
        // marked and the image shows in tune.
        hear(293.66);
        assertEquals("D4", text(R.id.tvNote));
        assertImage(R.id.imgStrings, R.drawable.tune3);
        assertImage(R.id.imgTune, R.drawable.tuneok);
        // 290 and 297 lie 3.66 and 3.34Hz from D, outside the default sensitivity. A reading below
        // the target asks to tune up, and one above asks to tune down.
        hear(290);
        assertImage(R.id.imgTune, R.drawable.tuneup);
        hear(297);
        assertImage(R.id.imgTune, R.drawable.tunedown);

        // Against the chosen A string, a D is too low
        activity.findViewById(R.id.imgBtn4).performClick();
        hear(293.66);
        assertImage(R.id.imgTune, R.drawable.tuneup);
        // With a string chosen, the image shows that string, not the nearest one.
        assertImage(R.id.imgStrings, R.drawable.tune4);

        hear(0);
        // Silence hides the direction image.
        assertEquals(View.GONE, activity.findViewById(R.id.imgTune).getVisibility());
    }

    @Test
    public void stopsListeningWhenStoppedAndListensAgainWhenStarted() throws Exception {
        grant(0);
        hear(196);
        // After stop the tone changes, but about 20 reads' worth of waiting later the display
        // still shows the old value. No reading reaches the views while the activity is stopped.
        controller.pause().stop();
        tone = 440;
        Thread.sleep(200);
        idle();
        assertEquals("196.00Hz", text(R.id.tvFreq));
        controller.start().resume();
        hear(440);
    }

    @Test
    @Config(shadows = ShadowBrokenAudioRecord.class)
    public void aMicrophoneThatCannotOpenShowsAnError() {
        grant(0);
        assertDialog("Error", R.string.mic_error);
        // The lifecycle is cycled after a failed start, so it must not crash when no analyzer is
        // running.
        controller.pause().stop().start().resume();
    }

    @Test
    public void deniedMicrophoneShowsAnError() {
        grant(-1);
        assertDialog("Error", R.string.permission);
    }

    @Test
    public void stringButtonsChooseAndClearTheTarget() {
        View button = activity.findViewById(R.id.imgBtn3);
        // The same button toggles: a first click chooses its string as the target, and a second
        // click clears it back to -1.
        button.performClick();
        assertShows(R.drawable.active, button.getBackground());
        assertImage(R.id.imgStrings, R.drawable.tune3);
        assertEquals("293.66Hz", text(R.id.tvTargetFreq));

        button.performClick();
        assertShows(R.drawable.inactive, button.getBackground());
        assertImage(R.id.imgStrings, R.drawable.head);
        assertEquals("", text(R.id.tvTargetFreq));
        assertEquals(-1, activity.getNoteFreq(), 0);
    }

    @Test
    public void anotherTuningRelabelsTheButtonsAndClearsTheTarget() {
        activity.findViewById(R.id.imgBtn3).performClick();
        ((Spinner) activity.findViewById(R.id.tuningSelector)).setSelection(1);
        idle();
        assertEquals("GDAE", labels());
        assertImage(R.id.imgStrings, R.drawable.head);
        assertEquals("", text(R.id.tvTargetFreq));
        assertEquals(-1, activity.getNoteFreq(), 0);
    }

    @Test
    public void sensitivityPanelOpensSetsAndCloses() {
        View panel = activity.findViewById(R.id.tableSense);
        shadowOf(activity).clickMenuItem(R.id.action_app_sens);
        assertEquals(View.VISIBLE, panel.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_app_sens);
        assertEquals(View.GONE, panel.getVisibility());

        shadowOf(activity).clickMenuItem(R.id.action_app_sens);
        ((SeekBar) activity.findViewById(R.id.seekSense)).setProgress(5);
        assertEquals("2.5", text(R.id.tvSense));
        activity.findViewById(R.id.btnClose).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void menuItemsOpenTheirDialogs() {
        shadowOf(activity).clickMenuItem(R.id.action_app_settings);
        assertDialog("About", R.string.about);
        shadowOf(activity).clickMenuItem(R.id.action_app_help);
        assertDialog("Tuning Advice", R.string.tuning_help);
        shadowOf(activity).clickMenuItem(R.id.action_app_web);
        assertDialog("Websites", R.string.web);
    }

    @Test
    public void directionAndStringRulesAtTheirEdges() {
        ((SeekBar) activity.findViewById(R.id.seekSense)).setProgress(1);   // 0.5Hz
        // The observer is called directly here. Its posted runnable runs only when idle() is
        // called.
        GuiObserver observer = new GuiObserver(activity, 0);
        // With a sensitivity of 0.5 and the A string at 440, 440.5 and 439.5 sit on the inclusive
        // edge. 441 is above and 439 is below. 163 and 164 fall either side of the C–G midpoint,
        // 163.405, and each lies off its string in opposite directions. 20 counts as silence,
        // which is why images has one entry fewer.
        double[] readings = {440.5, 439.5, 441, 439, 163, 164, 20};
        int[] images = {R.drawable.tuneok, R.drawable.tuneok, R.drawable.tunedown, R.drawable.tuneup,
                R.drawable.tunedown, R.drawable.tuneup};
        int[] strings = {R.drawable.tune4, R.drawable.tune4, R.drawable.tune4, R.drawable.tune4,
                R.drawable.tune1, R.drawable.tune2, R.drawable.head};
        for (int i = 0; i < readings.length; i++) {
            observer.update(null, readings[i]);
            idle();
            assertImage(R.id.imgStrings, strings[i]);
            if (i < images.length)
                assertImage(R.id.imgTune, images[i]);
        }
        assertEquals(View.GONE, activity.findViewById(R.id.imgTune).getVisibility());
    }
}
