/*
 * Receives each reading from the analyzer's recording thread and moves the work onto the UI
 * thread, where it shows the frequency, marks the nearest string of the chosen tuning and picks a
 * tuning image. The strings array is read once in the constructor, so this observer keeps that
 * tuning for its whole life. The only state it reads back from the activity is the chosen target
 * frequency and the sensitivity, both read fresh on every reading.
 */
package pk.lanvivo.banjotuner;

import java.util.Observable;
import java.util.Observer;

/**
 * Shows each frequency that the SoundAnalyzer reports on the MainActivity, measured against the
 * strings of the tuning it was built with.
 */
public class GuiObserver implements Observer {

    private final MainActivity activity;
    private final double[] freqs;

    public GuiObserver(MainActivity activity, int tuningPosition) {
        this.activity = activity;
        this.freqs = Tuning.tuningTypes[tuningPosition].freqs;
    }

    @Override
    public void update(Observable observable, Object reading) {

        // The reading must be a Double, which the analyzer's autoboxed double is. A null reading
        // would throw here when it is unboxed.
        final double frequency = (Double) reading;
        // Views may only be touched on the UI thread, and update runs on the microphone thread, so
        // every view change is posted there.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.updateTone(frequency);

                // The analyzer reports 0 for silence or no pitch, so anything at 20Hz or below
                // clears the string mark (0 means none) and sends image code 3.
                if (frequency <= 20) {
                    activity.changeString(0);
                    activity.updateTuneImg(3);
                    return;
                }

                int nearest = 0;
                // The strict < keeps the lower string on a tie. In standard tenor, 163Hz is 32.19
                // from C (130.81) and 33.00 from G (196), giving string 1. At 164Hz the distances
                // are 33.19 and 32.00, giving string 2.
                for (int i = 1; i < freqs.length; i++) {
                    if (Math.abs(freqs[i] - frequency) < Math.abs(freqs[nearest] - frequency))
                        nearest = i;
                }
                // The string number is 1-based because 0 is kept for no string.
                activity.changeString(nearest + 1);

                // A chosen string button sets the target, else the nearest string does.
                double target = activity.getNoteFreq() != -1 ? activity.getNoteFreq() : freqs[nearest];
                // The window is inclusive. With a sensitivity of 0.5 and a target of 440, both
                // 439.5 and 440.5 give 0 (in tune). 439 gives 1 (below the target), and 441 gives
                // 2 (above it).
                if (Math.abs(frequency - target) <= activity.getSensitivity())
                    activity.updateTuneImg(0);
                else if (frequency < target)
                    activity.updateTuneImg(1);
                else
                    activity.updateTuneImg(2);
            }
        });
    }
}
