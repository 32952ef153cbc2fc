/*
 * Shows the app's start screen, a settings list loaded from the general preference XML plus a list
 * of launch modes, and starts MainActivity in the mode the user picks. On every resume the
 * summaries of ten settings are filled from the default shared preferences, and one shared change
 * listener keeps them current while the user edits. Presentation mode is refused while no maximum
 * damage or area is set and damage limiting is on. Pressing back asks for confirmation before
 * closing.
 */
package lt.vu.mif.av.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.Toast;

import com.google.common.base.Strings;
import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.Bean;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ItemClick;
import com.googlecode.androidannotations.annotations.ViewById;
import com.googlecode.androidannotations.annotations.sharedpreferences.Pref;

import lt.vu.mif.av.R;
import lt.vu.mif.av.activity.preference.LedPreferences_;
import lt.vu.mif.av.adapter.LaunchListAdapter;

/**
 * This app's starting PreferenceActivity where user can choose launch type.
 */
@EActivity(R.layout.activity_launcher)
public class LauncherActivity extends PreferenceActivity {

    public static final String EXTRA_LAUNCH_TYPE = "LAUNCH_TYPE";

    /**
     * Each key must match an entry key in the preference XML and the matching key in
     * LedPreferences_, so that findPreference and the stored value refer to the same setting.
     */
    private static final String PREF_DEFAULT_CTT = "defaultCTT";
    private static final String PREF_DEFAULT_UV_SHIFT = "defaultUVShift";
    private static final String PREF_DEFAULT_WEIGHT = "defaultWeight";
    private static final String PREF_NET_ADDRESS = "address";
    private static final String PREF_MAX_DAMAGE = "maxDamage";
    private static final String PREF_AREA = "area";
    private static final String PREF_RED_DAMAGE = "redDamage";
    private static final String PREF_AMBER_DAMAGE = "amberDamage";
    private static final String PREF_GREEN_DAMAGE = "greenDamage";
    private static final String PREF_BLUE_DAMAGE = "blueDamage";

    @Bean
    LaunchListAdapter adapter;

    @ViewById(R.id.launchList)
    ListView launchList;

    /**
     * Runs after view injection; the adapter is attached only when the layout supplied a
     * launchList view, and its items are the values launchListItemClicked receives.
     */
    @AfterViews
    void bindAdapter() {
        if (launchList != null) {
            launchList.setAdapter(adapter);
        }
    }

    @Pref
    protected LedPreferences_ preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done on each resume rather than once, so the summaries pick up values saved while the
        // screen was away. Each stored value doubles as the fallback; e.g. if defaultCTT was never
        // saved, get() returns the annotated default and the summary shows 6400.
        bindPreferenceSummaryToValue(findPreference(PREF_DEFAULT_CTT), preferences.defaultCTT().get());
        bindPreferenceSummaryToValue(findPreference(PREF_DEFAULT_UV_SHIFT), preferences.defaultUVShift().get());
        bindPreferenceSummaryToValue(findPreference(PREF_DEFAULT_WEIGHT), preferences.defaultWeight().get());
        bindPreferenceSummaryToValue(findPreference(PREF_NET_ADDRESS), preferences.address().get());
        bindPreferenceSummaryToValue(findPreference(PREF_MAX_DAMAGE), preferences.maxDamage().get());
        bindPreferenceSummaryToValue(findPreference(PREF_AREA), preferences.area().get());
        bindPreferenceSummaryToValue(findPreference(PREF_RED_DAMAGE), preferences.redDamage().get());
        bindPreferenceSummaryToValue(findPreference(PREF_AMBER_DAMAGE), preferences.amberDamage().get());
        bindPreferenceSummaryToValue(findPreference(PREF_GREEN_DAMAGE), preferences.greenDamage().get());
        bindPreferenceSummaryToValue(findPreference(PREF_BLUE_DAMAGE), preferences.blueDamage().get());
    }



    /**
     * Starts a MainActivity with a chosen mode.
     * @param selected one of available mode
     */
    @ItemClick
    void launchListItemClicked(LaunchTypeEnum selected) {
        if (LaunchTypeEnum.PRESENTATION.equals(selected)) {
            // Both fields must be empty and the switch on to block the launch; e.g. maxDamage
            // cleared, area at its empty default and isLimitDamage at its default true shows the
            // toast and starts nothing.
            if(Strings.isNullOrEmpty(preferences.maxDamage().get()) && Strings.isNullOrEmpty(preferences.area().get())) {
                if(preferences.isLimitDamage().get()) {
                    Toast.makeText(this, R.string.LuminanceNotSetToast, Toast.LENGTH_LONG).show();
                    return;
                }
            }
        }
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking a second one.
        MainActivity_.intent(this)
                .flags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .launchType(selected)
                .start();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
    // Only the first back event opens a dialog, so holding the key does not open several;
    // returning true stops the default back handling from closing the screen before the user
    // answers.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setMessage(getString(R.string.labelClose));

        // add a button
        alertbox.setPositiveButton(getString(R.string.labelYes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {

                LauncherActivity.this.finish();

            }
        });

        alertbox.setNeutralButton(getString(R.string.labelNo), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
            }
        });
        alertbox.show();
        return true;
    }
    else {
        return super.onKeyDown(keyCode, event);
    }
    }

    /***
     *
     * Work for onResume - Bind preferences summary between value and the summary string
     *
     */
    private Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        // Returns true so each change is accepted and saved. A list shows the label of the
        // matching entry, or no summary when the value is not among its entries; a text field
        // shows the raw text; other kinds, such as switches, keep their summary.
        public boolean onPreferenceChange(Preference preference, Object value) {
            String stringValue = value.toString();
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                int index = listPreference.findIndexOfValue(stringValue);
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);
            } else if (preference instanceof EditTextPreference) {
                preference.setSummary(stringValue);
            }
            return true;
        }
    };
    /**
     * Calls the listener once by hand with the stored value so the summary is right before any
     * edit. Switches read as booleans, false when unset; other entries read as strings, using
     * defaultValue when the key is absent.
     */
    private void bindPreferenceSummaryToValue(Preference preference, String defaultValue) {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);
        SharedPreferences sharedPrefs = PreferenceManager
            .getDefaultSharedPreferences(getApplicationContext());
        Object value = preference instanceof SwitchPreference
            ? sharedPrefs.getBoolean(preference.getKey(), false)
            : sharedPrefs.getString(preference.getKey(), defaultValue);
        preferenceChangeListener.onPreferenceChange(preference, value);
    }

}
