package did.chicapps.romeosantos;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

final class NetworkChecker {

	/**
	 * Returns {@code true} if a network interface other than loopback is up.
	 */
	static boolean isAvailable ()
	{
		try {
			final Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			// getNetworkInterfaces gives null when the device has no interfaces.
			while (interfaces != null && interfaces.hasMoreElements()) {
				final NetworkInterface n = interfaces.nextElement();
				// An interface counts as soon as it is up, whether or not it reaches the internet.
				if (n.isUp() && !n.isLoopback()) return true;
			}
		} catch (SocketException e) {
			// No interface could be read
		}
		return false;
	}
}
