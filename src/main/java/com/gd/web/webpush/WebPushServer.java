/*
 * Keeps one open TCP socket per user space ID and pushes UTF-8 text messages down it. doStart
 * binds the port and starts a listener thread that accepts connections and hands each to the
 * global thread pool, where the first read supplies the space ID under which the socket is
 * registered. sendToUser looks the socket up and writes the message followed by a zero byte;
 * failed or closed sockets are dropped from the map. doStop closes the server socket, which ends
 * the blocking accept, then closes every registered client socket and clears the map.
 */
package com.gd.web.webpush;

import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.BackendAdapter;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * 前台服务推送后台。
 */
public class WebPushServer extends BackendAdapter {
	static Logger logger = Logger.getLogger(WebPushServer.class);

	/**
	 * socket连接处理器属性名
	 */
	public static final String SOCKETDEALER = "socketDealer";

	/**
	 * 监听指定端口的Socket
	 */
	private ServerSocket serverSocket;

	/**
	 * 用户空间ID -- 客户端Socket映射表
	 */
	private Map clientSockets = new ConcurrentHashMap();

	/**
	 * 等待客户请求的线程
	 */
	private Thread serverThread;

	@Override
	public void doStart() throws Exception {
		serverSocket = new ServerSocket(port);
		// port 0 binds a free port: keep the one bound
		port = serverSocket.getLocalPort();
		serverThread = new Thread(new Runnable() {
			public void run() {
				waitForClient();
			}
		});
		serverThread.setName(getName() + "主服务线程");
		serverThread.start();
	}

	@Override
	public void doStop() {
		serverThread = null;
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (Exception e) {
				logger.warn("关闭" + getName() + "时发生错误", e);
			}
		}
		for (Iterator iter = clientSockets.values().iterator(); iter.hasNext();) {
			Socket socket = (Socket) iter.next();
			if (socket != null && !socket.isClosed()) {
				try {
					socket.close();
				} catch (Exception e) {
					logger.warn("关闭" + getName() + "时发生错误", e);
				}
			}
		}
		clientSockets.clear();
	}

	/**
	 * 注册一个已经连接上服务器的Socket
	 * 
	 * @param spaceId
	 *            用户空间ID
	 * @param clientSocket
	 *            分配给用户的Socket
	 */
	synchronized void registerSocket(String spaceId, Socket clientSocket) {
		// A reconnect under the same ID replaces the map entry, and the displaced socket is closed
		// so the earlier connection does not stay open.
		Socket old = (Socket) clientSockets.put(spaceId, clientSocket);
		if (old != clientSocket) {
			try {
				old.close();// 先前有旧Socket则立即关闭
			} catch (Exception e) {
			}
		}
	}

	/**
	 * 用户下线状态时移除指定用户
	 * 
	 * @param userId
	 *            用户ID
	 */
	synchronized void removeSocket(String userId) {
		clientSockets.remove(userId);
	}

	/**
	 * 向指定用户发送即时消息
	 * 
	 * @param spaceId
	 *            目标用户空间ID
	 * @param msg
	 *            消息内容
	 */
	public void sendToUser(String spaceId, String msg) {
		Socket socket = (Socket) clientSockets.get(spaceId);
		if (socket != null) {
			if (!socket.isClosed()) {
				try {
					// Each message ends with a zero byte that marks where it stops in the stream,
					// e.g. "hi" is sent as the three bytes 'h', 'i', 0.
					socket.getOutputStream().write((msg + '\0').getBytes("UTF-8"));
				} catch (Exception e) {
					logger.error("向" + spaceId + "发送即时消息失败", e);
					// the connection is gone: drop it, unless a new one replaced it meanwhile
					clientSockets.remove(spaceId, socket);
				}
			} else {
				clientSockets.remove(spaceId, socket);
			}
		}
	}

	/**
	 * 等待客户连接，读取客户发来的用户空间ID并注册其Socket
	 */
	private void waitForClient() {
		logger.debug(getName() + "在端口" + port + "开始监听Socket访问");
		while (!isStop) {
			try {
				Socket socket = serverSocket.accept();

				MagicFactory.getGlobalThreadPool().execute(new Runnable() {
					public void run() {
						BufferedReader reader = null;
						PrintWriter pw = null;
						try {
							char[] buf = new char[100];
							reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
							pw = new PrintWriter(socket.getOutputStream());

							// One read of up to 100 chars is taken as the whole ID, minus its last
							// character, e.g. reading "abc1\n" (5 chars) registers "abc1". A read
							// of 0 or 1 char, or -1 at end of stream, closes the socket instead.
							int i = reader.read(buf);
							if (i > 1) {
								String spaceId = new String(buf, 0, i - 1);
								// The reader and writer stay open on success, because closing
								// either wraps-through to the socket and would close the
								// registered connection.
								registerSocket(spaceId, socket);
							} else {
								socket.close();
							}
						} catch (Exception ex) {
							// 出错时关闭流和Socket
							ex.printStackTrace();
							if (pw != null) {
								try {
									pw.close();
								} catch (Exception ep) {
								}
							}
							if (reader != null) {
								try {
									reader.close();
								} catch (Exception ep) {
								}
							}
							if (socket != null) {
								try {
									socket.close();
								} catch (Exception ep) {
								}
							}
						}
					}
				});

			} catch (SocketTimeoutException e) {
				// 超时则继续循环以便判断isStop
				continue;
			} catch (Exception e) {
				// Closing the server socket in doStop makes accept fail with this message, so it
				// is not logged as an error and the loop goes back to check isStop.
				if (!"socket closed".equals(e.getMessage())) {
					logger.error("等待客户连接时出错", e);
				}
			}
		}
	}
}
