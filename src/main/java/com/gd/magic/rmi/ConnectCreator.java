/*
 * Wraps a newly opened socket to the chosen server in an RmiConnect.
 */
package com.gd.magic.rmi;

import java.net.Socket;

public class ConnectCreator {
	
	public SocketConnect createConnect(Socket socket, RemoteServerDef rsd) {
		return new RmiConnect(socket,rsd);
	}
}
