/*
 * Pairs an open socket with the remote server it reaches; close shuts the socket, and the invalid
 * flag marks the connection as unusable.
 */
package com.gd.magic.rmi;

import java.io.IOException;
import java.net.Socket;

/**
 * 到远程服务器的一个Socket连接
 */
public class SocketConnect {

	protected Socket socket;

	protected RemoteServerDef remoteServer;

	/**
	 * 通讯出错后置为true,该连接不能再用
	 */
	protected boolean invalid;

	/**
	 * The socket arrives already connected, since nothing here opens it.
	 */
	public SocketConnect(Socket socket, RemoteServerDef remoteServer) {
		this.socket = socket;
		this.remoteServer = remoteServer;
	}

	public void close() throws IOException {
		socket.close();
	}

	public RemoteServerDef getRemoteServer() {
		return remoteServer;
	}

	public void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}
}
