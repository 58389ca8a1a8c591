/*
 * Checks note naming across octaves and the edges of its tolerance and silence rules.
 */
package pk.lanvivo.banjotuner;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoundUtilsTest {

    @Test
    public void namesTheNearestNoteWithItsOctave() {
        // A tolerance of 0 passes only because 440 is exactly A4.
        assertEquals("A4", SoundUtils.notePrediction(440, 0));
        assertEquals("G#3", SoundUtils.notePrediction(207.65, 0.1));
        assertEquals("B3", SoundUtils.notePrediction(246.94, 0.1));
        assertEquals("C4", SoundUtils.notePrediction(261.63, 0.1));
        assertEquals("E0", SoundUtils.notePrediction(20.6, 0.1));
    }

    @Test
    public void givesNothingForSilenceOrAFrequencyOutOfTolerance() {
        assertEquals("", SoundUtils.notePrediction(20, 100));
        // 443 is 3.0Hz from A4, within 3.2. 443.3 and 436.7 are both 3.3Hz away, outside it.
        assertEquals("A4", SoundUtils.notePrediction(443, 3.2));
        assertEquals("", SoundUtils.notePrediction(443.3, 3.2));
        assertEquals("", SoundUtils.notePrediction(436.7, 3.2));
    }
}
