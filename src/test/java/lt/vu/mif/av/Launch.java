package lt.vu.mif.av;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.SeekBar;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import lt.vu.mif.av.activity.LaunchTypeEnum;
import lt.vu.mif.av.activity.LauncherActivity_;
import lt.vu.mif.av.activity.MainActivity_;
import lt.vu.mif.av.bl.utils.LightingCalculationUtils;

/**
 * Opens the main screen as the app does: the launcher's item for the mode starts it, and it gets
 * the window focus.
 */
final class Launch {

    private Launch() {
    }

    static ActivityController<MainActivity_> main(LaunchTypeEnum type) {
        LauncherActivity_ launcher = Robolectric.buildActivity(LauncherActivity_.class).setup().get();
        click(launcher, type.ordinal());
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        ActivityController<MainActivity_> controller = Robolectric.buildActivity(MainActivity_.class, intent).setup();
        controller.windowFocusChanged(true);
        // the action bar builds the options menu on the next frame
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return controller;
    }

    /**
     * Picks a launch mode from the launcher's list.
     */
    static void click(LauncherActivity_ launcher, int position) {
        ListView list = launcher.findViewById(R.id.launchList);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * The temperature that the bar holds, as the main screen reads it.
     */
    static int barCct(Activity activity) {
        SeekBar tempBar = activity.findViewById(R.id.tempBar);
        return (int) LightingCalculationUtils.toCCT(2000.0, -tempBar.getProgress());
    }

    /**
     * The options menu, created as the window creates it.
     */
    static Menu menu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Moves a bar as the user's finger would.
     */
    static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
    }

    /**
     * The latest dialog, answered with its positive button.
     */
    static AlertDialog confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /**
     * Runs the main looper until the condition holds, while the lamp link works in the background.
     */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
