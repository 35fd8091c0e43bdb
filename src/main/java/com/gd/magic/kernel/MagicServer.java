/*
 * Runs the kernel server as a backend. On start it records the mount time and binds a ServerSocket
 * on the backend's port. It then invokes each configured bootstrap action through a service proxy
 * and serves a control channel on a separate thread. The channel accepts only loopback or
 * local-host connections and reads one line "value,token,command". It checks the token with
 * ServerUtil.calcToken and answers heartbeat or shutdown; shutdown calls stop() on a new thread.
 */
package com.gd.magic.kernel;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class MagicServer extends BackendAdapter {

    public static final Logger logger = Logger.getLogger(MagicServer.class);

    Date mountTime;

    ServerSocket serverSocket;

    private Thread serverThread;

    public Date getMountTime() {
        return mountTime;
    }

    public void doStart() {
        ServerDef sd = MagicFactory.getHelper().getCurrentServer();
        this.mountTime = new Date();

        logger.info("目前的服务器是" + this.name + ",(" + sd.getIp() + " : "
                + sd.getPort() + ")");

        try {
            // If the port cannot be bound, the JVM exits with status 1 instead of the method
            // throwing.
            this.serverSocket = new ServerSocket(this.port);

        } catch (Exception e) {
            logger.error("当前服务器端口" + this.port + "绑定失败", e);

            System.exit(1);
        }

        ServiceHelper serviceHelper = MagicFactory
                .getService(ServiceHelper.class);

        // Each action resolves to a MethodDef and is invoked without arguments on the service's
        // proxy. A failure is logged and skipped, so the remaining actions and the startup still
        // run.
        for (String action : MagicFactory.getHelper().getBootstrapActions()) {
            try {
                MethodDef md = serviceHelper.getMethodDef(action);
                Object service = MagicFactory.getProxy(md.getServiceDef()
                        .getService());
                md.getMethod().invoke(service, new Object[] {});
                logger.error("[初始化方法] " + action + "执行成功");
            } catch (Throwable e) {
                logger.error("[初始化方法] " + action + " 执行失败", e);

            }
        }

        // The accept loop runs on its own thread so that doStart returns.
        serverThread = new Thread(new Runnable() {

            public void run() {
                waitForClient();
            }
        });
        serverThread.setName(this.getName() + "服务线程");
        serverThread.start();
    }

    /**
     * Closing the socket first makes a blocked accept fail, which lets the loop see the stop flag.
     * Services are then shut down before backends, and the JVM exits with status 1.
     */
    public void doStop() {
        logger.info("正在关闭服务器" + this.name);

        if (this.serverSocket != null) {
            try {
                this.serverSocket.close();
            } catch (Exception e) {
                logger.warn("关闭" + this.name + "时发生错误", e);
            }
        }

        MagicFactory.getService(ServiceHelper.class).shutdownServices();
        MagicFactory.getService(BackendService.class).stopBackends();

        System.exit(1);

    }

    private void waitForClient() {
        Socket socket = null;
        BufferedReader reader = null;
        PrintStream writer = null;

        // Only these two addresses may issue commands. If the host address cannot be resolved, the
        // listener thread ends with a MagicException.
        Set<String> ipSet = new HashSet<String>();
        ipSet.add("127.0.0.1");
        try {
            ipSet.add(InetAddress.getLocalHost().getHostAddress());
        } catch (UnknownHostException e1) {
            throw new MagicException(e1);
        }

        while (!this.isStop) {
            try {
                try {
                    Thread.sleep(200);
                } catch (Exception e1) {
                }

                socket = serverSocket.accept();

                // A connection from any other address is closed in finally without a reply.
                if (!ipSet.contains(socket.getInetAddress().getHostAddress())) {
                    continue;
                }
                // A client that sends nothing within 2 seconds causes a SocketTimeoutException,
                // which is caught and ignored.
                socket.setSoTimeout(2000);

                reader = new BufferedReader(new InputStreamReader(socket
                        .getInputStream()));

                String s = reader.readLine();
                if (s == null) {
                    continue;
                }

                // For example, "abc,T,heartbeat" is accepted only if calcToken("abc") equals T. A
                // line with any other number of fields is dropped.
                String[] ss = s.split(",");
                if (ss.length != 3) {
                    continue;
                }

                if (!ServerUtil.calcToken(ss[0]).equals(ss[1])) {
                    continue;
                }

                String cmd = ss[2];

                writer = new PrintStream(socket.getOutputStream());

                if ("heartbeat".equals(cmd)) {
                    logger.debug("heartbeat");
                    writer.println("ok");
                    writer.flush();

                    // Reads and discards a further line, or waits for end of stream or the
                    // timeout, before the socket is closed.
                    reader.readLine();
                } else if ("shutdown".equals(cmd)) {
                    logger.debug("shutdown");
                    writer.println("ok");
                    writer.flush();

                    // Stopping runs on another thread so this loop can finish sending the reply
                    // and close its socket.
                    Thread thread = new Thread() {

                        public void run() {

                            MagicServer.this.stop();
                        }
                    };
                    thread.start();
                }

            } catch (SocketTimeoutException e) {

            } catch (Exception e) {

            } finally {
                // Each stream and the socket are closed, and errors from closing are ignored.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (Exception ex2) {
                    }
                }

                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception ex2) {
                    }
                }
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception ex3) {
                    }
                }
            }
        }
    }
}
