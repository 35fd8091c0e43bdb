/*
 * Opens a TCP client socket, using one timeout in milliseconds for both connecting and reading.
 */
package com.gd.magic.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;

public class SocketUtil {
	static String vmVersion = System.getProperty("java.vm.version");

	public static Socket createSocket(String ip, int port, int timeout) throws IOException {
		Socket socket = null;
		// On a VM whose version starts with 1.5, the socket is built with Proxy.NO_PROXY.
		if (vmVersion.startsWith("1.5")) {
			socket = new Socket(Proxy.NO_PROXY);
		} else {
			socket = new Socket();
		}
		socket.setSoTimeout(timeout);
		socket.connect(new InetSocketAddress(ip, port), timeout);
		return socket;
	}
}
