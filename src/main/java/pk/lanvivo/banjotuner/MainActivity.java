/*
 * Drives a banjo tuner screen: it wires four string buttons, a tuning spinner, a sensitivity seek
 * bar and a banner ad, then starts a SoundAnalyzer with a GuiObserver registered on it once
 * microphone permission is in place. Its public methods updateTone, updateTuneImg, changeString,
 * getSensitivity and getNoteFreq let other classes read the selected target and push readings back
 * into the views. The fields activeButton, noteFreq and oldString are shared state: selecting a
 * button fixes the target frequency and the head image, and while a button is selected
 * changeString leaves the image alone. The static permissionsSet flag lets onStart and the spinner
 * listener restart listening without asking for permission again.
 */
package pk.lanvivo.banjotuner;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends AppCompatActivity {

    public static final String TAG = "MainActivity";
    /**
     * Static, so it outlives this activity instance; it is set by startListen on success and on
     * pre-Marshmallow devices, and checked in onStart and the spinner listener before listening
     * restarts.
     */
    private static boolean permissionsSet = false;
    private static boolean firstBoot = true;
    private TableLayout tbSense;
    private TextView tvSense;
    private Spinner tuningSelector = null;
    private SoundAnalyzer soundAnalyzer = null;
    private GuiObserver guiObserver;
    private ImageView imgStrings;
    private TextView tvTargetFreq;
    private TextView imgBtn1 , imgBtn2 , imgBtn3 , imgBtn4;
    private TextView tvFreq;
    private TextView tvNote;
    private SeekBar seekSense;
    private long lastChange;
    private ImageView tuneMode;
    private InterstitialAd mInterstitialAd;
    private AdView adView;
    /**
     * Index 0 to 3 of the selected button in noteViews, or -1 when no button is selected.
     */
    private int activeButton = -1;
    private TextView[] noteViews;
    /**
     * Target frequency in Hz of the selected string, or -1 when none is selected; other classes
     * read it through getNoteFreq.
     */
    private double noteFreq = -1;

    /**
     * Indexed by button position 0 to 3; these are the same images as entries 1 to 4 of
     * stringNumberToImageId.
     */
    private static final int[] drawables =
            {
                    R.drawable.tune1,
                    R.drawable.tune2,
                    R.drawable.tune3,
                    R.drawable.tune4
            };

    // Added to the sensitivity value when predicting the note
    private static final double MIN_TOLERANCE = 1.2;
    /**
     * Indexed by the value passed to updateTuneImg, so only 0, 1 and 2 reach this array; 3 hides
     * the image instead.
     */
    private static final int[] drawablesTuneUp =
            {
                    R.drawable.tuneok,
                    R.drawable.tuneup,
                    R.drawable.tunedown
            };

    // Image for each string number, 0 being the head without a highlighted string
    private int[] stringNumberToImageId =
            {
                    R.drawable.head,
                    R.drawable.tune1,
                    R.drawable.tune2,
                    R.drawable.tune3,
                    R.drawable.tune4
            };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main3);

        // Keeps the screen from turning off while this window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        lastChange = System.currentTimeMillis();

        imgStrings = findViewById(R.id.imgStrings);
        tvTargetFreq = findViewById(R.id.tvTargetFreq);
        tbSense = findViewById(R.id.tableSense);
        tvSense = findViewById(R.id.tvSense);
        // The sensitivity panel starts hidden; the options menu item toggles it and the close
        // button hides it.
        tbSense.setVisibility(View.GONE);
        tuneMode = findViewById(R.id.imgTune);

        imgBtn1 = findViewById(R.id.imgBtn1);
        imgBtn2 = findViewById(R.id.imgBtn2);
        imgBtn3 = findViewById(R.id.imgBtn3);
        imgBtn4 = findViewById(R.id.imgBtn4);

        // Position i must match string i of the selected tuning and drawables[i], because the
        // click and spinner listeners index by this order.
        noteViews = new TextView[4];
        noteViews[0] = imgBtn1;
        noteViews[1] = imgBtn2;
        noteViews[2] = imgBtn3;
        noteViews[3] = imgBtn4;

        View viewClose = findViewById(R.id.btnClose);
        viewClose.setOnClickListener(new View.OnClickListener() {  // Close Sensitivity TextView
            @Override
            public void onClick(View v) {
                tbSense.setVisibility(View.GONE);
            }
        });


        // Sensitivity Popup
        seekSense = findViewById(R.id.seekSense);
        seekSense.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                        // Example: progress 5 shows 2.5, the same value getSensitivity returns.
                        tvSense.setText("" + progress / 2.0);    // Halving is to compensate for the range of the speedbar

                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                }
        );

        View.OnClickListener imgBtnListener = new View.OnClickListener() {
            public void onClick(View v) {

                // Clears every highlight first, so at most one button is shown as active.
                for (TextView view : noteViews) {
                    view.setBackground(getResources().getDrawable(R.drawable.inactive));
                }

                int newButton;
                switch (v.getId()) {
                    case (R.id.imgBtn1) : newButton = 0; break;
                    case (R.id.imgBtn2) : newButton = 1; break;
                    case (R.id.imgBtn3) : newButton = 2; break;
                    case (R.id.imgBtn4) : newButton = 3; break;
                    default : newButton = -1;
                }

                // A recognised button shows its string image and sets oldString to the matching
                // index in stringNumberToImageId, which is one higher than the button index. It
                // also takes the target frequency from the selected tuning's freqs at the button
                // index. Example: imgBtn3 gives newButton 2, image tune3 and oldString 3.
                if (newButton!=-1) {
                    v.setBackground(getResources().getDrawable(R.drawable.active));

                    // New Image
                    Glide.with(getApplicationContext())
                            .load(drawables[newButton])
                            .into(imgStrings);
                    oldString = newButton + 1;

                    tvTargetFreq.setText(String.format("%.2fHz",Tuning.tuningTypes[tuningSelector.getSelectedItemPosition()].freqs[newButton]));
                    noteFreq = Tuning.tuningTypes[tuningSelector.getSelectedItemPosition()].freqs[newButton];
                    requestNewAd();
                }

                // This runs after the selection block above and undoes its highlight and image;
                // resetting oldString to 0 lets changeString draw string images again.
                if (activeButton==newButton) {      // If current note pressed again, de-select

                    Glide.with(getApplicationContext())
                            .load(R.drawable.head)
                            .into(imgStrings);

                    resetButtons();

                    tvTargetFreq.setText("");
                    activeButton = -1;
                    noteFreq = -1;
                    oldString = 0;
                } else {
                    activeButton = newButton;
                }

            }
        };
        for (TextView view : noteViews) {
            view.setOnClickListener(imgBtnListener);
        }

        tvFreq = findViewById(R.id.tvFreq);
        tvNote = findViewById(R.id.tvNote);

        tuningSelector = findViewById(R.id.tuningSelector);
        Tuning.populateSpinner(this, tuningSelector);
        tuningSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                // Restarts the analyzer so that a new GuiObserver is built with the newly selected
                // tuning position.
                if (permissionsSet)
                    startListen();

                Tuning.TuningType selectedTuning = Tuning.tuningTypes[tuningSelector.getSelectedItemPosition()];

                // The selected tuning must have at most four string names, since each name goes
                // into noteViews at the same index.
                for (int i = 0; i < selectedTuning.getStringNames().length; i++) {
                    noteViews[i].setText(selectedTuning.getStringNames()[i]);
                }

                // A new tuning clears any selection because the stored noteFreq belongs to the
                // previous tuning. changeString(0) then restores the head image, but only if
                // oldString was not already 0.
                resetButtons();

                activeButton = -1;
                noteFreq = -1;
                changeString(0);
                tvTargetFreq.setText("");

                requestNewAd();

                firstBoot = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        Glide.with(getApplicationContext())
                .load(R.drawable.head)
                .into(imgStrings);

        // The Mobile Ads SDK is initialised with the app id resource before the interstitial is
        // created or any banner is requested.
        MobileAds.initialize(this, getResources().getString(R.string.appid));
        mInterstitialAd = new InterstitialAd(this);

        mInterstitialAd.setAdUnitId(getString(R.string.interaddid));
        adView = findViewById(R.id.adView);

        // Check for marshmallow version
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Request permissions if any was not granted
            requestPermissions(
                    new String[]{
                            Manifest.permission.RECORD_AUDIO,
                    }, 1);
        } else {
            // Below Marshmallow, permissions are granted at install, so listening starts at once;
            // on newer versions startListen runs from onRequestPermissionsResult instead.
            startListen();
            permissionsSet = true;
            runOnUiThread(new Runnable()
            {
                public void run()
                {
                    requestNewAd();
                }
            });
        }

    }

    /**
     * Loads a fresh banner into adView on each call; it runs at startup, on each tuning change and
     * on each string selection.
     */
    private void requestNewAd()
    {
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    // Half of the speedbar progress
    public double getSensitivity()
    {
        return ((double)seekSense.getProgress())/2;
    }

    public double getNoteFreq()
    {
        return noteFreq;
    }

    private void resetButtons() {
        for (TextView v : noteViews) {
            v.setBackground(getResources().getDrawable(R.drawable.inactive));
        }
    }

    /**
     * Stops any running analyzer before creating a new one, so the field holds one analyzer at a
     * time. A spinner position of -1 (nothing selected) is clamped to 0, the first tuning. Any
     * exception while starting shows the mic_error dialog and leaves permissionsSet unchanged.
     */
    private void startListen() {

        try {
            if (soundAnalyzer != null)
                soundAnalyzer.stop();

            int selectedPosition = tuningSelector.getSelectedItemPosition();
            if (selectedPosition < 0)
                selectedPosition = 0;

            guiObserver = new GuiObserver(this, selectedPosition);

            this.soundAnalyzer = new SoundAnalyzer();
            this.soundAnalyzer.addObserver(guiObserver);
            this.soundAnalyzer.start();
            permissionsSet = true;

        } catch (Exception e) {
            DialogUtils.quickDialog(MainActivity.this, "Error", getResources().getString(R.string.mic_error)+"\n\n");
        }
    }

    /**
     * Request code 1 matches the RECORD_AUDIO request made in onCreate; only the first result is
     * checked because that request asks for a single permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        switch (requestCode) {
            case 1: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults == null || grantResults.length <= 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    DialogUtils.quickDialog(MainActivity.this, "Error", getResources().getString(R.string.permission));
                } else {
                    startListen();
                }

                return;
            }
        }
    }

    /**
     * Index into stringNumberToImageId of the image currently on screen, with 0 for the head.
     */
    int oldString = 0;
    /**
     * Draws the image for a string number from 0 to 4. It does nothing while a button is selected,
     * so the chosen string stays shown, and it does nothing when the number equals oldString, so
     * the same image is not reloaded.
     */
    public void changeString(int string) {

        if (activeButton != -1 || oldString == string)
            return;

        Glide.with(getApplicationContext())
                .asBitmap()
                .load(stringNumberToImageId[string])
                .into(imgStrings);

        oldString = string;
    }

    // Shows the tuning direction image, hidden for 3
    public void updateTuneImg(int num) {

        // Values other than 0 to 3 fall outside drawablesTuneUp.
        if (num == 3) {
            tuneMode.setVisibility(View.GONE);
            return;
        } else {
            tuneMode.setVisibility(View.VISIBLE);
        }

        Glide.with(getApplicationContext())
                .load(drawablesTuneUp[num])
                .into(tuneMode);
    }

    // Used to update to the current frequency of the audio input
    public void updateTone(double fs) {

        // Readings of 20 Hz or less show as 0Hz, while the note prediction below still receives
        // the raw value.
        if (fs > 20)
            tvFreq.setText(String.format("%.2fHz", fs));
        else
            tvFreq.setText("0Hz");

        // Calculate the note and update to that
        double value = seekSense.getProgress();
        // The tolerance is the sensitivity plus MIN_TOLERANCE. Example: progress 4 gives 4 / 2 +
        // 1.2 = 3.2.
        tvNote.setText(SoundUtils.notePrediction(fs,
                value / 2 + MIN_TOLERANCE));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Restarts the analyzer that onStop stopped, or builds one if none exists yet. Nothing
        // happens until permissionsSet is true.
        if (permissionsSet) {
            if (soundAnalyzer != null)
                soundAnalyzer.start();
            else
                startListen();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (soundAnalyzer != null)
            soundAnalyzer.stop();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the analyzer while the activity is not visible; onStart starts it again.
        if (soundAnalyzer != null)
            soundAnalyzer.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            case R.id.action_app_sens:

                if (tbSense.getVisibility() == View.VISIBLE) {
                    tbSense.setVisibility(View.GONE);
                } else {
                    tbSense.setVisibility(View.VISIBLE);
                }

                return true;

            case R.id.action_app_settings:
                DialogUtils.quickDialog(this, "About", getResources().getString(R.string.about));
                return true;

            case R.id.action_app_help:

                DialogUtils.quickDialog(this, "Tuning Advice", getResources().getString(R.string.tuning_help));
                return true;

            case R.id.action_app_web:

                DialogUtils.quickDialog(this, "Websites", getResources().getString(R.string.web));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
