/*
 * Address of one remote server; toString gives "ip:port", and "null:0" when nothing is set.
 */
package com.gd.magic.rmi;

/**
 * 远程集群中的一台服务器,由<remote><server ip port/>定义
 */
public class RemoteServerDef {

	private String ip;

	private int port;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String toString() {
		return ip + ":" + port;
	}
}
