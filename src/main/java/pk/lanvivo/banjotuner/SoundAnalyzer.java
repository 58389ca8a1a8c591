/*
 * start opens the microphone and runs a loop on a new thread that reads blocks of 16-bit mono
 * samples. It reduces each block to one frequency with estimateFrequency and notifies observers on
 * that same thread. stop clears the shared volatile running flag, waits for the thread to finish,
 * then stops and releases the recorder. start and stop are therefore meant to alternate.
 */
package pk.lanvivo.banjotuner;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Observable;

/**
 * Reads the microphone on a thread of its own and tells its observers the fundamental frequency
 * of each buffer in Hz, 0 for silence or when no pitch is found.
 */
public class SoundAnalyzer extends Observable {

    private static final int SAMPLE_RATE = 44100;
    /**
     * This is samples per read. At 44100Hz a block is about 93ms of sound.
     */
    private static final int BUFFER_SIZE = 4096;
    // A four-string banjo's range
    private static final double MIN_FREQ = 60;
    /**
     * These bounds set the lag search. minLag is 44100/1000 = 44 and maxLag is 44100/60 = 735
     * samples.
     */
    private static final double MAX_FREQ = 1000;
    /**
     * This is root-mean-square amplitude in raw 16-bit sample units. Blocks below it are reported
     * as 0 without any pitch search.
     */
    private static final double SILENCE_RMS = 100;
    // Highest normalised difference that still counts as a period (the YIN threshold)
    private static final double THRESHOLD = 0.15;

    private AudioRecord audioRecord;
    private Thread thread;
    private volatile boolean running;

    public void start() {

        // Each sample is two bytes, so the byte size is the larger of one full block and the
        // platform minimum.
        int bufferBytes = Math.max(BUFFER_SIZE * 2, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        final AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferBytes);
        // On failure the recorder is released and the fields are left unset, so a later stop finds
        // nothing to release.
        if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            throw new IllegalStateException("The microphone could not be opened");
        }

        audioRecord = record;
        record.startRecording();
        running = true;
        thread = new Thread(new Runnable() {
            public void run() {
                short[] buffer = new short[BUFFER_SIZE];
                while (running) {
                    int read = record.read(buffer, 0, BUFFER_SIZE);
                    // running is checked again because a read can return after stop has cleared
                    // the flag. That block is then dropped instead of being reported.
                    if (read > 0 && running) {
                        // Observable ignores notifyObservers unless the changed flag is set first.
                        // Observers run on this recording thread.
                        setChanged();
                        notifyObservers(estimateFrequency(buffer, read));
                    }
                }
            }
        });
        thread.start();
    }

    public void stop() {

        // Clearing the flag lets the loop end after its current read. Joining before release
        // ensures the thread never reads from a released recorder.
        running = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                // The interrupt status is restored, and the cleanup below still runs.
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    /**
     * The YIN method: the first lag whose cumulative mean normalised difference dips below
     * THRESHOLD is the period, refined between samples by a parabola through its neighbours.
     */
    private static double estimateFrequency(short[] samples, int count) {

        int minLag = (int) (SAMPLE_RATE / MAX_FREQ);
        int maxLag = (int) (SAMPLE_RATE / MIN_FREQ);
        // Lags run up to maxLag + 1 and i stays below window, so i + lag peaks at count - 1. For a
        // full block that is 3359 + 736 = 4095. A read of 736 samples or fewer gives a window of 0
        // or less and is treated as silence.
        int window = count - maxLag - 1;

        double energy = 0;
        for (int i = 0; i < count; i++)
            energy += (double) samples[i] * samples[i];
        if (window <= 0 || Math.sqrt(energy / count) < SILENCE_RMS)
            return 0;

        double[] normalised = new double[maxLag + 2];
        double sum = 0;
        for (int lag = 1; lag <= maxLag + 1; lag++) {
            double difference = 0;
            for (int i = 0; i < window; i++) {
                double d = samples[i] - samples[i + lag];
                difference += d * d;
            }
            sum += difference;
            // The raw difference is scaled by lag over the running sum, the cumulative mean, so
            // short lags are not favoured. An all-equal signal gives a sum of 0, and 1 is used
            // there instead of dividing by zero.
            normalised[lag] = sum == 0 ? 1 : difference * lag / sum;
        }

        for (int lag = minLag; lag <= maxLag; lag++) {
            if (normalised[lag] < THRESHOLD) {
                // From the first dip below the threshold the search walks downhill to the local
                // minimum. It stops at maxLag so that lag + 1 is still inside the array.
                while (lag < maxLag && normalised[lag + 1] < normalised[lag])
                    lag++;
                double before = normalised[lag - 1], at = normalised[lag], after = normalised[lag + 1];
                double curve = before - 2 * at + after;
                // This is the vertex of the parabola through the three points. With before 0.2, at
                // 0.1 and after 0.15, curve is 0.15 and shift is 0.05/0.3 ≈ 0.167 toward the lower
                // neighbour. A flat curve gives no shift.
                double shift = curve == 0 ? 0 : (before - after) / (2 * curve);
                // For example, a refined lag of 150.2 gives 44100 / 150.2 ≈ 293.61Hz.
                return SAMPLE_RATE / (lag + shift);
            }
        }
        // No lag dipped below the threshold, so no pitch is reported.
        return 0;
    }
}
