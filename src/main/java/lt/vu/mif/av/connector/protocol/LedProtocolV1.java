/*
 * Simplest wire format: it handles only intensity updates, each sent as a single frame of
 * four-digit numbers ending in X, and no replies are awaited.
 */
package lt.vu.mif.av.connector.protocol;

import com.google.common.collect.ImmutableList;

import java.util.List;

import lt.vu.mif.av.bl.model.LedPropertyHolder;
import lt.vu.mif.av.connector.protocol.model.LedRequest;
import lt.vu.mif.av.connector.protocol.model.LedRequest.LedRequestType;

public class LedProtocolV1 implements ILedProtocol {

	@Override
	public List<byte[]> translate(LedRequest request) {
		switch (request.getType()) {
		case SET_INTENSITIES:
			String send = "";
			
			// Each intensity is sent as a zero-padded four digit number
			for (int intensity : request.getIntensities()) {
				// Padding and then keeping the last four characters fixes the width: intensities
				// {5, 120, 1000, 42} give 0005012010000042X, and 12345 would become 2345.
				String value = "000" + Integer.toString(intensity);
				send += (value.substring(value.length() - 4));
			}
			return ImmutableList.of((send + "X").getBytes());
			
		default:
			throw new IllegalStateException("Request of type " + request.getType() 
					+ " is not implemented in " + this.getClass().getName());
		}
	}

	@Override
	public boolean isRequestSupported(LedRequestType request) {
		return LedRequestType.SET_INTENSITIES.equals(request);
	}

	@Override
	public boolean isTristimulusValuesCommand(String command) {
		// Never reached from BluetoothConnector, which asks this only when GET_TRISTIMULUS_VALUES
		// is supported, and this protocol does not support it.
		throw new IllegalStateException("Method is not possible for V1 protocol");
	}

	@Override
	public void handleConfigurationCommand(String command,
			LedPropertyHolder holder) {
		throw new IllegalStateException("Method is not possible for V1 protocol");
	}

	@Override
	public boolean isSyncMessagingRequired() {
		return false;
	}
}
