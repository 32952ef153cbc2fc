/*
 * Exercises the LED protocol versions "v1", "v2" and "v2D", fetched from LedProtocolFactory by
 * name. The tests check the exact text each version produces for a request, and how "v2" and "v2D"
 * fill a LedPropertyHolder from tristimulus replies. The translate helper turns a request into one
 * string per byte array the protocol returns, so each test compares whole message lists.
 * Unsupported requests are expected to make translate throw IllegalStateException, which
 * assertRefused checks. Each test fetches its protocol afresh from the factory and shares only the
 * fixed INTENSITIES array.
 */
package lt.vu.mif.av.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lt.vu.mif.av.bl.model.LedConfig;
import lt.vu.mif.av.bl.model.LedPropertyHolder;
import lt.vu.mif.av.connector.protocol.ILedProtocol;
import lt.vu.mif.av.connector.protocol.LedProtocolFactory;
import lt.vu.mif.av.connector.protocol.model.LedRequest;
import lt.vu.mif.av.connector.protocol.model.LedRequest.LedRequestType;

public class LedProtocolTest {

    /**
     * The last value has five digits, so the tests show how each protocol fits it into a
     * four-digit field: every expected message carries 2345 for it.
     */
    private static final int[] INTENSITIES = {10, 20, 30, 12345};

    private static List<String> translate(String protocol, LedRequest request) {
        List<String> lines = new ArrayList<String>();
        // Bytes are decoded with the platform default charset; the expected messages are plain
        // ASCII.
        for (byte[] bytes : LedProtocolFactory.getProtocolByName(protocol).translate(request)) {
            lines.add(new String(bytes));
        }
        return lines;
    }

    /**
     * Passes only when translate throws IllegalStateException; any other exception escapes and
     * fails the test, and a normal return reaches fail.
     */
    private static void assertRefused(String protocol, LedRequestType type) {
        try {
            translate(protocol, new LedRequest(type));
            fail(protocol + " translated " + type);
        } catch (IllegalStateException expected) {
        }
    }

    private static void assertLed(LedConfig led, double x, double y, double z) {
        // The 1e-12 tolerance absorbs the rounding from dividing five-digit readings by 1000, for
        // example 12345 becoming 12.345.
        assertEquals(x, led.getX(), 1e-12);
        assertEquals(y, led.getY(), 1e-12);
        assertEquals(z, led.getZ(), 1e-12);
    }

    @Test
    public void factoryHandsOutTheNamedProtocols() {
        assertEquals(3, LedProtocolFactory.getSupportedProtocolNames().size());
        // An unknown name yields null rather than an exception.
        assertNull(LedProtocolFactory.getProtocolByName("v3"));
        assertFalse(LedProtocolFactory.getProtocolByName("v1").isSyncMessagingRequired());
        assertTrue(LedProtocolFactory.getProtocolByName("v2").isSyncMessagingRequired());
        assertFalse(LedProtocolFactory.getProtocolByName("v2D").isSyncMessagingRequired());
    }

    @Test
    public void v1SendsFourDigitIntensitiesInOneMessage() {
        // Each intensity becomes four digits and the message ends in X: 10, 20, 30 and 12345 give
        // 0010, 0020, 0030 and 2345.
        assertEquals(Arrays.asList("0010002000302345X"),
                translate("v1", new LedRequest(LedRequestType.SET_INTENSITIES, INTENSITIES)));
        assertFalse(LedProtocolFactory.getProtocolByName("v1").isRequestSupported(LedRequestType.GET_TRISTIMULUS_VALUES));
        assertRefused("v1", LedRequestType.GET_TRISTIMULUS_VALUES);
    }

    @Test
    public void v2SendsAMessagePerChannel() {
        // The second intensity, 20, goes to channel 04, while the third and fourth go to 02 and
        // 03.
        assertEquals(Arrays.asList(":01010010DA", ":01040020DA", ":01020030DA", ":01032345DA"),
                translate("v2", new LedRequest(LedRequestType.SET_INTENSITIES, INTENSITIES)));
        assertEquals(Arrays.asList(":0105DA"), translate("v2", new LedRequest(LedRequestType.ASK_TEMPERATURE)));
        // A single tristimulus request expands into four queries, 06 to 09, one per LED.
        assertEquals(Arrays.asList(":0106DA", ":0107DA", ":0108DA", ":0109DA"),
                translate("v2", new LedRequest(LedRequestType.GET_TRISTIMULUS_VALUES)));
        assertRefused("v2", LedRequestType.SAVE_INTENSITIES);
    }

    @Test
    public void v2ParsesTristimulusRepliesIntoTheirChannels() {
        ILedProtocol v2 = LedProtocolFactory.getProtocolByName("v2");
        LedPropertyHolder holder = new LedPropertyHolder();
        // Each reading is five digits in thousandths, so X=12345 on :0107 becomes 12.345 for the
        // green LED.
        String[] replies = {":0106 X=01000 Y=02000 Z=03000", ":0107 X=12345 Y=00500 Z=99999",
                ":0108 X=00001 Y=00002 Z=00003", ":0109 X=40000 Y=50000 Z=00600"};
        for (String reply : replies) {
            assertTrue(v2.isTristimulusValuesCommand(reply));
            v2.handleConfigurationCommand(reply, holder);
        }
        // A temperature reply must not be mistaken for tristimulus data.
        assertFalse(v2.isTristimulusValuesCommand(":0105 T=25"));
        assertLed(holder.getRedLed(), 1, 2, 3);
        assertLed(holder.getGreenLed(), 12.345, 0.5, 99.999);
        assertLed(holder.getBlueLed(), 0.001, 0.002, 0.003);
        assertLed(holder.getAmberLed(), 40, 50, 0.6);
    }

    @Test
    public void v2dSendsLinesInRedGreenBlueAmberOrder() {
        // All four values go in one line ending in CR LF, and the second intensity, 20, is written
        // last.
        assertEquals(Arrays.asList(":0104 0010 0030 2345 0020\r\n"),
                translate("v2D", new LedRequest(LedRequestType.SET_INTENSITIES, INTENSITIES)));
        assertEquals(Arrays.asList(":0103 01\r\n", ":0103 02\r\n", ":0103 03\r\n", ":0103 04\r\n"),
                translate("v2D", new LedRequest(LedRequestType.GET_TRISTIMULUS_VALUES)));
        assertEquals(Arrays.asList(":0109\r\n"), translate("v2D", new LedRequest(LedRequestType.SAVE_INTENSITIES)));
        assertRefused("v2D", LedRequestType.ASK_TEMPERATURE);
        assertFalse(LedProtocolFactory.getProtocolByName("v2D").isRequestSupported(LedRequestType.ASK_TEMPERATURE));
    }

    @Test
    public void v2dParsesTristimulusRepliesIntoTheirChannels() {
        ILedProtocol v2d = LedProtocolFactory.getProtocolByName("v2D");
        LedPropertyHolder holder = new LedPropertyHolder();
        for (int channel = 1; channel <= 4; channel++) {
            // Builds replies such as :0103 01 X=01000 Y=00500 Z=00250 with a trailing CR LF. The
            // holder is checked to be incomplete before each reply, so only the fourth reply
            // completes it.
            String reply = ":0103 0" + channel + " X=0" + channel + "000 Y=00500 Z=00250\r\n";
            assertTrue(v2d.isTristimulusValuesCommand(reply));
            assertFalse(holder.isFullyConfigured());
            v2d.handleConfigurationCommand(reply, holder);
        }
        assertTrue(holder.isFullyConfigured());
        assertLed(holder.getRedLed(), 1, 0.5, 0.25);
        assertLed(holder.getGreenLed(), 2, 0.5, 0.25);
        assertLed(holder.getBlueLed(), 3, 0.5, 0.25);
        assertLed(holder.getAmberLed(), 4, 0.5, 0.25);
        // The intensity command shares the :01 prefix but must not count as a tristimulus reply.
        assertFalse(v2d.isTristimulusValuesCommand(":0104 0001 0002 0003 0004"));
    }
}
