/*
 * Frame-based wire format that sends intensity, temperature and configuration requests as separate
 * frames starting with :01 and ending in DA, and expects one reply per frame. Configuration
 * replies carry X, Y and Z readings for one colour channel, which handleConfigurationCommand
 * stores in the matching slot of a LedPropertyHolder.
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

public class LedProtocolV2 implements ILedProtocol {

	private static Set<LedRequestType> supportedRequestTypes = 
			ImmutableSet.of(
					LedRequestType.ASK_TEMPERATURE,
					LedRequestType.GET_TRISTIMULUS_VALUES,
					LedRequestType.SET_INTENSITIES);
	
	// Maps intensity index to the device's LED channel number
	private static Map<Integer, Integer> colorMappings = 
			ImmutableMap.of(0, 1, 1, 4, 2, 2, 3, 3);
	
	private static final int R = 1;
	private static final int G = 2;
	private static final int B = 3;
	private static final int A = 4;
	
	@Override
	public List<byte[]> translate(LedRequest request) {
		List<byte[]> result = Lists.newArrayList();
		switch (request.getType()) {
		case ASK_TEMPERATURE:
			result.add(":0105DA".getBytes());
			break;
			
		case SET_INTENSITIES:
			// Uses exactly the first four intensities, one frame each; for example an intensity of
			// 30 at index 1 maps to channel 4 and gives :01040030DA.
			for (int i = 0; i <= 3; i++) {
				String value = "000" + Integer.toString(request.getIntensities()[i]);
				result.add((":010" + colorMappings.get(i) + value.substring(value.length() - 4) + "DA").getBytes());
			}
			break;
			
		case GET_TRISTIMULUS_VALUES:
			// Asks for channels 6 to 9 in turn, giving :0106DA through :0109DA;
			// isTristimulusValuesCommand and handleConfigurationCommand match replies by the same
			// four prefixes.
			for (int i = 6; i <= 9; i++) {
				String value = ":010" + i +"DA";
				result.add(value.getBytes());
			}
			break;
		default:
			throw new IllegalStateException("Request of type " + request.getType() 
					+ " is not implemented in " + this.getClass().getName());
		}
		return result;
	}

	@Override
	public boolean isRequestSupported(LedRequestType request) {
		return supportedRequestTypes.contains(request);
	}

	@Override
	public boolean isTristimulusValuesCommand(String command) {
		return command.startsWith(":0106") || command.startsWith(":0107")
				|| command.startsWith(":0108") || command.startsWith(":0109");
	}

	@Override
	public void handleConfigurationCommand(String command, LedPropertyHolder holder) {
		double x, y, z;
		// Each reading is the five characters starting two after the first occurrence of its
		// letter, divided by 1000; with one character between X and 00312, x becomes 0.312.
		x = Double.parseDouble(command.substring(command.indexOf("X") + 2,
				command.indexOf("X") + 7)) / 1000;
		y = Double.parseDouble(command.substring(command.indexOf("Y") + 2,
				command.indexOf("Y") + 7)) / 1000;
		z = Double.parseDouble(command.substring(command.indexOf("Z") + 2,
				command.indexOf("Z") + 7)) / 1000;

		LedConfig config = new LedConfig(x, y, z);

		if (command.startsWith(":0106")) {
			holder.setRedLed(config);
		} else if (command.startsWith(":0107")) {
			holder.setGreenLed(config);
		} else if (command.startsWith(":0108")) {
			holder.setBlueLed(config);
		} else if (command.startsWith(":0109")) {
			holder.setAmberLed(config);
		}
	}

	@Override
	public boolean isSyncMessagingRequired() {
		return true;
	}

}
