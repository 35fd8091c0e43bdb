/*
 * A SocketConnect whose input and output streams are wrapped on first request and then reused, so
 * every caller shares one buffer per direction.
 */
package com.gd.magic.rmi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

/**
 * json rmi连接,输出带缓冲(写完一帧后flush),输入按帧读取
 */
public class RmiConnect extends SocketConnect {

	private DataInputStream input;

	private OutputStream output;

	public RmiConnect(Socket socket, RemoteServerDef remoteServer) {
		super(socket, remoteServer);
	}

	public DataInputStream getInput() throws IOException {
		if (input == null) {
			input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		}
		return input;
	}

	public OutputStream getOutput() throws IOException {
		if (output == null) {
			// Output is buffered, so written bytes reach the socket only on flush or close.
			output = new BufferedOutputStream(socket.getOutputStream());
		}
		return output;
	}
}
