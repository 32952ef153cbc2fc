package lt.vu.mif.av.bl.utils;

import java.util.Properties;

import lt.vu.mif.av.bl.model.LedConfig;
import lt.vu.mif.av.bl.model.LedPropertyHolder;

/**
 * Helping method for reading properties
 */
public final class PropertyUtils {

    /**
     * Property key device prefix
     */
   public final static String PROP_DEVICE_PREFIX = "i";
    /**
     * Property version value
     */
    public static final int PROP_VERSION_VALUE = 1;
    /**
     * Property key num
     */
    public static final String PROP_NUMB_DEVICES = "num";
    /**
     * Property key id
     */
    public static final String PROP_ID = "id";
    /**
     * Property key version
     */
    public static final String PROP_VERSION = "ver";

    /**
     * Return number of devices defined in the property file.
     */
    public static int getDevicesCount(final Properties prop) {
        return getInt(prop, PROP_NUMB_DEVICES);
    }

    /**
     * Return device id from the property file.
     *
     * @param device device number based on prefix
     * @return the trimmed id; <code>IllegalStateException</code> is thrown if it is undefined or empty.
     */
    public static String getDeviceId(final Properties prop, final int device) {
        // The key has the form i<device>.id, for example i0.id.
        return getValueNotEmpty(prop, PROP_DEVICE_PREFIX + device + "." + PROP_ID);
    }

    /**
     * Return Led properties holder based on the definition in the property file.
     *
     * @param device to be returned from the property list. Counting starts from zero.
     */
    public static LedPropertyHolder getPropertyHolder(final int device, final Properties properties) {
        // Reads the same four colours that check validates, and the holder receives them in red,
        // amber, green, blue order.
        LedConfig rLed = getLedConfig(properties, device, "red");
        LedConfig aLed = getLedConfig(properties, device, "amber");
        LedConfig gLed = getLedConfig(properties, device, "green");
        LedConfig bLed = getLedConfig(properties, device, "blue");
        return new LedPropertyHolder(rLed, aLed, gLed, bLed);
    }

    /**
     * Return Led configuration based on the definition in the property file or exception will be thrown.
     */
    private static LedConfig getLedConfig(final Properties prop, final int device, final String clr) {
        //key prefix of the given colour for the device
        final String prefix = PROP_DEVICE_PREFIX + device + "." + clr;
        //create object from definitions
        return new LedConfig(
                getDouble(prop, prefix + ".X"),
                getDouble(prop, prefix + ".Y"),
                getDouble(prop, prefix + ".Z")
        );
    }


    /**
     * If property set then return its string trimmed value or exception will be thrown
     * with proper message.
     */
    private static String getValueNotEmpty(final Properties prop, final String key) {
        final String value = prop.getProperty(key);
        // Whitespace-only values count as empty. The value is returned trimmed, so surrounding
        // spaces never reach the parsers.
        if (value == null || value.trim().length() == 0) {
            throw new IllegalStateException("Property " + key + " is undefined or empty");
        }
        return value.trim();
    }

    /**
     * throws <code>IllegalStateException</code> if has no or incorrect property definition
     */
    public static int getInt(final Properties prop, final String key) throws RuntimeException {
        try {
            return Integer.parseInt(getValueNotEmpty(prop, key));
        } catch (Exception e) {
            // A missing or empty value makes this second getValueNotEmpty call rethrow the
            // undefined-or-empty message. Only a present but unparseable value gets the
            // invalid-value message.
            throw new IllegalStateException("Property " + key + " has invalid value:'" + getValueNotEmpty(prop, key) + "'");
        }
    }

    /**
     * throws <code>IllegalStateException</code> if has no or incorrect property definition
     */
    public static double getDouble(final Properties prop, final String key) throws RuntimeException {
        try {
            // Same error handling as getInt. Double.parseDouble also accepts forms such as NaN and
            // Infinity.
            return Double.parseDouble(getValueNotEmpty(prop, key));
        } catch (Exception e) {
            throw new IllegalStateException("Property " + key + " has invalid value:'" + getValueNotEmpty(prop, key) + "'");
        }
    }

    /**
     * Check it properties are valid.
     * Version is compatible.
     *
     * @throws IllegalStateException with detailed instructions
     */
    public static void check(final Properties prop)
            throws RuntimeException {
        // The version is checked first, so a file of another version fails here even when its
        // other keys are well formed.
        if (getInt(prop, PROP_VERSION) != PROP_VERSION_VALUE) {
            throw new IllegalStateException(
                    "Excpected file version " + PROP_VERSION_VALUE + ", detected " + getInt(prop, PROP_VERSION));
        }
        final int numb = getDevicesCount(prop);
        if (numb <= 0) {
            throw new IllegalStateException("Number of devices defined is zero or less");
        }
        // Devices are numbered 0 to num-1 with no gaps. Each one needs an id and X, Y, Z for all
        // four colours, for example i0.red.X. The values are parsed only to validate them and are
        // then discarded.
        for (int i = 0; i < numb; i++) {
            final String prefix = PROP_DEVICE_PREFIX + i;
            getValueNotEmpty(prop, prefix + "." + PROP_ID);
            final String colors[] = new String[]{"red", "amber", "green", "blue"};
            final String[] tris = new String[]{"X", "Y", "Z"};
            for (String clr : colors) {
                for (String t : tris) {
                    final String key = prefix + "." + clr + "." + t;
                    getDouble(prop, key);
                }
            }
        }
    }
}
