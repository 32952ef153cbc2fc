/*
 * Lets the user pick an LED light mix and sends it to a connected LED device. The user touches the
 * spectrum view or moves the seek bars, and each change goes through recalculate, which asks
 * LightingCalculationService for a ConfigResult, shows the four channel intensities and sends a
 * SET_INTENSITIES request through the Bluetooth connector. The launch type chooses the layout and
 * the menu: development shows numeric labels and extra menu items, while presentation locks
 * portrait, reconnects to the saved address and restores the defaults after a minute without
 * input. Default settings, the area calibration and the device address are kept as string
 * preferences, and saved selections go to DatabaseHandler.
 */
package lt.vu.mif.av.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.Click;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.Extra;
import com.googlecode.androidannotations.annotations.InstanceState;
import com.googlecode.androidannotations.annotations.NonConfigurationInstance;
import com.googlecode.androidannotations.annotations.OnActivityResult;
import com.googlecode.androidannotations.annotations.OptionsItem;
import com.googlecode.androidannotations.annotations.SeekBarProgressChange;
import com.googlecode.androidannotations.annotations.Touch;
import com.googlecode.androidannotations.annotations.UiThread;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.res.DrawableRes;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import lt.vu.mif.av.R;
import lt.vu.mif.av.activity.preference.LedPreferences_;
import lt.vu.mif.av.bl.constants.Constants;
import lt.vu.mif.av.bl.model.ConfigResult;
import lt.vu.mif.av.bl.service.LightingCalculationService;
import lt.vu.mif.av.bl.utils.LightingCalculationUtils;
import lt.vu.mif.av.component.ProgressView;
import lt.vu.mif.av.component.SpecterView;
import lt.vu.mif.av.connector.BluetoothConnector;
import lt.vu.mif.av.connector.ILedConnector;
import lt.vu.mif.av.connector.protocol.model.LedRequest;
import lt.vu.mif.av.connector.protocol.model.LedRequest.LedRequestType;
import lt.vu.mif.av.model.DatabaseHandler;
import lt.vu.mif.av.model.SelectedSettings;

/**
 * Main <code>Activity</code> class providing connection to LED
 * devices.  
 * 
 */
@EActivity
public class MainActivity extends Activity {

    /**
     * Idle time in milliseconds (60 s) after which DefaultsTimer restores the default settings in
     * presentation mode.
     */
    private static final long TIME_TO_SET_DEFAULT = 60 * 1000;

    @Pref
    protected LedPreferences_ preferences;

    /**
     * Last calculation result, kept across activity recreation; when it is present,
     * onWindowFocusChanged reuses it instead of recalculating.
     */
    @InstanceState
    protected ConfigResult config;

    /**
     * Connector kept across configuration changes, so a rotation does not drop the Bluetooth link.
     */
    @Bean(BluetoothConnector.class)
    @NonConfigurationInstance
    protected ILedConnector btConn;

    @ViewById
    protected TextView tempText;

    @ViewById
    protected TextView RValue;

    @ViewById
    protected TextView AValue;

    @ViewById
    protected TextView GValue;

    @ViewById
    protected TextView BValue;

    @ViewById
    protected SpecterView specterView;

    @ViewById
    protected SeekBar shiftBar;

    @ViewById
    protected TextView dimmingText;

    @ViewById
    protected SeekBar dimmingBar;

    @ViewById
    protected SeekBar weightBar;

    @ViewById
    protected TextView weightText;

    @ViewById
    protected TextView damageText;

    @ViewById
    protected ProgressBar progressR;

    @ViewById
    protected ProgressBar progressA;

    @ViewById
    protected ProgressBar progressB;

    @ViewById
    protected ProgressBar progressG;

    @ViewById
    protected SeekBar tempBar;

    @ViewById
    protected ProgressView progressViewUpper;

    @ViewById
    protected ProgressView progressViewLower;

    @DrawableRes(R.drawable.wifi_down)
    protected Drawable wifiDown;

    @DrawableRes(R.drawable.wifi_on)
    protected Drawable wifiOn;

    @DrawableRes(R.drawable.en)
    protected Drawable en;

    @DrawableRes(R.drawable.lt)
    protected Drawable ltIcon;

    /**
     * Each "for scan" code is the matching scan code plus one, because scanForConnectionResult
     * asks for Bluetooth with result + 1.
     */
    private static final int INTENT_REQUEST_ENABLE_BLUETOOTH = 1;
    private static final int INTENT_REQUEST_SCAN = 2;
    private static final int INTENT_REQUEST_ENABLE_BLUETOOTH_FOR_SCAN = 3;
    private static final int INTENT_REQUEST_SCAN_QR = 4;
    private static final int INTENT_REQUEST_ENABLE_BLUETOOTH_FOR_QR_SCAN = 5;

    /**
     * Menu items stay null until onCreateOptionsMenu runs, and which of them are set depends on
     * the launch type; handleStatus checks for null before using them.
     */
    private MenuItem dcMenu;
    private MenuItem scanMenu;
    private MenuItem scanQRMenu;
    private MenuItem connection;
    private MenuItem saveDefaults;
    private MenuItem saveIntensities;
    private MenuItem exportStatistics;
    private MenuItem language;

    private LightingCalculationService calculationService;

    private DatabaseHandler database;

    private LanguageEnum locale = LanguageEnum.OTHER;

    /**
     * Guards the one-time setup in onWindowFocusChanged, which can be called many times.
     */
    private boolean initiated = false;

    @Extra(LauncherActivity.EXTRA_LAUNCH_TYPE)
    LaunchTypeEnum launchType;

    /**
     * Created only in presentation mode; onPause sets it to null, which also stops DefaultsTimer
     * from posting itself again.
     */
    private Handler timer;

    private Runnable timerJob;

    /**
     * Time of the last user interaction, compared by DefaultsTimer against TIME_TO_SET_DEFAULT; it
     * starts at 0.
     */
    private long timeLastInteracted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two layouts hold different widgets, so later code such as recalculate touches only
        // the views that belong to the current launch type.
        if (LaunchTypeEnum.PRESENTATION.equals(launchType)) {
            setContentView(R.layout.main_presentation);
        } else {
            setContentView(R.layout.main);
        }
    }

    @AfterViews
    protected void prepare() {
        database = new DatabaseHandler(this);
        calculationService = new LightingCalculationService();

        // tempBar spans 0..400 in the negated units that setTempBarProgress writes and getCCT
        // reads.
        tempBar.setMax(400);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Setup runs here on the first focus change rather than in prepare, and only once per
        // instance because initiated is then set.
        if (!initiated) {
            int defaultCCT = Constants.DEFAULT_CCT;
            double defaultUV = Constants.DEFAULT_UV_SHIFT;
            double defaultWeight = Constants.DEFAULT_WEIGHT;

            // A null launch type skips the switch and uses only the built-in constants; any type
            // other than PRESENTATION or DEVELOPMENT throws.
            if (launchType != null) {
                switch (launchType) {
                    case PRESENTATION:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                        timer = new Handler();
                        timerJob = new DefaultsTimer();
                        // First idle check runs after one second, and DefaultsTimer then reposts
                        // itself every second.
                        timer.postDelayed(timerJob, 1000);
                        if (!Strings.isNullOrEmpty(preferences.address().get()) && !btConn.isConnected()) {
                            btConn.connect(preferences.address().get(),
                                    "v2D");
                        }

                        //set default values
                        if (!Strings.isNullOrEmpty(preferences.defaultCTT().get())) {
                            // Stored defaults override the constants; all are kept as strings, and
                            // an unparsable value throws here.
                            defaultCCT = Integer.parseInt(preferences.defaultCTT().get());
                        }
                        if (!Strings.isNullOrEmpty(preferences.defaultUVShift().get())) {
                            // The UV shift is stored as a whole percent, so a stored "5" becomes
                            // 0.05.
                            defaultUV = Double.parseDouble(preferences.defaultUVShift().get()) / 100;
                        }
                        if (!Strings.isNullOrEmpty(preferences.defaultWeight().get())) {
                            defaultWeight = Double.parseDouble(preferences.defaultWeight().get());
                        }
                        // Shift bar position is the percent offset by 100: 0.05 gives 105, and
                        // barProgressChange turns 105 back into 0.05.
                        shiftBar.setProgress((int) (defaultUV * 100) + 100);
                    // PRESENTATION falls through to this break once its setup is done.
                    case DEVELOPMENT:
                        break;
                    default:
                        throw new IllegalStateException("Type " + launchType + " not implemented");
                }
            }

            // A restored result only needs the picture redrawn and the connection state refreshed;
            // otherwise the bars are set to the defaults and a fresh calculation runs with the
            // default dimming.
            if (config != null) {
                specterView.pictureRecalculated(config.getPicX(), config.getPicY());
                handleStatus();
            } else {
                //set default values
                weightBar.setProgress((int) (defaultWeight * 100));
                setTempBarProgress(defaultCCT);
                recalculate(defaultCCT, defaultUV, defaultWeight, Constants.DEFAULT_DIMMING);
            }

            initiated = true;
        }
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Feeds the idle check in DefaultsTimer; any touch or key on this activity counts.
        timeLastInteracted = System.currentTimeMillis();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only the intent returned by getIntent is replaced; launchType keeps the value read at
        // creation.
        setIntent(intent);
        Log.i(getClass().getName(), "onNewIntent: " + intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Presentation gets a menu with the connection icon and the language toggle;
        // development-only items of the main menu are hidden unless launchType is DEVELOPMENT.
        if (LaunchTypeEnum.PRESENTATION.equals(launchType)) {
            getMenuInflater().inflate(R.menu.presentation, menu);
            language = menu.findItem(R.id.language);
            connection = menu.findItem(R.id.connection);
            connection.setIcon(btConn != null && btConn.isConnected() ? wifiOn : wifiDown);
        } else {
            getMenuInflater().inflate(R.menu.main, menu);
            dcMenu = menu.findItem(R.id.disconnect);
            scanMenu = menu.findItem(R.id.scan);
            scanQRMenu = menu.findItem(R.id.scanQR);
            saveDefaults = menu.findItem(R.id.saveDefaults);
            saveDefaults.setVisible(isLaunchedDevelopment());
            saveIntensities = menu.findItem(R.id.saveIntensities);
            saveIntensities.setVisible(isLaunchedDevelopment());
            exportStatistics = menu.findItem(R.id.exportStatistics);
            exportStatistics.setVisible(isLaunchedDevelopment());
        }

        // Syncs the freshly created items with the current connection and, if connected,
        // recalculates.
        handleStatus();
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (timer != null) {
            // Stops the idle reset while the activity is not in the foreground; the timer is not
            // created again, because the setup in onWindowFocusChanged runs only before initiated
            // is set.
            timer.removeCallbacks(timerJob);
            timer = null;
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The Bluetooth link is closed whenever the activity finishes, including through the
        // back-key dialog.
        btConn.disconnect();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;
        // Only the first back press of a held key opens the close dialog; the event is reported as
        // handled, so the activity closes only when the user confirms.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
            alertbox.setMessage(getString(R.string.labelClose));
            alertbox.setPositiveButton(getString(R.string.labelYes),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface arg0, int arg1) {
                            finish();
                        }
                    });
            alertbox.setNeutralButton(getString(R.string.labelNo),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
            alertbox.show();
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    /**
     * Reached after the user was asked to enable Bluetooth before a QR scan; on success the scan
     * starts again, and scanForConnectionResult now finds the adapter enabled.
     */
    @OnActivityResult(INTENT_REQUEST_ENABLE_BLUETOOTH_FOR_QR_SCAN)
    protected void onQRScanResult(int resultCode) {
        if (resultCode == RESULT_OK) {
            Toast.makeText(this, R.string.BTActivatedToast, Toast.LENGTH_LONG).show();
            // Uses an external barcode scanner through its scan intent action, limited to QR
            // codes.
            Intent qrScanIntent = new Intent("com.google.zxing.client.android.SCAN");
            qrScanIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
            scanForConnectionResult(qrScanIntent, INTENT_REQUEST_SCAN_QR);
        } else {
            Toast.makeText(this, R.string.BTNotActivatedToast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same flow as the QR case, but it continues with DeviceScanActivity.
     */
    @OnActivityResult(INTENT_REQUEST_ENABLE_BLUETOOTH_FOR_SCAN)
    protected void onScanResult(int resultCode) {
        if (resultCode == RESULT_OK) {
            Toast.makeText(this, R.string.BTActivatedToast, Toast.LENGTH_LONG).show();
            Intent scanIntent = new Intent(this, DeviceScanActivity.class);
            scanForConnectionResult(scanIntent, INTENT_REQUEST_SCAN);
        } else {
            Toast.makeText(this, R.string.BTNotActivatedToast, Toast.LENGTH_LONG).show();
        }
    }

    @OnActivityResult(INTENT_REQUEST_SCAN)
    protected void onRequestScanResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // The chosen address comes back in the DeviceScanActivity extra and is connected at
            // once.
            String address = data.getExtras()
                    .getString(DeviceScanActivity.EXTRA_DEVICE_ADDRESS);

            btConn.connect(address, "v2D");
        }
    }

    @OnActivityResult(INTENT_REQUEST_SCAN_QR)
    protected void onRequestQRScanResult(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String contents = data.getStringExtra("SCAN_RESULT");
            // Scanned text is used only if it is a valid Bluetooth address, which
            // checkBluetoothAddress accepts only as colon-separated upper-case hex.
            if (BluetoothAdapter.checkBluetoothAddress(contents)) {
                btConn.connect(contents, "v2D");
            } else {
                Toast.makeText(this, R.string.BTIncorrectADdressToast, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows a dialog that stores the current settings as defaults, the luminance calibration, or
     * both, depending on the chosen radio button.
     */
    @OptionsItem(R.id.saveDefaults)
    protected void saveDefaults(MenuItem item) {
        LayoutInflater li = LayoutInflater.from(this);
        View promptsView = li.inflate(R.layout.promt, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptsView);

        // Captured when the dialog opens, so later changes do not affect the value shown or the
        // ratio saved.
        final double fullLuminance = config.getLuminance();

        final RadioButton radioAll = (RadioButton) promptsView.findViewById(R.id.radioAll);
        final RadioButton radioProperties = (RadioButton) promptsView
                .findViewById(R.id.radioProperties);
        final RadioButton radioLuminance = (RadioButton) promptsView
                .findViewById(R.id.radioLuminance);
        // The luminance choice and its input are enabled only while connected.
        radioLuminance.setEnabled(btConn.isConnected());

        ((TextView) promptsView.findViewById(R.id.dialogLabelLuminance)).setText(
                String.format(Locale.US,
                        getString(R.string.prefLuminance), fullLuminance));
        final EditText userInput = (EditText) promptsView
                .findViewById(R.id.editTextLuminance);
        userInput.setEnabled(btConn.isConnected());

        // set dialog message
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Area is the ratio of the calculated luminance to the luminance
                                // the user entered. For example, 1200 over 400 is stored as
                                // "3.000". It is skipped when the input is empty or the dimming
                                // bar is at 0.
                                if (radioAll.isChecked() || radioLuminance.isChecked()) {
                                    if (!Strings.isNullOrEmpty(userInput.getText().toString()) &&
                                            dimmingBar.getProgress() > 0) {
                                        double luminance = Double.parseDouble(userInput.getText().toString());
                                        preferences.area().put(String.format(Locale.US, "%.3f",
                                                fullLuminance / luminance));
                                    }
                                }
                                if (radioAll.isChecked() || radioProperties.isChecked()) {
                                    preferences.defaultCTT().put(Integer.toString(getCCT()));
                                    // The UV shift is stored as a truncated whole percent, so
                                    // 0.057 is saved as "5".
                                    preferences.defaultUVShift()
                                            .put(Integer.toString((int) (specterView
                                                    .getUVShift() * 100)));
                                    preferences.defaultWeight().put(Double.toString(getWeight()));
                                    // The address is saved only while connected, so presentation
                                    // mode can reconnect to it on startup.
                                    if (btConn.isConnected()) {
                                        preferences.address().put(btConn.getAddress());
                                    }
                                }

                                // Recalculates so a new area value takes effect at once.
                                recalculate(getCCT(), specterView.getUVShift(), getWeight(), dimmingBar.getProgress());
                                Toast.makeText(getApplicationContext(), R.string.defaultsSaved, Toast.LENGTH_SHORT).show();
                            }
                        })
                .setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    @OptionsItem(R.id.saveIntensities)
    protected void saveIntensities(MenuItem item) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setMessage(getString(R.string.setIntensitiesText))
                .setNegativeButton(R.string.negativeLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }).setPositiveButton(R.string.positiveLabel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The save request is sent only while connected; otherwise confirming does
                        // nothing.
                        if (btConn.isConnected()) {
                            LedRequest request = new LedRequest(
                                    LedRequestType.SAVE_INTENSITIES);
                            btConn.send(request);
                        }
                    }
                }).show();
    }

    @OptionsItem(R.id.scan)
    protected void menuScan(MenuItem item) {
        // The scan goes through scanForConnectionResult, so Bluetooth is enabled first when
        // needed.
        Intent scanIntent = new Intent(this, DeviceScanActivity.class);
        scanForConnectionResult(scanIntent, INTENT_REQUEST_SCAN);
    }

    @OptionsItem(R.id.scanQR)
    protected void menuScanQR(MenuItem item) {
        Intent qrScanIntent = new Intent("com.google.zxing.client.android.SCAN");
        qrScanIntent.putExtra("SCAN_MODE", "QR_CODE_MODE");
        scanForConnectionResult(qrScanIntent, INTENT_REQUEST_SCAN_QR);
    }

    @OptionsItem(R.id.disconnect)
    protected void menuDisconnect(MenuItem item) {
        btConn.disconnect();
    }

    @OptionsItem(R.id.connection)
    protected void reconnect() {
        // Reconnects to the stored address only when not connected and an address was saved.
        if (!btConn.isConnected() && !Strings.isNullOrEmpty(preferences.address().get())) {
            btConn.connect(preferences.address().get(), "v2D");
        }
    }

    @OptionsItem(R.id.about)
    protected void menuAbout(MenuItem item) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setTitle(getString(R.string.aboutTitle))
                .setMessage(getString(R.string.aboutText))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.okLabel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }

    @OptionsItem(R.id.aboutPresentation)
    protected void menuAboutPresentation(MenuItem item) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder
                .setMessage(Html.fromHtml(getString(R.string.aboutPresentationText)))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.okLabel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }).show();
    }

    @OptionsItem(R.id.exportStatistics)
    protected void exportStatistics(MenuItem item) {
        database.exportToFile();
    }

    @OptionsItem(R.id.language)
    protected void changeLanguage(MenuItem item) {
        // Toggles between the two LanguageEnum values and swaps the menu icon to the other
        // drawable.
        if (LanguageEnum.OTHER.equals(locale)) {
            locale = LanguageEnum.EN;
            language.setIcon(ltIcon);
        } else {
            locale = LanguageEnum.OTHER;
            language.setIcon(en);
        }
        updateLanguage();
    }

    private void updateLanguage() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Configuration conf = getResources().getConfiguration();
        // Builds the locale from the lower-cased string form of the enum's Locale and applies it
        // to the app resources.
        conf.locale = new Locale(locale.getLocale().toString().toLowerCase());
        getResources().updateConfiguration(conf, dm);
        // Sets the title again so it is read from the new locale; later getString calls, such as
        // in recalculate, use the new locale too.
        setTitle(R.string.appNameTitle);
    }

    /**
     * Starts the given activity when Bluetooth is on; otherwise it asks to enable it with code
     * result + 1, so SCAN (2) becomes 3 and SCAN_QR (4) becomes 5. Without a Bluetooth adapter
     * nothing happens.
     */
    private void scanForConnectionResult(Intent intent, int result) {
        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
        if (defaultAdapter != null) {
            if (defaultAdapter.isEnabled()) {
                startActivityForResult(intent, result);
            } else {

                Intent enableIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableIntent, result + 1);
            }
        }
    }

    /**
     * Handles UI regarding to connection status
     */
    public void handleStatus() {
        // Shows the connection state in the menu, and when connected reloads the device config and
        // recalculates so the device gets current intensities.
        boolean connected = btConn != null && btConn.isConnected();

        if (LaunchTypeEnum.PRESENTATION.equals(launchType)) {
            if (connection != null) {
                connection.setIcon(connected ? wifiOn : wifiDown);
            }
        } else {
            // Before the menu exists this returns early, which also skips the recalculation below.
            if (dcMenu == null | scanMenu == null | scanQRMenu == null) {
                return;
            }
            dcMenu.setVisible(connected);
            scanMenu.setVisible(!connected);
            scanQRMenu.setVisible(!connected);

            saveIntensities.setEnabled(connected);
        }

        if (connected) {
            // The device config is reloaded for the connected address before recalculating, so the
            // result uses that device's data.
            calculationService.refreshConfig(btConn.getAddress());
            recalculate(getCCT(), specterView.getUVShift(), getWeight(),
                    dimmingBar.getProgress());
        }
    }

    @SeekBarProgressChange({R.id.shiftBar, R.id.dimmingBar, R.id.weightBar})
    public void barProgressChange(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags recalculate; progress set from code (reset, touch) recalculates on its
        // own.
        if (fromUser) {
            double uvShift;
            // Without a shift bar the UV shift comes from the spectrum view; otherwise it is
            // decoded from the bar, e.g. 95 gives -0.05.
            if (shiftBar == null) {
                uvShift = specterView.getUVShift();
            } else {
                uvShift = (shiftBar.getProgress() - 100) / 100.0;
            }
            recalculate(getCCT(), uvShift, getWeight(),
                    dimmingBar.getProgress());
        }
    }

    /**
     * Same default lookup as the presentation setup, then the bars are moved and a recalculation
     * uses the default dimming.
     */
    @Click(R.id.resetDefaults)
    public void resetDefaults() {
        int defaultCCT = Constants.DEFAULT_CCT;
        double defaultUV = Constants.DEFAULT_UV_SHIFT;
        double defaultWeight = Constants.DEFAULT_WEIGHT;

        //set default values
        if (!Strings.isNullOrEmpty(preferences.defaultCTT().get())) {
            defaultCCT = Integer.parseInt(preferences.defaultCTT().get());
        }
        if (!Strings.isNullOrEmpty(preferences.defaultUVShift().get())) {
            defaultUV = Double.parseDouble(preferences.defaultUVShift().get()) / 100;
        }
        if (!Strings.isNullOrEmpty(preferences.defaultWeight().get())) {
            defaultWeight = Double.parseDouble(preferences.defaultWeight().get());
        }
        weightBar.setProgress((int) (defaultWeight * 100));
        setTempBarProgress(defaultCCT);
        shiftBar.setProgress((int) (defaultUV * 100) + 100);
        recalculate(defaultCCT, defaultUV, defaultWeight, Constants.DEFAULT_DIMMING);
    }

    /**
     * Open save-selection dialog, kept so forceResetDefaults can close it.
     */
    AlertDialog dialog  = null;

    @Click(R.id.saveSelection)
    public void saveSelection() {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this)
                .setMessage(R.string.labelSaveSelection);
        final SimpleDateFormat format = new SimpleDateFormat(Constants.DATETIME_FORMAT);

        double area;
        // Area falls back to 0 here, while recalculate passes null when the preference is empty.
        if (Strings.isNullOrEmpty(preferences.area().get())) {
            area = 0;
        } else {
            area = Double.parseDouble(preferences.area().get());
        }

        double[] damageValues;
        // When damage limiting is on, limited intensities are saved, using the maxDamage
        // preference, which must then parse.
        if (preferences.isLimitDamage().get()) {
            damageValues = config.getLimitedInts(Double.parseDouble(preferences.maxDamage()
                    .get()));
        } else {
            damageValues = config.getInts();
        }
        // The snapshot is taken when the button is pressed, not when the user confirms, and the UV
        // shift is scaled by Constants.DUV.
        final SelectedSettings settings = new SelectedSettings(btConn.getAddress(),
                format.format(Calendar.getInstance().getTime()), damageValues,
                config.getLuminance(), config.getRealDamage(), area, getCCT(),
                specterView.getUVShift() * Constants.DUV, getWeight());
        alertbox
                .setPositiveButton(getString(R.string.labelYes),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                                database.save(settings);
                                Toast.makeText(getApplicationContext(),
                                        R.string.selectionSavedToast, Toast.LENGTH_SHORT).show();
                            }
                        });
        alertbox.setNeutralButton(getString(R.string.labelNo),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                });
        dialog = alertbox.show();
    }

    /**
     * ACTION_DOWN only starts the touch and returns at once; move and up events, and any other
     * action, update the view, sync the bars from it and recalculate.
     */
    @Touch(R.id.specterView)
    public boolean pictureTouch(MotionEvent event, View v) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                specterView.touchDown(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                specterView.pictureTouched(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
                specterView.touchUp(event.getX(), event.getY());
                break;
        }

        setTempBarProgress(specterView.getTemperature());
        if (shiftBar != null) {
            // Shift bar is set from the view using the same percent plus 100 encoding.
            shiftBar.setProgress((int) (specterView.getUVShift() * 100) + 100);
        }
        recalculate(specterView.getTemperature(), specterView.getUVShift(),
                getWeight(), dimmingBar.getProgress());

        // Returning false on ACTION_UP ends consumption of the gesture; every other action is
        // reported as handled.
        return MotionEvent.ACTION_UP != event.getAction();
    }

    /**
     * Central path for any change: it reads the area and damage constants from preferences, gets a
     * new ConfigResult, shows it and sends the intensities to the device. The four damage
     * preferences must hold parsable numbers or this throws.
     */
    private void recalculate(int cct, double uv, double weight, int dimming) {
        Log.d(getClass().getName(), cct + " " + uv + " " + weight);
        Double area;
        String areaPref = preferences.area().get();
        if (Strings.isNullOrEmpty(areaPref)) {
            area = null;
        } else {
            area = Double.parseDouble(areaPref);
        }
        final double[] damageConsts = {Double.parseDouble(preferences.redDamage().get()),
                Double.parseDouble(preferences.amberDamage().get()),
                Double.parseDouble(preferences.greenDamage().get()),
                Double.parseDouble(preferences.blueDamage().get())};

        // Dimming goes from bar percent to a fraction: 75 becomes 0.75. The result replaces
        // config, which saving and state restore rely on.
        config = calculationService.calculate(cct, uv, weight, dimming / 100.0, area, damageConsts);
        int[] ints = config.getProgressInts();
        if (LaunchTypeEnum.PRESENTATION.equals(launchType)) {
            progressViewUpper.refreshProgress(ints[0], ints[1], ints[2], ints[3]);
            progressViewLower.refreshProgress(ints[0], ints[1], ints[2], ints[3]);
            // When limiting is on, the device gets limited intensities while both progress views
            // keep showing the unlimited ones.
            if (preferences.isLimitDamage().get()) {
                ints = config.getLimitedProgressInts(Double
                        .parseDouble(preferences.maxDamage().get()));
            }
            btConn.send(new LedRequest(LedRequestType.SET_INTENSITIES, ints));
        } else {

            tempText.setText(String.format(Locale.US,
                            getString(R.string.tempFormat), cct, 100.0 * uv));
            weightText.setText(String.format(Locale.US, getString(R.string.labelWeight), (int) (100 * weight)));
            dimmingText.setText(String.format(Locale.US, getString(R.string.labelIntensity), dimming));

            progressR.setProgress(ints[0]);
            progressA.setProgress(ints[1]);
            progressG.setProgress(ints[2]);
            progressB.setProgress(ints[3]);

            // Integer division, so a value of 4999 shows as 50%.
            RValue.setText((ints[0] + 1) / 100 + "%");
            AValue.setText((ints[1] + 1) / 100 + "%");
            GValue.setText((ints[2] + 1) / 100 + "%");
            BValue.setText((ints[3] + 1) / 100 + "%");

            // Real damage is optional and shown as "-" when the result has none.
            String realDamageText = config.getRealDamage() == null ? "-"
                    : String.format(Locale.US, "%.2f", config.getRealDamage());

            damageText.setText(String.format(Locale.US, getString(R.string.damageFormat), config.getDamageRatio(), realDamageText));
            btConn.send(new LedRequest(LedRequestType.SET_INTENSITIES, ints));
        }

        // The spectrum view is moved to the point of the new result in both modes.
        specterView.pictureRecalculated(config.getPicX(),
                config.getPicY());
    }

    /**
     * Run on the UI thread; besides resetting, it closes any open save-selection dialog so its
     * snapshot is not saved.
     */
    @UiThread
    protected void forceResetDefaults() {
        resetDefaults();
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    private double getWeight() {
        // Bar progress 50 gives weight 0.5.
        return (double) weightBar.getProgress() / 100;
    }

    private int getCCT() {
        // The temperature bar holds the negated value that setTempBarProgress writes, so the
        // progress is negated again before toCCT converts it.
        return (int) LightingCalculationUtils.toCCT(
                Constants.MIN_CCT, tempBar.getProgress() * -1);
    }

    private void setTempBarProgress(int cct) {
        // The bar stores the negated toMired result relative to Constants.MIN_CCT; getCCT reverses
        // this.
        int progress = (int) LightingCalculationUtils.toMired(Constants.MIN_CCT, cct);
        tempBar.setProgress(progress * -1);
    }

    private boolean isLaunchedDevelopment() {
        return LaunchTypeEnum.DEVELOPMENT.equals(launchType);
    }

    /**
     * Null until prepare has run.
     */
    public LightingCalculationService getCalculationService() {
        return calculationService;
    }

    /**
     * Idle check posted every second on timer; it reposts itself only while timer is not null.
     * Because timeLastInteracted starts at 0, the first check resets the defaults unless an
     * interaction was recorded.
     */
    private class DefaultsTimer implements Runnable {

        @Override
        public void run() {
            long currentTime = System.currentTimeMillis();
            Log.i("Timer task", Long.toString(currentTime - TIME_TO_SET_DEFAULT));
            // Resets once at least 60 s have passed since the last interaction; while still idle,
            // it resets again on every tick.
            if (currentTime - TIME_TO_SET_DEFAULT >= timeLastInteracted) {
                forceResetDefaults();
            }
            if (timer != null) {
                timer.postDelayed(this, 1000);
            }
        }

    }

    /**
     * Two language states for the toggle, each tied to the Locale that updateLanguage applies.
     */
    private enum LanguageEnum {
        OTHER(Locale.CHINESE), EN(Locale.ENGLISH);

        private Locale locale;

        LanguageEnum(Locale locale) {
            this.locale = locale;
        }

        public Locale getLocale() {
            return locale;
        }
    }
}
