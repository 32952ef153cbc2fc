/*
 * Robolectric tests of the launcher screen, each building it through its full startup lifecycle.
 * They check the two launch modes listed in the launcher's list, the preference summaries, the
 * refusal of presentation mode when the damage limit and area are empty, the intent that the
 * development item starts, and the confirmation asked on back. Tests that need stored preferences
 * commit them before start(), so the values are in place when the screen is built.
 */
package lt.vu.mif.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import lt.vu.mif.av.activity.LaunchTypeEnum;
import lt.vu.mif.av.activity.LauncherActivity_;
import lt.vu.mif.av.activity.MainActivity_;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {

    /**
     * setup() runs create, start, resume and makes the window visible, so the list and preferences
     * can be queried at once.
     */
    private LauncherActivity_ start() {
        return Robolectric.buildActivity(LauncherActivity_.class).setup().get();
    }

    @Test
    public void listsTheLaunchModesByTheirLabels() {
        LauncherActivity_ activity = start();
        ListView list = activity.findViewById(R.id.launchList);
        // Position 0 is presentation and position 1 is development, the same order that
        // Launch.main relies on when it clicks type.ordinal().
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(activity.getString(R.string.lt_vu_mif_av_activity_LaunchTypeEnum_PRESENTATION),
                ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals(activity.getString(R.string.lt_vu_mif_av_activity_LaunchTypeEnum_DEVELOPMENT),
                ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
    }

    @Test
    public void settingsSummariesShowStoredValuesAndFollowEdits() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("area", "2.5").commit();
        LauncherActivity_ activity = start();
        assertEquals("2.5", activity.findPreference("area").getSummary().toString());
        // The test never writes defaultCTT, so this summary shows the value the screen falls back
        // on when nothing is stored.
        assertEquals("6400", activity.findPreference("defaultCTT").getSummary().toString());
        Preference cct = activity.findPreference("defaultCTT");
        // The listener is called directly, as the preference screen would call it on an edit;
        // returning true means the change is accepted, and the summary is expected to follow the
        // new value.
        assertTrue(cct.getOnPreferenceChangeListener().onPreferenceChange(cct, "3200"));
        assertEquals("3200", cct.getSummary().toString());
    }

    @Test
    public void presentationIsRefusedWithoutDamageLimitOrArea() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("maxDamage", "").putString("area", "").commit();
        LauncherActivity_ activity = start();
        Launch.click(activity, 0);
        assertEquals(activity.getString(R.string.LuminanceNotSetToast), ShadowToast.getTextOfLatestToast());
        // A refused launch shows only the toast: no intent may be queued.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void developmentStartsTheMainScreen() {
        LauncherActivity_ activity = start();
        Launch.click(activity, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), started.getComponent().getClassName());
        // The chosen mode travels to the main screen as a Serializable extra under "LAUNCH_TYPE".
        assertEquals(LaunchTypeEnum.DEVELOPMENT, started.getSerializableExtra("LAUNCH_TYPE"));
    }

    @Test
    public void backAsksBeforeClosing() {
        LauncherActivity_ activity = start();
        // The key is delivered straight to onKeyDown; Launch.confirm then presses the dialog's
        // positive button and runs the looper, after which the activity must be finishing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = Launch.confirm();
        assertEquals(activity.getString(R.string.labelClose), shadowOf(dialog).getMessage().toString());
        assertTrue(activity.isFinishing());
    }
}
