/*
 * Converts a frequency to a note name by rounding its distance from A4 in semitones and checking
 * that the rounded note lies within tolerance.
 */
package pk.lanvivo.banjotuner;

public class SoundUtils {

    /**
     * The index is the MIDI note number mod 12, and MIDI octaves start at C.
     */
    private static final String[] NOTE_NAMES =
            {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

    /**
     * Names the equal-tempered note (A4 = 440Hz) nearest the frequency, such as "G#3", or returns
     * "" when the frequency is 20Hz or less or more than tolerance Hz away from that note.
     */
    public static String notePrediction(double frequency, double tolerance) {

        if (frequency <= 20)
            return "";

        // Semitones above A4, which is MIDI note 69
        long semitones = Math.round(12 * Math.log(frequency / 440) / Math.log(2));
        if (Math.abs(frequency - 440 * Math.pow(2, semitones / 12.0)) > tolerance)
            return "";

        int midiNote = (int) semitones + 69;
        // For 207.65Hz the semitone count is round(-13.0) = -13, so the MIDI note is 56. 56 % 12 =
        // 8 gives G#, and 56 / 12 - 1 = 3 gives the octave, "G#3". Any frequency above 20Hz gives
        // a MIDI note of at least 16, so the modulo never sees a negative number.
        return NOTE_NAMES[midiNote % 12] + (midiNote / 12 - 1);
    }
}
