/*
 * Configuration of one remote endpoint group: its name, pool size, connection timeout, interceptor
 * class name, extra properties and server list. LBManager picks among the servers and uses the
 * timeout when opening sockets. RemoteInterceptor keys its connection factories by the RemoteDef
 * instance.
 */
package com.gd.magic.rmi;

import com.gd.magic.MagicException;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class RemoteDef {

	private String name;

	/**
	 * 连接池大小
	 */
	private int poolSize;

	private String interceptor;

	private Class interceptorClass;

	private Properties properties = new Properties();

	private List<RemoteServerDef> servers = new ArrayList<RemoteServerDef>();
	
	/**
	 * 连接超时时间(MS).
	 */
	private int timeout;
	
	/**
	 * On first use, loads the interceptor class by name through the thread's context class loader,
	 * then caches it. With no name set, it returns null; a load failure is wrapped in
	 * MagicException.
	 */
	public Class getInterceptorClass() {
		if (interceptorClass != null) {
			return interceptorClass;
		}
		if (interceptor == null) {
			return null;
		}
		try {
			interceptorClass = Thread.currentThread()
					.getContextClassLoader()
					.loadClass(interceptor);
		} catch (Exception e) {
			throw new MagicException(
					"initiate RmiInterceptor failed",e);
		}
		return interceptorClass;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setPoolSize(int poolSize) {
		this.poolSize = poolSize;
	}

	public int getPoolSize() {
		return poolSize;
	}

	public void setInterceptor(String interceptor) {
		this.interceptor = interceptor;
	}

	public String getInterceptor() {
		return interceptor;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setInterceptorClass(Class interceptorClass) {
		this.interceptorClass = interceptorClass;
	}

	public void setProperties(Properties properties) {
		this.properties = properties;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setServers(List<RemoteServerDef> servers) {
		this.servers = servers;
	}

	public List<RemoteServerDef> getServers() {
		return servers;
	}
}
