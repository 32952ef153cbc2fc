/*
 * Operations a UI uses to open, feed, query and close a link to an LED device.
 */
package lt.vu.mif.av.connector;

import lt.vu.mif.av.connector.protocol.model.LedRequest;

public interface ILedConnector {
	public void connect(String address, String ledProtocol);

	public void send(LedRequest request);

	public void disconnect();

	public boolean isConnected();

	public String getAddress();
}
