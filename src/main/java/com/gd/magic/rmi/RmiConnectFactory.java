/*
 * Connection source that opens a new connection through the inherited createConnect on every
 * getConnect call and keeps no reference to it.
 */
package com.gd.magic.rmi;

/**
 * 一个remote集群的连接工厂:每次调用按LBManager选择连接数最少的服务器新建连接,用完即关闭
 */
public class RmiConnectFactory extends LBManager {

	public RmiConnectFactory(RemoteDef remoteDef, ConnectCreator creator) {
		super(remoteDef, creator);
	}

	/**
	 * 连接在调用时才建立,启动时没有需要预先打开的连接
	 */
	public void bootstrap() {
	}

	public SocketConnect getConnect() throws Exception {
		return createConnect();
	}
}
