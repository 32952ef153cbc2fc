/*
 * Turns LedRequest objects into ASCII command lines for an LED device and parses the device's
 * colour-coordinate replies. translate returns byte arrays that each end in CR LF. A
 * GET_TRISTIMULUS_VALUES request yields one query per channel. handleConfigurationCommand parses
 * each reply that isTristimulusValuesCommand accepts into a LedConfig and stores it in the
 * matching colour slot of a LedPropertyHolder. The only state is the constant lookup tables.
 */
package lt.vu.mif.av.connector.protocol;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;

import lt.vu.mif.av.bl.model.LedConfig;
import lt.vu.mif.av.bl.model.LedPropertyHolder;
import lt.vu.mif.av.connector.protocol.model.LedRequest;
import lt.vu.mif.av.connector.protocol.model.LedRequest.LedRequestType;

public class LedProtocolV2D implements ILedProtocol {

    /**
     * These positions index LedRequest intensities in red, amber, green, blue order, which differs
     * from the device's channel order, so translate reaches them through colorMappings.
     */
    private static final int RED_INDEX = 0;
    private static final int AMBER_INDEX = 1;
    private static final int GREEN_INDEX = 2;
    private static final int BLUE_INDEX = 3;

    /**
     * isRequestSupported answers from this set only, and translate handles each type in it.
     */
    private static Set<LedRequestType> supportedRequestTypes = ImmutableSet.of(
            LedRequestType.GET_TRISTIMULUS_VALUES,
            LedRequestType.SET_INTENSITIES
    );

    // Device channel number (1..4) to index in the intensities array
    private static Map<Integer, Integer> colorMappings = ImmutableMap.of(
            1, RED_INDEX, //RED
            2, GREEN_INDEX, // GREEN
            3, BLUE_INDEX, // BLUE
            4, AMBER_INDEX // AMBER
    );

    @Override
    public List<byte[]> translate(LedRequest request) {
        List<byte[]> result = Lists.newArrayList();

        switch (request.getType()) {
            case SET_INTENSITIES:
                String value = ":0104";
                for (int i = 1; i <= 4; i++) {
                    // Prefixing three zeros and keeping the last four characters gives a
                    // four-digit field. Intensities {12, 5, 300, 7} give channel 1 (red) 0012, 2
                    // (green) 0300, 3 (blue) 0007 and 4 (amber) 0005, so the line is :0104 0012
                    // 0300 0007 0005. A value above 9999 keeps only its last four digits.
                    String intensity = "000" + Integer.toString(request.getIntensities()[colorMappings.get(i)]);
                    value += " " + intensity.substring(intensity.length() - 4);
                }
                result.add(value.concat("\r\n").getBytes());
                break;
            case GET_TRISTIMULUS_VALUES:
                for (int i = 1; i <= 4; i++) {
                    // Each channel gets its own query, :0103 01 through :0103 04, so each reply
                    // names one channel and is handled on its own.
                    result.add((":0103 0" + i + "\r\n").getBytes());
                }
                break;
            case SAVE_INTENSITIES:
                result.add(":0109\r\n".getBytes());
                break;
            default:
                throw new IllegalStateException("Request of type " + request.getType() + " is not implemented in " + getClass().getName());
        }

        return result;
    }

    @Override
    public boolean isRequestSupported(LedRequestType type) {
        return supportedRequestTypes.contains(type);
    }

    @Override
    public boolean isTristimulusValuesCommand(String command) {
        return command.startsWith(":0103");
    }

    @Override
    public void handleConfigurationCommand(String command, LedPropertyHolder ledPropertyHolder) {

        double x, y, z;
        // Each coordinate is the five characters starting two past the first X, Y or Z in the
        // reply, divided by 1000, so a field 12345 becomes 12.345; a non-numeric field throws
        // NumberFormatException.
        x = Double.parseDouble(command.substring(command.indexOf("X") + 2, command.indexOf("X") + 7)) / 1000;
        y = Double.parseDouble(command.substring(command.indexOf("Y") + 2, command.indexOf("Y") + 7)) / 1000;
        z = Double.parseDouble(command.substring(command.indexOf("Z") + 2, command.indexOf("Z") + 7)) / 1000;
        LedConfig config = new LedConfig(x, y, z);

        // The channel number in the reply picks the colour slot, using the same numbering as
        // colorMappings; a reply for any other channel is parsed but its config is dropped.
        if (command.startsWith(":0103 01")) {
            ledPropertyHolder.setRedLed(config);
        } else if (command.startsWith(":0103 02")) {
            ledPropertyHolder.setGreenLed(config);
        } else if (command.startsWith(":0103 03")) {
            ledPropertyHolder.setBlueLed(config);
        } else if (command.startsWith(":0103 04")) {
            ledPropertyHolder.setAmberLed(config);
        }
    }

    @Override
    public boolean isSyncMessagingRequired() {
        return false;
    }
}
