/*
 * Contract for an LED wire format: turning requests into byte frames, saying which request types
 * and reply handling it supports, and parsing configuration replies into a holder.
 */
package lt.vu.mif.av.connector.protocol;

import java.util.List;

import lt.vu.mif.av.bl.model.LedPropertyHolder;
import lt.vu.mif.av.connector.protocol.model.LedRequest;
import lt.vu.mif.av.connector.protocol.model.LedRequest.LedRequestType;

public interface ILedProtocol {
	List<byte[]> translate(LedRequest request);

	boolean isRequestSupported(LedRequestType request);

	boolean isSyncMessagingRequired();

	void handleConfigurationCommand(String command, LedPropertyHolder holder);

	boolean isTristimulusValuesCommand(String command);
}
