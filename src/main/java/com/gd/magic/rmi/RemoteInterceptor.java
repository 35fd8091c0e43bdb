/*
 * Base for interceptors that forward calls to a remote server, sharing one RmiConnectFactory per
 * RemoteDef. setRemoteDef must run before getConnect or closeConnect, because it is the call that
 * binds the factory.
 */
package com.gd.magic.rmi;

import com.gd.magic.kernel.ServiceInterceptor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class RemoteInterceptor extends ServiceInterceptor {

	RemoteDef remoteDef;

	RmiConnectFactory remoteManager;

	static Map<RemoteDef, RmiConnectFactory> instanceMap = new ConcurrentHashMap<RemoteDef, RmiConnectFactory>();

	public static RmiConnectFactory getInstance(
			RemoteDef remoteDef) {
		RmiConnectFactory manager = instanceMap.get(remoteDef);
		if (manager == null) {
			// Checked again under the lock so two threads cannot build and bootstrap two factories
			// for the same RemoteDef. bootstrap runs before the put, so other threads only see
			// started factories. RemoteDef keeps Object equality, so each instance gets its own
			// factory.
			synchronized (instanceMap) {
				manager = instanceMap.get(remoteDef);
				if (manager == null) {
					manager = new RmiConnectFactory(remoteDef,new ConnectCreator());
					manager.bootstrap();
					instanceMap.put(remoteDef, manager);
				}
			}
		}
		return manager;
	}

	public RemoteDef getRemoteDef() {
		return remoteDef;
	}

	public void setRemoteDef(RemoteDef remoteDef) {
		this.remoteDef = remoteDef;
		this.remoteManager = getInstance(this.remoteDef);
	}

	public SocketConnect getConnect() throws Exception {
		return this.remoteManager.getConnect();
	}

	public void closeConnect(SocketConnect socket) throws Exception {
		this.remoteManager.closeConnect(socket);
	}

}
