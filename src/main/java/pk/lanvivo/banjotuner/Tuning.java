/*
 * Holds the fixed list of tunings, each with its string names and target frequencies.
 * populateSpinner lists their names in array order, so a spinner position can be used directly as
 * an index into tuningTypes, as GuiObserver's constructor does. The frequencies are equal-tempered
 * pitches, for example 440.00 for A4 and 293.66 for D4.
 */
package pk.lanvivo.banjotuner;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

/**
 * The four-string banjo tunings; a tuning's index is its position in the spinner.
 */
public class Tuning {

    public static class TuningType {

        public final String name;
        // Hz, in button order, lowest string first
        public final double[] freqs;
        private final String[] stringNames;

        TuningType(String name, String[] stringNames, double[] freqs) {
            this.name = name;
            this.stringNames = stringNames;
            this.freqs = freqs;
        }

        /**
         * Returns the same array held by the tuning, not a copy. Its order matches freqs, lowest
         * string first.
         */
        public String[] getStringNames() {
            return stringNames;
        }
    }

    /**
     * Index order matters: position 0, standard tenor, is the starting tuning, and the tests
     * expect "Plectrum" at position 3.
     */
    public static final TuningType[] tuningTypes =
            {
                    new TuningType("Standard tenor", new String[]{"C", "G", "D", "A"},
                            new double[]{130.81, 196.00, 293.66, 440.00}),
                    new TuningType("Irish tenor", new String[]{"G", "D", "A", "E"},
                            new double[]{98.00, 146.83, 220.00, 329.63}),
                    new TuningType("Chicago", new String[]{"D", "G", "B", "E"},
                            new double[]{146.83, 196.00, 246.94, 329.63}),
                    new TuningType("Plectrum", new String[]{"C", "G", "B", "D"},
                            new double[]{130.81, 196.00, 246.94, 293.66})
            };

    public static void populateSpinner(Context context, Spinner spinner) {

        String[] names = new String[tuningTypes.length];
        for (int i = 0; i < tuningTypes.length; i++) {
            names[i] = tuningTypes[i].name;
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, names);
        // The plain item layout shows the closed spinner, and this layout shows each row of the
        // opened list.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }
}
