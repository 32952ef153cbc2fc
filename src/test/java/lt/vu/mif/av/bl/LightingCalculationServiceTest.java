/*
 * Plain JUnit tests of LightingCalculationService and its properties checks, using the
 * values.properties file loaded from the classpath. mix() recomputes the chromaticity of a
 * four-LED mix from each LED's X, Y, Z values, so results can be checked independently of the
 * service's own arithmetic. The tests cover hitting the locus over the temperature range, the
 * effect of weight, the fallback for out-of-range input, truncation of a shift that leaves the LED
 * gamut, damage and luminance arithmetic with and without area, the error messages for bad
 * properties, and the choice of device holder by refreshConfig.
 */
package lt.vu.mif.av.bl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.IOException;
import java.util.Properties;

import lt.vu.mif.av.bl.model.ConfigResult;
import lt.vu.mif.av.bl.model.LedConfig;
import lt.vu.mif.av.bl.model.LedPropertyHolder;
import lt.vu.mif.av.bl.service.LightingCalculationService;
import lt.vu.mif.av.bl.utils.LightingCalculationUtils;
import lt.vu.mif.av.bl.utils.PropertyUtils;

public class LightingCalculationServiceTest {

    private static final double[] DAMAGES = {49.16, 90.45, 131.82, 317.19};

    /**
     * If the resource is missing, getResourceAsStream returns null and Properties.load throws
     * NullPointerException.
     */
    private static Properties shipped() throws IOException {
        Properties properties = new Properties();
        properties.load(LightingCalculationServiceTest.class.getClassLoader().getResourceAsStream("values.properties"));
        return properties;
    }

    /**
     * Chromaticity x, y of the four LEDs mixed with the given intensities.
     */
    private static double[] mix(LedPropertyHolder holder, double[] ints) {
        // The LEDs are listed in the same red, amber, green, blue order as getInts.
        LedConfig[] leds = {holder.getRedLed(), holder.getAmberLed(), holder.getGreenLed(), holder.getBlueLed()};
        double x = 0, y = 0, z = 0;
        for (int i = 0; i < 4; i++) {
            x += ints[i] * leds[i].getX();
            y += ints[i] * leds[i].getY();
            z += ints[i] * leds[i].getZ();
        }
        // Normalising by X + Y + Z gives x and y; an all-zero mix would give NaN.
        return new double[] {x / (x + y + z), y / (x + y + z)};
    }

    private static ConfigResult calculate(LightingCalculationService service, int cct, double uv, double weight) {
        // Full dimming and no area, with the shared damage factors.
        return service.calculate(cct, uv, weight, 1, null, DAMAGES);
    }

    @Test
    public void mixOnTheLocusHasTheTargetChromaticityOverTheWholeRange() throws IOException {
        LightingCalculationService service = new LightingCalculationService();
        LedPropertyHolder holder = PropertyUtils.getPropertyHolder(0, shipped());
        // Five temperatures times three weights make 15 cases; 2000 and 10000 are the edges that
        // are still accepted.
        for (int cct : new int[] {2000, 2700, 4000, 6504, 10000}) {
            for (double weight : new double[] {0, 0.5, 1}) {
                double[] ints = calculate(service, cct, 0, weight).getInts();
                double max = 0;
                for (double intensity : ints) {
                    // Each intensity must lie in [0, 1], with 1e-12 allowed above 1 for rounding.
                    assertTrue(cct + " K: " + intensity, intensity >= 0 && intensity <= 1 + 1e-12);
                    max = Math.max(max, intensity);
                }
                assertTrue(cct + " K gives light", max > 0);
                double u = LightingCalculationUtils.toU(cct);
                double v = LightingCalculationUtils.toV(cct);
                // The target is the locus point for the temperature, taken as u, v and converted
                // to x, y, and the mix must reach it within 1e-9.
                assertArrayEquals(cct + " K", new double[] {LightingCalculationUtils.toX(u, v),
                        LightingCalculationUtils.toY(u, v)}, mix(holder, ints), 1e-9);
            }
        }
    }

    @Test
    public void weightBlendsTheRgbAndAgbTriangles() {
        LightingCalculationService service = new LightingCalculationService();
        // Weight 1 is expected to leave amber off, and weight 0 to leave red off.
        assertEquals(0, calculate(service, 4000, 0, 1).getInts()[1], 0);
        assertEquals(0, calculate(service, 4000, 0, 0).getInts()[0], 0);
    }

    @Test
    public void outOfRangeInputsFallBackToTheDefaults() {
        LightingCalculationService service = new LightingCalculationService();
        double[] defaults = calculate(service, 6504, 0, 0.5).getInts();
        // 12000 K and 1999 K, a shift of 1.5 and a weight of -0.1 each give exactly the
        // intensities of 6504 K, no shift and weight 0.5.
        assertArrayEquals(defaults, calculate(service, 12000, 0, 0.5).getInts(), 0);
        assertArrayEquals(defaults, calculate(service, 1999, 0, 0.5).getInts(), 0);
        assertArrayEquals(defaults, calculate(service, 6504, 1.5, 0.5).getInts(), 0);
        assertArrayEquals(defaults, calculate(service, 6504, 0, -0.1).getInts(), 0);
    }

    @Test
    public void shiftOutsideTheTrianglesIsTruncatedOntoTheLineFromTheLocus() throws IOException {
        LightingCalculationService service = new LightingCalculationService();
        LedPropertyHolder holder = PropertyUtils.getPropertyHolder(0, shipped());
        // A shift of -1 at 2000 K falls outside the triangles, so a target is set: a nonzero
        // target x marks truncation.
        ConfigResult result = calculate(service, 2000, -1, 0.5);
        double u = LightingCalculationUtils.toU(2000);
        double v = LightingCalculationUtils.toV(2000);
        double[] locus = {LightingCalculationUtils.toX(u, v), LightingCalculationUtils.toY(u, v)};
        double[] target = {result.getTargetX(), result.getTargetY()};
        assertTrue("truncated", target[0] != 0);
        for (double intensity : result.getInts()) {
            assertTrue(intensity >= 0 && intensity <= 1 + 1e-12);
        }
        assertArrayEquals(target, mix(holder, result.getInts()), 1e-9);
        // the truncated target lies between the locus and the requested point
        ConfigResult inside = calculate(service, 2000, -0.01, 0.5);
        // A small shift stays inside the triangles, so no truncated target is set and target x
        // stays 0.
        assertEquals(0, inside.getTargetX(), 0);
        double[] near = mix(holder, inside.getInts());
        // A positive dot product means the truncated target and the untruncated mix lie on the
        // same side of the locus point.
        double direction = (near[0] - locus[0]) * (target[0] - locus[0]) + (near[1] - locus[1]) * (target[1] - locus[1]);
        assertTrue(direction > 0);
        // picY is 0.5 + shift / 2, so a shift of -1 gives 0.
        assertEquals(0.5 + (-1) / 2D, result.getPicY(), 1e-12);
    }

    @Test
    public void damageAndLuminanceWithAndWithoutArea() throws IOException {
        LightingCalculationService service = new LightingCalculationService();
        LedPropertyHolder holder = PropertyUtils.getPropertyHolder(0, shipped());
        // Half dimming and no area.
        ConfigResult noArea = service.calculate(5000, 0, 0.5, 0.5, null, DAMAGES);
        double[] ints = noArea.getInts();
        // Damage is the sum of each intensity times its damage factor; luminance is the sum of
        // each intensity times the LED's Y.
        double damage = ints[0] * DAMAGES[0] + ints[1] * DAMAGES[1] + ints[2] * DAMAGES[2] + ints[3] * DAMAGES[3];
        double luminance = ints[0] * holder.getRedLed().getY() + ints[1] * holder.getAmberLed().getY()
                + ints[2] * holder.getGreenLed().getY() + ints[3] * holder.getBlueLed().getY();
        assertEquals(damage, noArea.getDamage(), 1e-9);
        assertEquals(luminance, noArea.getLuminance(), 1e-9);
        assertEquals(damage / luminance, noArea.getDamageRatio(), 1e-9);
        // Without an area there is no real damage, and limiting leaves the intensities unchanged.
        assertNull(noArea.getRealDamage());
        assertArrayEquals(ints, noArea.getLimitedInts(1), 0);

        ConfigResult withArea = service.calculate(5000, 0, 0.5, 0.5, 2.0, DAMAGES);
        double real = withArea.getRealDamage();
        // Area 2 doubles the damage.
        assertEquals(2 * damage, real, 1e-9);
        // A limit of a quarter of the real damage scales every intensity by 1/4, while a limit
        // above the real damage changes nothing.
        double[] limited = withArea.getLimitedInts(real / 4);
        for (int i = 0; i < 4; i++) {
            assertEquals(ints[i] / 4, limited[i], 1e-12);
        }
        assertArrayEquals(ints, withArea.getLimitedInts(real * 2), 1e-12);
        int[] progress = withArea.getProgressInts();
        int[] limitedProgress = withArea.getLimitedProgressInts(real / 2);
        for (int i = 0; i < 4; i++) {
            // Progress is (int)(9999 × intensity); limiting to half the real damage halves it and
            // truncates again, so 5000 becomes 2500.
            assertEquals((int) (9999 * ints[i]), progress[i]);
            assertEquals((int) (progress[i] * 0.5), limitedProgress[i]);
        }
        assertArrayEquals(progress, withArea.getLimitedProgressInts(real + 1));
    }

    @Test
    public void checkRefusesABadPropertiesFile() throws IOException {
        // Each case gives a key, a new value (or null to remove it) and the exact message
        // expected, spelling included.
        assertRefused("ver", "2", "Excpected file version 1, detected 2");
        assertRefused("num", "0", "Number of devices defined is zero or less");
        assertRefused("i0.red.X", null, "Property i0.red.X is undefined or empty");
        assertRefused("i0.id", " ", "Property i0.id is undefined or empty");
        assertRefused("i0.blue.Z", "abc", "Property i0.blue.Z has invalid value:'abc'");
        // Declaring two devices when only i0 is defined fails on the missing i1.id.
        assertRefused("num", "2", "Property i1.id is undefined or empty");
    }

    /**
     * Only IllegalStateException is caught; any other exception propagates and fails the test.
     */
    private static void assertRefused(String key, String value, String message) throws IOException {
        Properties properties = shipped();
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        try {
            new LightingCalculationService(properties);
            fail(key + "=" + value + " accepted");
        } catch (IllegalStateException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void refreshConfigPicksAKnownDevicesHolderAndFallsBackToTheFirst() throws IOException {
        Properties properties = shipped();
        // A second device "lamp" gets every X, Y and Z doubled: the ratios and so the
        // chromaticities stay the same, while Y, and with it luminance, doubles.
        properties.setProperty("num", "2");
        properties.setProperty("i1.id", "lamp");
        for (String colour : new String[] {"red", "amber", "green", "blue"}) {
            for (String t : new String[] {"X", "Y", "Z"}) {
                String value = properties.getProperty("i0." + colour + "." + t);
                properties.setProperty("i1." + colour + "." + t, Double.toString(Double.parseDouble(value) * 2));
            }
        }
        LightingCalculationService service = new LightingCalculationService(properties);
        double defaultLuminance = calculate(service, 4000, 0, 0.5).getLuminance();

        service.refreshConfig("lamp");
        // A known id makes its holder current and active.
        assertTrue(service.isCurrentHolderActive());
        // the same chromaticities, twice as bright
        assertEquals(2 * defaultLuminance, calculate(service, 4000, 0, 0.5).getLuminance(), 1e-9);

        service.refreshConfig("unknown");
        // An unknown id falls back to the first holder, reported as not active, and gives the
        // original luminance again.
        assertFalse(service.isCurrentHolderActive());
        assertEquals(defaultLuminance, calculate(service, 4000, 0, 0.5).getLuminance(), 1e-9);
    }
}
