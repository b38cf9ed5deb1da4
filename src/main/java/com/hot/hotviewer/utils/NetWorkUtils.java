/*
 * Finds an address that other devices on the network can use to reach this one.
 */
package com.hot.hotviewer.utils;

import android.content.Context;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class NetWorkUtils {

	/**
	 * The device's first IPv4 address that is not a loopback one, or null when it has none.
	 */
	public static String getLocalIpAddress(Context context) {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					// A 4-byte raw address is IPv4; interfaces are checked in the order the system
					// lists them, and the first match wins.
					if (!address.isLoopbackAddress() && address.getAddress().length == 4)
						return address.getHostAddress();
				}
			}
		} catch (SocketException e) {
		}
		// Also reached when listing the interfaces throws a SocketException.
		return null;
	}
}
