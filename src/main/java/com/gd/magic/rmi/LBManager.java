/*
 * Chooses which remote server a new connection goes to by counting open connections per server and
 * picking the least used one. createConnect opens the socket and raises the chosen server's count,
 * and closeConnect closes it and lowers that count. The two calls must be paired for the counts to
 * stay right.
 */
package com.gd.magic.rmi;

import com.gd.magic.MagicException;
import com.gd.magic.util.SocketUtil;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LBManager {
	
	static Logger logger = Logger.getLogger(LBManager.class);

	RemoteDef remoteDef;
	
	Map<RemoteServerDef,Long> connectionsMap;
	
	ConnectCreator creator;
	
	LBManager(RemoteDef remoteDef,ConnectCreator creator){
		this.remoteDef = remoteDef;
		this.creator = creator;
		connectionsMap = new HashMap<RemoteServerDef,Long>();
		for(RemoteServerDef rsd : remoteDef.getServers()){
			// Every configured server starts at zero, so chooseServer can read a count for each
			// one.
			connectionsMap.put(rsd, 0L);
		}
	}
	
	public void closeConnect(SocketConnect socket) throws Exception {
		RemoteServerDef rsd;
		try{
			socket.close();
		}catch (Exception e) {
			logger.error("关闭Socket失败",e);
		}
		rsd = socket.getRemoteServer();
		if(rsd != null){
			// The count is lowered even if closing failed, keeping it in step with createConnect.
			connectionsMap.put(rsd, connectionsMap.get(rsd) - 1);
		}
	}
	
	SocketConnect createConnect() throws IOException{
			RemoteServerDef server = chooseServer();
			Socket socket = SocketUtil.createSocket(server
					.getIp(), server.getPort(), remoteDef.getTimeout());
			
			// Counted only after the socket has opened; a failure in createSocket leaves the count
			// unchanged.
			connectionsMap.put(server, connectionsMap.get(server) + 1);
			
			return creator.createConnect(socket,server);
	}
	
	RemoteServerDef chooseServer() {
		List<RemoteServerDef> servers = remoteDef.getServers();
		if(servers.size() == 1){

			return servers.get(0);
		}
		// 选择当前连接数最少的服务器
		Long leastCount = Long.MAX_VALUE,count = 0L;
		RemoteServerDef leastServer = null;
		for(RemoteServerDef rsd : remoteDef.getServers()){
			count = connectionsMap.get(rsd);
			// Strictly less, so ties go to the server listed first: counts 2, 1, 1 pick the second
			// server. An empty list leaves leastServer null and throws.
			if(leastCount > count){
				leastCount = count;
				leastServer = rsd;
			}
		}
		if(leastServer == null)
			throw new MagicException("fail to choose a server");
		return leastServer;
	}

	public RemoteDef getRemoteDef() {
		return remoteDef;
	}

	public void setRemoteDef(RemoteDef remoteDef) {
		this.remoteDef = remoteDef;
	}

	public ConnectCreator getCreator() {
		return creator;
	}

	public void setCreator(ConnectCreator creator) {
		this.creator = creator;
	}
	
}
