/*
 * Judges network availability from the interface list alone, without opening any connection.
 */
package com.beldera.djtrukolengterbaru2020;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkUtils {
	private NetworkUtils() {
	}
	/**
	 * A network is available when some interface other than loopback is up.
	 */
	static boolean isAvailable() {
		try {
			final Enumeration<NetworkInterface> networks = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces returns null when there are no interfaces; that case and a
			// SocketException both end in false.
			while(networks != null && networks.hasMoreElements()) {
				final NetworkInterface network = networks.nextElement();
				if(network.isUp() && !network.isLoopback()) return true;
			}
		}
		catch(final SocketException e) {
			e.printStackTrace();
		}
		return false;
	}
}
