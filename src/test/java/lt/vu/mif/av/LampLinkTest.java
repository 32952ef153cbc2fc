/*
 * Drives MainActivity_, started in DEVELOPMENT mode, through its Bluetooth menu actions under
 * Robolectric, with ShadowLampSocket shadowing the Bluetooth socket. A connection is made either
 * by feeding an address back from the QR scan action or through DeviceScanActivity. Each test then
 * checks the menu's visible items, the notification count, toasts, the progress bars against the
 * lamp's intensities, and saved preferences. Conditions that depend on background work are waited
 * for with Launch.await.
 */
package lt.vu.mif.av;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.googlecode.androidannotations.api.BackgroundExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import lt.vu.mif.av.activity.DeviceScanActivity;
import lt.vu.mif.av.activity.LaunchTypeEnum;
import lt.vu.mif.av.activity.MainActivity_;
import lt.vu.mif.av.bl.model.ConfigResult;
import lt.vu.mif.av.stub.ShadowLampSocket;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLampSocket.class)
public class LampLinkTest {

    private static final String LAMP = "00:11:22:33:44:55";

    /**
     * JUnit creates a new instance for each test, so every test gets its own activity; this field
     * must stay above menu, whose initialiser uses it.
     */
    private final MainActivity_ activity = Launch.main(LaunchTypeEnum.DEVELOPMENT).get();

    private void bluetooth(boolean enabled) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(enabled);
    }

    /**
     * Kept in a field so the lambdas passed to Launch.await read the current item states of one
     * menu.
     */
    private final Menu menu = Launch.menu(activity);

    private Menu menu() {
        return menu;
    }

    /**
     * Number of notifications the shadow NotificationManager holds; the tests expect one after
     * connecting and none after any disconnect.
     */
    private int notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    /**
     * Scan QR: the scanner app hands back the code's text.
     */
    private void scanQr(String contents) {
        bluetooth(true);
        shadowOf(activity).clickMenuItem(R.id.scanQR);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        // The scan is answered the way the scanner app answers: RESULT_OK with the scanned text in
        // the SCAN_RESULT extra.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    private ShadowLampSocket connect() {
        scanQr(LAMP);
        // Connected means three things at once: the shadow has a lamp, the menu offers Disconnect,
        // and the calculation service's current holder is active.
        Launch.await(() -> ShadowLampSocket.lamp() != null && menu().findItem(R.id.disconnect).isVisible()
                && activity.getCalculationService().isCurrentHolderActive());
        return ShadowLampSocket.lamp();
    }

    /**
     * What the screen shows, in the order the lamp receives it: red, green, blue, amber.
     */
    private int[] shownForLamp() {
        // Reading the bars in red, green, blue, amber order matches the lamp's order, so the array
        // compares directly with lamp.intensities().
        int[] ids = {R.id.progressR, R.id.progressG, R.id.progressB, R.id.progressA};
        int[] shown = new int[4];
        for (int i = 0; i < 4; i++) {
            shown[i] = ((ProgressBar) activity.findViewById(ids[i])).getProgress();
        }
        return shown;
    }

    @Test
    public void scanAsksToEnableBluetoothFirst() {
        bluetooth(false);
        shadowOf(activity).clickMenuItem(R.id.scan);
        Intent enable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // A cancelled request ends with the not-activated toast.
        shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.BTNotActivatedToast), ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.scan);
        enable = shadowOf(activity).getNextStartedActivity();
        // Bluetooth is switched on before the OK result is delivered, as the system would have
        // done while its request was shown.
        bluetooth(true);
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceScanActivity.class.getName(), scan.getComponent().getClassName());

        assertEquals(activity.getString(R.string.BTActivatedToast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theDevicePickedOnTheScanScreenIsConnected() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.setName("Phone");
        BluetoothDevice paired = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(paired).setName("Desk lamp");
        shadowOf(paired).setBondState(BluetoothDevice.BOND_BONDED);
        // One bonded device makes the paired list show its describe line instead of the no-paired
        // label.
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        bluetooth(true);
        shadowOf(activity).clickMenuItem(R.id.scan);
        Intent scanIntent = shadowOf(activity).getNextStartedActivity();
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class, scanIntent).setup().get();

        assertEquals(scan.getString(R.string.ownerDeviceNameLabel, "Phone"),
                ((TextView) scan.findViewById(R.id.ownerDeviceTextView)).getText().toString());
        ListView pairedList = scan.findViewById(R.id.pairedDevicesListView);
        assertEquals("Desk lamp\n66:77:88:99:AA:BB", pairedList.getAdapter().getItem(0));

        scan.findViewById(R.id.scanButton).performClick();
        assertTrue(adapter.isDiscovering());
        BluetoothDevice found = adapter.getRemoteDevice(LAMP);
        shadowOf(found).setName("Lamp");
        scan.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        scan.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Launch.idle();
        ListView otherList = scan.findViewById(R.id.otherDevicesListView);
        // One item means the found device was added, and the not-found label was not, since the
        // list was not empty when discovery finished.
        assertEquals(1, otherList.getAdapter().getCount());
        assertEquals(scan.getString(R.string.selectDeviceTitle), scan.getTitle().toString());

        // Clicking the first line returns its address with RESULT_OK; that result Intent is then
        // handed to the main activity as the scan screen's answer.
        otherList.performItemClick(null, 0, 0);
        assertTrue(scan.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        shadowOf(activity).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        Launch.await(() -> ShadowLampSocket.lamp() != null && activity.getCalculationService().isCurrentHolderActive());
    }

    @Test
    public void theScanScreenSaysWhenNoDeviceIsThere() {
        DeviceScanActivity scan = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        ListView pairedList = scan.findViewById(R.id.pairedDevicesListView);
        assertEquals(scan.getString(R.string.noPairedDevicesLabel), pairedList.getAdapter().getItem(0));
        scan.findViewById(R.id.scanButton).performClick();
        // Ending discovery with no device found fills the second list with the not-found label.
        scan.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Launch.idle();
        ListView otherList = scan.findViewById(R.id.otherDevicesListView);
        assertEquals(scan.getString(R.string.noDevicesFoundLabel), otherList.getAdapter().getItem(0));
        // the label picks nothing
        otherList.performItemClick(null, 0, 0);
        assertFalse(scan.isFinishing());
    }

    @Test
    public void scanQrRefusesTextThatIsNoAddress() {
        // Text that is not a Bluetooth address gets the incorrect-address toast and leaves the
        // menu unconnected.
        scanQr("not an address");
        assertEquals(activity.getString(R.string.BTIncorrectADdressToast), ShadowToast.getTextOfLatestToast());
        assertFalse(menu().findItem(R.id.disconnect).isVisible());
    }

    @Test
    public void connectUsesTheLampsValuesNotifiesAndFlipsTheMenu() {
        assertFalse(menu().findItem(R.id.disconnect).isVisible());
        connect();
        assertEquals(1, notifications());
        assertTrue(menu().findItem(R.id.disconnect).isVisible());
        assertFalse(menu().findItem(R.id.scan).isVisible());
        assertTrue(menu().findItem(R.id.saveIntensities).isEnabled());
        // The refreshed toast is waited for before the lamp's values are compared.
        Launch.await(() -> activity.getString(R.string.refreshedConfiguration).equals(ShadowToast.getTextOfLatestToast()));

        // the screen and the lamp get intensities from the lamp's own LEDs: red, amber, green, blue
        ShadowLampSocket lamp = ShadowLampSocket.lamp();
        Launch.await(() -> Arrays.equals(shownForLamp(), lamp.intensities()));
        int cct = Launch.barCct(activity);
        ConfigResult result = activity.getCalculationService().calculate(cct, 0, 0.5, 1, null, new double[4]);
        int[] progress = result.getProgressInts();
        // The calculation gives progress in red, amber, green, blue order; picking indices 0, 2,
        // 3, 1 reorders it to the lamp's red, green, blue, amber.
        assertArrayEquals(new int[] {progress[0], progress[2], progress[3], progress[1]}, lamp.intensities());
        double[] ints = result.getInts();
        double[][] leds = ShadowLampSocket.LEDS;
        // Each intensity is weighted by index 1 of its LED's row in LEDS, whose rows follow the
        // lamp's order. So amber's ints[1] pairs with leds[3], green's ints[2] with leds[1], and
        // blue's ints[3] with leds[2].
        double luminance = ints[0] * leds[0][1] + ints[1] * leds[3][1] + ints[2] * leds[1][1] + ints[3] * leds[2][1];
        assertEquals(luminance, result.getLuminance(), 1e-9);
    }

    @Test
    public void everyRecalculationReachesTheLamp() {
        ShadowLampSocket lamp = connect();
        Launch.drag(activity.findViewById(R.id.dimmingBar), 60);
        Launch.await(() -> Arrays.equals(shownForLamp(), lamp.intensities()));
        Launch.drag(activity.findViewById(R.id.shiftBar), 80);
        Launch.await(() -> Arrays.equals(shownForLamp(), lamp.intensities()));
        // Recalculations send intensities to the lamp without saving them there.
        assertEquals(0, lamp.saves());
    }

    @Test
    public void saveIntensitiesReachesTheLamp() {
        ShadowLampSocket lamp = connect();
        shadowOf(activity).clickMenuItem(R.id.saveIntensities);
        // The save goes out only after confirmation, so saves() reaches exactly one.
        Launch.confirm();
        Launch.await(() -> lamp.saves() == 1);
    }

    @Test
    public void saveDefaultsStoresTheAreaAndTheLampWhileConnected() {
        connect();
        shadowOf(activity).clickMenuItem(R.id.saveDefaults);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText luminance = dialog.findViewById(R.id.editTextLuminance);
        // While connected, the luminance field is editable.
        assertTrue(luminance.isEnabled());
        luminance.setText("2");
        Launch.confirm();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        assertEquals(LAMP, preferences.getString("address", null));
        int cct = Integer.parseInt(preferences.getString("defaultCTT", null));
        double full = activity.getCalculationService().calculate(cct, 0, 0.5, 1, null, new double[4]).getLuminance();
        // Entering 2 stores as area the full luminance at the default CCT divided by 2; a full
        // luminance of 300 would store 150.
        assertEquals(full / 2, Double.parseDouble(preferences.getString("area", null)), 1e-3);
    }

    @Test
    public void disconnectCancelsTheNotificationAndFlipsTheMenuBack() {
        connect();
        shadowOf(activity).clickMenuItem(R.id.disconnect);
        Launch.await(() -> !menu().findItem(R.id.disconnect).isVisible());
        assertTrue(menu().findItem(R.id.scan).isVisible());
        assertEquals(0, notifications());
        assertEquals(activity.getString(R.string.serviceLabelDisconnected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backsYesDisconnects() {
        connect();
        // Back asks for confirmation first; only after Yes does the activity finish and drop its
        // notification.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Launch.confirm();
        assertTrue(activity.isFinishing());
        assertEquals(0, notifications());
    }

    @Test
    public void aLostLinkDisconnects() throws Exception {
        ThreadPoolExecutor background = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        // A cached pool replaces the background executor, so getActiveCount can show whether any
        // task still runs after the link is lost.
        BackgroundExecutor.setExecutor(background);
        connect().powerOff();
        Launch.await(() -> !menu().findItem(R.id.disconnect).isVisible());
        assertEquals(0, notifications());
        // no thread of the lost link keeps waiting to send
        Launch.await(() -> background.getActiveCount() == 0);
    }

    @Test
    public void aLampThatHangsUpWhileConnectingIsLetGo() throws Exception {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(LAMP)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        ((ShadowLampSocket) Shadow.extract(socket)).powerOff();
        // The lamp's socket is powered off before its address is scanned, so the connection
        // attempt meets a lamp that hangs up.
        scanQr(LAMP);
        Launch.await(() -> ShadowToast.showedToast(activity.getString(R.string.serviceLabelCantConnect))
                && notifications() == 0);
        // A failed connect shows the cannot-connect toast, posts no notification and keeps
        // Disconnect hidden.
        assertFalse(menu().findItem(R.id.disconnect).isVisible());
    }
}
