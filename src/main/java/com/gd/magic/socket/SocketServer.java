/*
 * Blocking TCP server that accepts clients on its own thread and hands each socket to a shared
 * SocketDealer on the global thread pool. Each client socket is tracked in clientSockets from
 * accept until its worker finishes. This lets doStop close the server socket and then every client
 * still connected.
 */
package com.gd.magic.socket;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.BackendAdapter;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

public class SocketServer extends BackendAdapter
{
  static Logger logger = Logger.getLogger( SocketServer.class );
  public final static String SOCKETDEALER = "socketDealer";
  private ServerSocket serverSocket;
  /**
   * Synchronized because the accept thread adds sockets while pool threads remove them.
   */
  private List                    clientSockets = Collections.synchronizedList( new ArrayList() );
  private Thread serverThread;

  protected SocketDealer createSocketDealer()
  {
    try
    {
      return (SocketDealer) MagicFactory.getDynaLoader().loadClass( getProperty( SOCKETDEALER ) ).newInstance();
    }
    catch ( Exception e )
    {
      throw new MagicException( e );
    }
  }

  @Override
  public void doStart() throws Exception
  {
    serverSocket = new ServerSocket( port );
    serverThread = new Thread( new Runnable()
    {
      public void run()
      {
        waitForClient();
      }
    } );
    serverThread.setName(getName()+"主服务线程");
    serverThread.start();
  }

  @Override
  public void doStop() throws Exception
  {
    serverThread = null;
    if(serverSocket!=null)
    {
      try
      {
        serverSocket.close();
      }catch(Exception e)
      {
        logger.warn("关闭"+getName()+"时发生错误",e);
      }
    }
    Socket socket;
    // Closing works on a snapshot, since workers remove their sockets concurrently.
    Object[] sockets = clientSockets.toArray();
    for(int i=0;i<sockets.length;i++)
    {
      socket = (Socket)sockets[i];
      if(socket!=null)
      {
        try
        {
          socket.close();
        }catch(Exception e)
        {
          logger.warn("关闭"+getName()+"时发生错误",e);
        }
      }
    }
    clientSockets.clear();
  }
  void registerSocket( Socket clientSocket )
  {
    clientSockets.add( clientSocket );
  }
  void removeSocket( Socket clientSocket )
  {
    clientSockets.remove( clientSocket );
  }
  private void waitForClient()
  {
    logger.debug(getName()+"在端口"+ port+"开始监听Socket访问");
    // One dealer serves all connections, so listenToClient runs concurrently for several sockets.
    final SocketDealer dealer = createSocketDealer();
    dealer.setServer( this );
    while ( !isStop )
    {
      try
      {
        final Socket socket = serverSocket.accept();
        registerSocket( socket );
        try
        {
        MagicFactory.getGlobalThreadPool().execute( new Runnable()
        {
          public void run()
          {
            try
            {
              // The client address is set as the login IP for the dealer's work, where
              // createSession reads it. The finally block clears it because pool threads are
              // reused for other clients.
              MagicFactory.getHelper().setLoginIP( socket.getInetAddress().getHostAddress() );
              dealer.listenToClient( socket );
            }
            finally
            {
              MagicFactory.getHelper().setLoginIP( null );
              removeSocket( socket );
            }
          }
        } );
        }catch(Exception e){
          // If the pool refuses the task, the socket is unregistered and closed here.
          removeSocket( socket );
          socket.close();
        }
      }
      catch ( SocketTimeoutException e )
      {}
      catch ( Exception e )
      {
        // An exception with exactly this message is not logged; others are logged, and the loop
        // keeps accepting while not stopped.
        if (!"socket closed".equals(e.getMessage()))
          logger.error( "等待客户连接时出错", e );
      }
    }
  }
}
