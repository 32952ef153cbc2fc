/*
 * Robolectric tests of the main screen in development mode. Every test starts from a screen that
 * Launch.main has opened through the launcher and given window focus. shownCalculation repeats,
 * through the activity's own calculation service, the result the screen is expected to show.
 * assertShows compares the temperature, weight and dimming labels, the four progress bars, their
 * percentage texts and the damage label against it. The tests move bars as a finger would, tap the
 * spectrum, press reset and save, pick menu items, answer dialogs, and then read back the stored
 * selections, the exported CSV and the saved preferences.
 */
package lt.vu.mif.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;

import lt.vu.mif.av.activity.LaunchTypeEnum;
import lt.vu.mif.av.activity.MainActivity_;
import lt.vu.mif.av.bl.model.ConfigResult;
import lt.vu.mif.av.component.SpecterView;
import lt.vu.mif.av.model.DatabaseHandler;
import lt.vu.mif.av.model.SelectedSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit creates a new instance for each test method, so every test gets a freshly launched
     * screen with focus already given.
     */
    private final ActivityController<MainActivity_> controller = Launch.main(LaunchTypeEnum.DEVELOPMENT);

    /**
     * Not final, because the rotation test replaces it with the recreated instance.
     */
    private MainActivity_ activity = controller.get();

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SeekBar bar(int id) {
        return activity.findViewById(id);
    }

    /**
     * Dimming is taken in percent and divided here, so 40 becomes 0.4. No area is passed, and the
     * damage factors are the same four used across these tests.
     */
    private ConfigResult shownCalculation(int cct, double uv, double weight, int dimming) {
        return activity.getCalculationService().calculate(cct, uv, weight, dimming / 100.0, null,
                new double[] {49.16, 90.45, 131.82, 317.19});
    }

    private void assertShows(int cct, double uv, double weight, int dimming) {
        // The UV shift is shown in percent: 0.5 is formatted as 50.0.
        assertEquals(String.format(Locale.US, activity.getString(R.string.tempFormat), cct, 100.0 * uv), text(R.id.tempText));
        // The weight is shown as a whole percent: 0.2 becomes 20.
        assertEquals(String.format(Locale.US, activity.getString(R.string.labelWeight), (int) (100 * weight)), text(R.id.weightText));
        assertEquals(String.format(Locale.US, activity.getString(R.string.labelIntensity), dimming), text(R.id.dimmingText));
        ConfigResult expected = shownCalculation(cct, uv, weight, dimming);
        int[] ints = expected.getProgressInts();
        int[] bars = {R.id.progressR, R.id.progressA, R.id.progressG, R.id.progressB};
        int[] values = {R.id.RValue, R.id.AValue, R.id.GValue, R.id.BValue};
        for (int i = 0; i < 4; i++) {
            assertEquals(ints[i], ((ProgressBar) activity.findViewById(bars[i])).getProgress());
            // The percentage text is (progress + 1) / 100 in integer division: a full bar of 9999
            // shows 100%, and 4999 shows 50%.
            assertEquals((ints[i] + 1) / 100 + "%", text(values[i]));
        }
        // The second slot holds "-" here, matching a calculation made without an area.
        assertEquals(String.format(Locale.US, activity.getString(R.string.damageFormat), expected.getDamageRatio(), "-"),
                text(R.id.damageText));
    }

    @Test
    public void firstCalculationOnWindowFocusIsShown() {
        // Right after launch the screen shows 6504 K, no shift, weight 0.5 and full dimming.
        assertShows(6504, 0, 0.5, 100);
        SpecterView specter = activity.findViewById(R.id.specterView);
        assertEquals(6504, specter.getTemperature(), 1);
        assertEquals(0, specter.getUVShift(), 1e-9);
    }

    @Test
    public void barsRecalculate() {
        // The shift bar maps progress p to a shift of (p - 100) / 100, so 150 gives 0.5. The
        // temperature bar is untouched, so its value is read back with Launch.barCct.
        Launch.drag(bar(R.id.shiftBar), 150);
        Launch.drag(bar(R.id.weightBar), 20);
        Launch.drag(bar(R.id.dimmingBar), 40);
        assertShows(Launch.barCct(activity), 0.5, 0.2, 40);
    }

    @Test
    public void readingsStayAfterRotationWithoutLamp() {
        Launch.drag(bar(R.id.weightBar), 30);
        int[] readings = {R.id.tempText, R.id.weightText, R.id.dimmingText, R.id.damageText,
                R.id.RValue, R.id.AValue, R.id.GValue, R.id.BValue};
        String[] before = new String[readings.length];
        for (int i = 0; i < readings.length; i++) {
            before[i] = text(readings[i]);
        }
        // recreate() rebuilds the activity as a configuration change would, and focus is given
        // again; the texts must come back unchanged.
        activity = controller.recreate().windowFocusChanged(true).get();
        for (int i = 0; i < readings.length; i++) {
            assertEquals(before[i], text(readings[i]));
        }
    }

    @Test
    public void touchingTheSpectrumPicksTemperatureAndShift() {
        SpecterView specter = activity.findViewById(R.id.specterView);
        // The tap lands at the middle of the width and a quarter of the height. The test expects
        // 3333 K and a shift of 0.5 there, and a shift of -0.5 at three quarters, i.e. a shift of
        // 1 - 2·y/height.
        float x = specter.getWidth() / 2f;
        float y = specter.getHeight() / 4f;
        long now = SystemClock.uptimeMillis();
        specter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        specter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        assertTrue(text(R.id.tempText), text(R.id.tempText).startsWith("3333 K, UV shift 50.0"));
        assertEquals(3333, specter.getTemperature(), 1);
        assertEquals(0.5, specter.getUVShift(), 1e-6);
        // The bar follows the picked shift: 100 + 100 × 0.5 = 150.
        assertEquals(150, bar(R.id.shiftBar).getProgress());
        // a tap whose release slips by a pixel picks the point pressed
        specter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 3 * y, 0));
        // The release lands one pixel right of and below the press.
        specter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x + 1, 3 * y + 1, 0));
        assertEquals(-0.5, specter.getUVShift(), 1e-6);
    }

    @Test
    public void resetRestoresTheDefaults() {
        // Every bar is moved away from its default first, so that the reset has something to undo.
        Launch.drag(bar(R.id.shiftBar), 20);
        Launch.drag(bar(R.id.weightBar), 90);
        Launch.drag(bar(R.id.dimmingBar), 10);
        activity.findViewById(R.id.resetDefaults).performClick();
        // Reset gives 6400 K, not the 6504 K shown on first focus.
        assertShows(6400, 0, 0.5, 100);
        assertEquals(100, bar(R.id.shiftBar).getProgress());
        assertEquals(50, bar(R.id.weightBar).getProgress());
    }

    @Test
    public void saveStoresTheSelectionAfterYes() {
        Launch.drag(bar(R.id.weightBar), 30);
        activity.findViewById(R.id.saveSelection).performClick();
        AlertDialog dialog = Launch.confirm();
        assertEquals(activity.getString(R.string.labelSaveSelection), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.selectionSavedToast), ShadowToast.getTextOfLatestToast());

        // A new DatabaseHandler on the same context reads the stored rows; only the one selection
        // just saved is expected.
        List<SelectedSettings> saved = new DatabaseHandler(activity).getAllSelections();
        assertEquals(1, saved.size());
        SelectedSettings settings = saved.get(0);
        // The calculation is recomputed with the stored temperature, no shift, weight 0.3 and full
        // dimming, to compare the stored luminance and intensities against it.
        ConfigResult shown = shownCalculation(settings.getCct(), 0, 0.3, 100);
        assertEquals(Launch.barCct(activity), settings.getCct());
        assertEquals(0.3, settings.getWeight(), 1e-9);
        assertEquals(0, settings.getUvShift(), 1e-9);
        // Nothing stored an area, so the saved selection carries 0.
        assertEquals(0, settings.getArea(), 0);
        assertEquals(shown.getLuminance(), settings.getLuminance(), 1e-6);
        // damage limiting is on with a maximum of 50 and no area: the intensities are kept
        assertEquals(shown.getInts()[2], settings.getInts()[2], 1e-6);
    }

    @Test
    public void exportWritesTheCsvAndToastsItsPath() throws Exception {
        // A selection is saved first, so that the export has a data row under its header.
        activity.findViewById(R.id.saveSelection).performClick();
        Launch.confirm();
        // The toast text is the prefix string followed by the path of the written file, which is
        // cut out below and read as UTF-8.
        shadowOf(activity).clickMenuItem(R.id.exportStatistics);
        String toast = ShadowToast.getTextOfLatestToast();
        String prefix = activity.getString(R.string.exportStatisticsToast);
        assertTrue(toast, toast.startsWith(prefix));
        List<String> lines = Files.readAllLines(new File(toast.substring(prefix.length())).toPath(), StandardCharsets.UTF_8);
        // Fields are separated by semicolons, and the header ends with one as well.
        assertEquals("DEVICE_ADDRESS;DATE;R_INT;A_INT;G_INT;B_INT;LUMINANCE_FLUX;DAMAGE_FLUX;AREA;CCT;UV_SHIFT;WEIGHT;", lines.get(0));
        assertEquals(2, lines.size());
        // The first field, the device address, reads "null" here.
        assertTrue(lines.get(1), lines.get(1).startsWith("null;"));
        // The row ends with area 0.0, the bar's temperature, shift 0.0 and the untouched default
        // weight 0.5.
        assertTrue(lines.get(1), lines.get(1).endsWith(";0.0;" + Launch.barCct(activity) + ";0.0;0.5;"));
    }

    @Test
    public void saveDefaultsStoresTheChosenValues() {
        // A shift progress of 125 is stored as "25" (percent), and a weight of 70 is stored as
        // "0.7".
        Launch.drag(bar(R.id.shiftBar), 125);
        Launch.drag(bar(R.id.weightBar), 70);
        shadowOf(activity).clickMenuItem(R.id.saveDefaults);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.radioProperties)).setChecked(true);
        assertFalse(dialog.findViewById(R.id.editTextLuminance).isEnabled());
        Launch.confirm();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(Integer.toString(Launch.barCct(activity)), preferences.getString("defaultCTT", null));
        assertEquals("25", preferences.getString("defaultUVShift", null));
        assertEquals("0.7", preferences.getString("defaultWeight", null));
        // Saving defaults this way must not write an area.
        assertFalse(preferences.contains("area"));
        assertEquals(activity.getString(R.string.defaultsSaved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutOpens() {
        shadowOf(activity).clickMenuItem(R.id.about);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Both the message and the title of the about dialog come from string resources.
        assertEquals(activity.getString(R.string.aboutText), shadowOf(dialog).getMessage().toString());
        assertEquals(activity.getString(R.string.aboutTitle), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void backAsksAndYesCloses() {
        // Back on the main screen asks the same close question as on the launcher.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = Launch.confirm();
        assertEquals(activity.getString(R.string.labelClose), shadowOf(dialog).getMessage().toString());
        assertTrue(activity.isFinishing());
    }
}
