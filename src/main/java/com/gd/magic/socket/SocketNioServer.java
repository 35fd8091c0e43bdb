/*
 * Backend that serves a port with Apache MINA. doStart picks a datagram acceptor when
 * transportType is "udp" and a TCP acceptor otherwise, attaches a handler and binds to port.
 * doStop unbinds and disposes the acceptor.
 */
package com.gd.magic.socket;

import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.BackendAdapter;

import java.net.InetSocketAddress;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.transport.socket.nio.NioDatagramAcceptor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class SocketNioServer extends BackendAdapter
{
  static Logger logger = Logger.getLogger( SocketNioServer.class );
  public static final String HANDLER = "handler";
  public static final String TRANSPORTTYPE = "transportType";
  public static final String UDP = "udp";
  IoAcceptor acceptor;
  IoHandler handler;
  protected IoHandler createIoHandler()
  {
    try
    {
      // The class named by the handler property is loaded and built through its no-argument
      // constructor. A ServerAware handler is given this server, and any failure surfaces as a
      // MagicException.
      IoHandler handler = (IoHandler)MagicFactory.getDynaLoader().loadClass( getProperty( HANDLER ) ).newInstance();
      if ( handler instanceof ServerAware )
      {
        ((ServerAware)handler).setServer( this );
      }
      return handler;
    }
    catch ( Exception e )
    {
      throw new MagicException( e );
    }
  }
  
  @Override
  public void doStart() throws Exception
  {
    String transType = getProperty( TRANSPORTTYPE );
    // Comparing from the constant side treats an absent property as TCP.
    if ( UDP.equals( transType ) )
      acceptor = new NioDatagramAcceptor();
    else
      acceptor = new NioSocketAcceptor();
    handler = createIoHandler();
    // The handler is attached before bind so no session arrives without one.
    acceptor.setHandler( handler );
    acceptor.bind( new InetSocketAddress( port ) );
  }
  
  @Override
  public void doStop()
  {
    if ( acceptor != null )
    {
      acceptor.unbind();
      // doStart builds a new acceptor, so this one's threads and selector are released.
      acceptor.dispose();
    }
  }

  public IoAcceptor getAcceptor()
  {
    return acceptor;
  }

  public IoHandler getHandler()
  {
    return handler;
  }
  
}
