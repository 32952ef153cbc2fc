/*
 * Looks up a shared protocol instance by its short name; an unknown name yields null from the
 * immutable map, and every call for a name returns the same instance.
 */
package lt.vu.mif.av.connector.protocol;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Set;

public class LedProtocolFactory {

	private static Map<String, ILedProtocol> protocols = ImmutableMap.of(
			"v1", new LedProtocolV1(),
			"v2", new LedProtocolV2(),
			"v2D", new LedProtocolV2D());
	
	public static ILedProtocol getProtocolByName(String name) {
		return protocols.get(name);
	}
	
	public static Set<String> getSupportedProtocolNames() {
		return protocols.keySet();
	}
}
