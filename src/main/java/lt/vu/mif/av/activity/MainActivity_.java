/*
 * Prepares MainActivity before and after its own code runs. onCreate first fills fields from the
 * launch Intent, preferences, the saved config, drawables and a connector, then calls the
 * superclass. Each setContentView then binds the view fields, wires clicks, touches and seek bars
 * to superclass methods, and calls prepare. Config survives a configuration change through the
 * saved-state Bundle, and the connector through the retained non-configuration object, where it is
 * rebound to the new activity. Menu items and activity results are passed to superclass methods by
 * item id and request code.
 */
package lt.vu.mif.av.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import lt.vu.mif.av.R;
import lt.vu.mif.av.activity.preference.LedPreferences_;
import lt.vu.mif.av.bl.model.ConfigResult;
import lt.vu.mif.av.component.ProgressView;
import lt.vu.mif.av.component.SpecterView;
import lt.vu.mif.av.connector.BluetoothConnector_;
import lt.vu.mif.av.connector.ILedConnector;

/**
 * Subclass that carries out MainActivity's annotations: extras, preferences, saved state, the
 * retained connector, views, listeners, menu items and activity results. UI thread methods are
 * posted to handler_.
 */
public final class MainActivity_
    extends MainActivity
{

    /**
     * Created with the activity on the thread that constructs it, so posted runnables run on that
     * thread's looper.
     */
    private Handler handler_ = new Handler();

    /**
     * Fields are injected before MainActivity.onCreate, which reads launchType.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        preferences = new LedPreferences_(this);
        // On a first start there is no saved state and config keeps its field value; after a
        // restart it is the object onSaveInstanceState stored.
        if (savedInstanceState != null) {
            config = ((ConfigResult) savedInstanceState.getSerializable("config"));
        }
        Resources resources_ = this.getResources();
        wifiDown = resources_.getDrawable(R.drawable.wifi_down);
        wifiOn = resources_.getDrawable(R.drawable.wifi_on);
        en = resources_.getDrawable(R.drawable.en);
        ltIcon = resources_.getDrawable(R.drawable.lt);
        // super.getLastNonConfigurationInstance is called because this class's own override
        // returns only the superclass's part of the holder; null means there was no configuration
        // change.
        NonConfigurationInstancesHolder_ nonConfigurationInstance = ((NonConfigurationInstancesHolder_) super.getLastNonConfigurationInstance());
        if (nonConfigurationInstance != null) {
            // A retained connector was bound to the previous activity, so it is rebound to this
            // one; otherwise a new connector is obtained.
            btConn = nonConfigurationInstance.btConn;
            ((BluetoothConnector_) btConn).rebind(this);
        } else {
            btConn = BluetoothConnector_.getInstance_(this);
        }
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        // Without extras, or without the key, launchType keeps its field value.
        if (extras_ != null && extras_.containsKey(LauncherActivity.EXTRA_LAUNCH_TYPE)) {
            launchType = ((LaunchTypeEnum) extras_.getSerializable(LauncherActivity.EXTRA_LAUNCH_TYPE));
        }
    }

    private void afterSetContentView_() {
        tempText = ((TextView) findViewById(R.id.tempText));
        RValue = ((TextView) findViewById(R.id.RValue));
        AValue = ((TextView) findViewById(R.id.AValue));
        GValue = ((TextView) findViewById(R.id.GValue));
        BValue = ((TextView) findViewById(R.id.BValue));
        specterView = ((SpecterView) findViewById(R.id.specterView));
        shiftBar = ((SeekBar) findViewById(R.id.shiftBar));
        dimmingText = ((TextView) findViewById(R.id.dimmingText));
        dimmingBar = ((SeekBar) findViewById(R.id.dimmingBar));
        weightBar = ((SeekBar) findViewById(R.id.weightBar));
        weightText = ((TextView) findViewById(R.id.weightText));
        damageText = ((TextView) findViewById(R.id.damageText));
        progressR = ((ProgressBar) findViewById(R.id.progressR));
        progressA = ((ProgressBar) findViewById(R.id.progressA));
        progressB = ((ProgressBar) findViewById(R.id.progressB));
        progressG = ((ProgressBar) findViewById(R.id.progressG));
        tempBar = ((SeekBar) findViewById(R.id.tempBar));
        progressViewUpper = ((ProgressView) findViewById(R.id.progressViewUpper));
        progressViewLower = ((ProgressView) findViewById(R.id.progressViewLower));
        View reset = findViewById(R.id.resetDefaults);
        // Each view is null-checked, so a layout lacking a button or the spectrum view still
        // loads, just without that listener.
        if (reset != null) {
            reset.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    resetDefaults();
                }

            });
        }
        View save = findViewById(R.id.saveSelection);
        if (save != null) {
            save.setOnClickListener(new OnClickListener() {

                public void onClick(View view) {
                    saveSelection();
                }

            });
        }
        if (specterView != null) {
            specterView.setOnTouchListener(new OnTouchListener() {

                public boolean onTouch(View view, MotionEvent event) {
                    return pictureTouch(event, view);
                }

            });
        }
        // One listener serves the shift, dimming and weight bars; barProgressChange gets the bar
        // itself to tell them apart, and the tracking callbacks do nothing.
        OnSeekBarChangeListener barListener = new OnSeekBarChangeListener() {

            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                barProgressChange(seekBar, progress, fromUser);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        };
        for (int barId : new int[] {R.id.shiftBar, R.id.dimmingBar, R.id.weightBar}) {
            SeekBar bar = ((SeekBar) findViewById(barId));
            if (bar != null) {
                bar.setOnSeekBarChangeListener(barListener);
            }
        }
        ((BluetoothConnector_) btConn).afterSetContentView_();
        // prepare runs once all view fields and listeners are set. btConn must already be set by
        // init_, so setContentView has to come after onCreate's init_.
        prepare();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view, LayoutParams params) {
        super.setContentView(view, params);
        afterSetContentView_();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        afterSetContentView_();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // Stored under the same key that init_ reads back.
        bundle_.putSerializable("config", config);
    }

    /**
     * Keeps the connector over a configuration change, so that the link to the lamp stays up.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        NonConfigurationInstancesHolder_ nonConfigurationInstancesHolder_ = new NonConfigurationInstancesHolder_();
        // The superclass's own retained object is wrapped together with the connector, and
        // getLastNonConfigurationInstance unwraps it again so the superclass sees what it
        // returned.
        nonConfigurationInstancesHolder_.superNonConfigurationInstance = super.onRetainNonConfigurationInstance();
        nonConfigurationInstancesHolder_.btConn = btConn;
        return nonConfigurationInstancesHolder_;
    }

    @Override
    public Object getLastNonConfigurationInstance() {
        NonConfigurationInstancesHolder_ nonConfigurationInstance = ((NonConfigurationInstancesHolder_) super.getLastNonConfigurationInstance());
        if (nonConfigurationInstance == null) {
            return null;
        }
        return nonConfigurationInstance.superNonConfigurationInstance;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The superclass gets the first chance; when it handles the item, nothing here runs.
        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.saveDefaults:
                saveDefaults(item);
                return true;
            case R.id.saveIntensities:
                saveIntensities(item);
                return true;
            case R.id.scan:
                menuScan(item);
                return true;
            case R.id.scanQR:
                menuScanQR(item);
                return true;
            case R.id.disconnect:
                menuDisconnect(item);
                return true;
            case R.id.connection:
                reconnect();
                return true;
            case R.id.about:
                menuAbout(item);
                return true;
            case R.id.aboutPresentation:
                menuAboutPresentation(item);
                return true;
            case R.id.exportStatistics:
                exportStatistics(item);
                return true;
            case R.id.language:
                changeLanguage(item);
                return true;
            // An unknown id returns false, so the platform's normal menu handling goes on.
            default:
                return false;
        }
    }

    /**
     * Request codes as MainActivity numbers them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request codes other than 2 to 5 are left to the superclass call above.
        switch (requestCode) {
            case 2:
                onRequestScanResult(resultCode, data);
                break;
            case 3:
                onScanResult(resultCode);
                break;
            case 4:
                onRequestQRScanResult(resultCode, data);
                break;
            case 5:
                onQRScanResult(resultCode);
                break;
        }
    }

    @Override
    public void forceResetDefaults() {
        // The superclass method runs later on handler_'s thread instead of the calling one; a
        // RuntimeException there is logged and not rethrown.
        handler_.post(new Runnable() {


            public void run() {
                try {
                    MainActivity_.super.forceResetDefaults();
                } catch (RuntimeException e) {
                    Log.e("MainActivity_", "A runtime exception was thrown while executing code in a runnable", e);
                }
            }

        });
    }

    public static MainActivity_.IntentBuilder_ intent(Context context) {
        return new MainActivity_.IntentBuilder_(context);
    }

    public static class IntentBuilder_ {

        private Context context_;
        private final Intent intent_;

        public IntentBuilder_(Context context) {
            context_ = context;
            intent_ = new Intent(context, MainActivity_.class);
        }

        /**
         * setFlags replaces all flags set before; it does not add to them.
         */
        public MainActivity_.IntentBuilder_ flags(int flags) {
            intent_.setFlags(flags);
            return this;
        }

        public MainActivity_.IntentBuilder_ launchType(LaunchTypeEnum launchType) {
            // Written under the key that injectExtras_ reads, so the started activity finds this
            // value in launchType.
            intent_.putExtra(LauncherActivity.EXTRA_LAUNCH_TYPE, launchType);
            return this;
        }

        public void start() {
            context_.startActivity(intent_);
        }

    }

    /**
     * Holds both retained objects together, since the platform keeps one object per activity
     * across the change.
     */
    private static class NonConfigurationInstancesHolder_ {

        public Object superNonConfigurationInstance;
        public ILedConnector btConn;

    }

}
