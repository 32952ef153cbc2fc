/*
 * Robolectric tests of presentation mode, with ShadowLampSocket replacing the lamp link. start()
 * commits the given preferences in key/value pairs and then opens the main screen through the
 * launcher. It builds the options menu by hand, so that item icons can be inspected. connected()
 * polls the looper until the lamp object exists, has received intensities and the connection icon
 * reads wifi_on. The tests cover portrait orientation and saved defaults, the damage-limited
 * intensities sent to the lamp, the return to defaults after a minute without input, the language
 * switch, and reconnecting after the lamp goes off.
 */
package lt.vu.mif.av;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.text.Html;
import android.view.Menu;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import lt.vu.mif.av.activity.LaunchTypeEnum;
import lt.vu.mif.av.activity.MainActivity_;
import lt.vu.mif.av.bl.model.ConfigResult;
import lt.vu.mif.av.component.ProgressView;
import lt.vu.mif.av.stub.ShadowLampSocket;

@RunWith(RobolectricTestRunner.class)
// the idle timer reads the clock, which Robolectric runs in the classes that it instruments
@Config(shadows = ShadowLampSocket.class, instrumentedPackages = "lt.vu.mif.av.activity")
public class PresentationTest {

    /**
     * Stored under "address", this is the lamp that the screen reconnects to on start.
     */
    private static final String LAMP = "00:11:22:33:44:55";
    private static final double[] DAMAGES = {49.16, 90.45, 131.82, 317.19};

    private MainActivity_ activity;
    private Menu menu;

    /**
     * Arguments come in key/value pairs; an odd count makes preferences[i + 1] run past the end.
     */
    private void start(String... preferences) {
        android.content.SharedPreferences.Editor editor =
                PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < preferences.length; i += 2) {
            editor.putString(preferences[i], preferences[i + 1]);
        }
        editor.commit();
        // The preferences are committed before launch, because the saved defaults are expected to
        // apply as the screen starts.
        activity = Launch.main(LaunchTypeEnum.PRESENTATION).get();
        // Launch.menu calls onCreateOptionsMenu on a RoboMenu; the icon checks below read this
        // menu.
        menu = Launch.menu(activity);
    }

    private int bar(int id) {
        return ((SeekBar) activity.findViewById(id)).getProgress();
    }

    /**
     * The values drawn by ProgressView are read from its private fields by reflection, in the
     * order red, amber, green, blue, the same order as getProgressInts.
     */
    private int[] shown(int id) {
        ProgressView view = activity.findViewById(id);
        int[] shown = new int[4];
        String[] fields = {"intRed", "intAmber", "intGreen", "intBlue"};
        for (int i = 0; i < 4; i++) {
            shown[i] = ReflectionHelpers.getField(view, fields[i]);
        }
        return shown;
    }

    private int icon(int item) {
        // The icon is identified by the resource id that its drawable was created from.
        return shadowOf(menu.findItem(item).getIcon()).getCreatedFromResId();
    }

    /**
     * The lamp, once the app has read its values and sent it the first intensities.
     */
    private ShadowLampSocket connected() {
        // Launch.await gives up with an AssertionError after about ten seconds.
        Launch.await(() -> ShadowLampSocket.lamp() != null && ShadowLampSocket.lamp().intensities() != null
                && icon(R.id.connection) == R.drawable.wifi_on);
        return ShadowLampSocket.lamp();
    }

    @Test
    public void startsInPortraitWithTheSavedDefaults() {
        // A shift of 20 shows as bar 120 and a weight of 0.3 as bar 30, and 3000 K is expected at
        // temperature bar position 166.
        start("defaultCTT", "3000", "defaultUVShift", "20", "defaultWeight", "0.3");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals(120, bar(R.id.shiftBar));
        assertEquals(30, bar(R.id.weightBar));
        assertEquals(166, bar(R.id.tempBar));
        // Full dimming and no area, since none was stored.
        int[] expected = activity.getCalculationService().calculate(3000, 0.2, 0.3, 1, null, DAMAGES).getProgressInts();
        assertArrayEquals(expected, shown(R.id.progressViewUpper));
        assertArrayEquals(expected, shown(R.id.progressViewLower));
        // With no address stored, the icon stays on wifi_down.
        assertEquals(R.drawable.wifi_down, icon(R.id.connection));
    }

    @Test
    public void reconnectsToTheSavedLampAndSendsDamageLimitedIntensities() {
        start("address", LAMP, "area", "2");
        ShadowLampSocket lamp = connected();
        int cct = Launch.barCct(activity);
        ConfigResult result = activity.getCalculationService().calculate(cct, 0, 0.5, 1, 2.0, DAMAGES);
        // With area 2, the intensities are limited to a damage of 50.
        int[] limited = result.getLimitedProgressInts(50);
        // The lamp receives red, green, blue, amber, which are indexes 0, 2, 3 and 1 of the red,
        // amber, green, blue order.
        assertArrayEquals(new int[] {limited[0], limited[2], limited[3], limited[1]}, lamp.intensities());
        // The screen keeps showing the unlimited values, while only the lamp gets the limited
        // ones.
        assertArrayEquals(result.getProgressInts(), shown(R.id.progressViewUpper));
        // The limit must actually lower the red intensity, or the comparison above would prove
        // nothing.
        assertTrue(limited[0] < result.getProgressInts()[0]);
    }

    @Test
    public void defaultsComeBackAfterAMinuteWithoutATouch() {
        start("defaultWeight", "0.3");
        // The interaction starts the idle countdown from here.
        activity.onUserInteraction();
        Launch.drag(activity.findViewById(R.id.weightBar), 80);
        // After 50 s the dragged value still holds; 11 s more makes 61 s, past the minute, and the
        // saved default weight of 0.3 (bar 30) returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertEquals(80, bar(R.id.weightBar));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals(30, bar(R.id.weightBar));
    }

    @Test
    public void languageSwitchesTheTitleAndLaterDialogsAndFlipsItsIcon() {
        start();
        assertEquals(R.drawable.en, icon(R.id.language));
        // The item is selected directly. The icon shows the language the next press switches to:
        // after switching to English it shows lt.
        activity.onOptionsItemSelected(menu.findItem(R.id.language));
        assertEquals("LED lamp control", activity.getTitle().toString());
        assertEquals(R.drawable.lt, icon(R.id.language));

        activity.onOptionsItemSelected(menu.findItem(R.id.language));
        assertEquals("LED šviestuvo valdymas", activity.getTitle().toString());
        assertEquals(R.drawable.en, icon(R.id.language));
        activity.onOptionsItemSelected(menu.findItem(R.id.aboutPresentation));
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog shows the HTML string rendered, so the expected text goes through
        // Html.fromHtml too.
        assertEquals(Html.fromHtml(activity.getString(R.string.aboutPresentationText)).toString(),
                shadowOf(about).getMessage().toString());
        assertTrue(shadowOf(about).getMessage().toString().startsWith("LED šviestuvas"));
    }

    @Test
    public void connectionReconnectsToTheSavedLamp() throws Exception {
        start("address", LAMP);
        ShadowLampSocket first = connected();
        // Powering off the lamp must bring the icon back to wifi_down before the connection item
        // is pressed.
        first.powerOff();
        Launch.await(() -> icon(R.id.connection) == R.drawable.wifi_down);
        activity.onOptionsItemSelected(menu.findItem(R.id.connection));
        // Reconnecting yields a different lamp object from the first one.
        assertNotSame(first, connected());
    }
}
