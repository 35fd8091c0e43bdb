/*
 * MINA stream handler that runs one configured service method for each connection. setServer must
 * be called first: it reads the longConnection flag and the read and write timeouts in seconds,
 * and resolves the handler property to a MethodDef, failing if it is missing or unknown. Each new
 * stream pair goes to a Worker on the global thread pool, which calls the method with the session,
 * input, output and server properties.
 */
package com.gd.magic.socket;

import com.gd.magic.FilterException;
import com.gd.magic.MagicException;
import com.gd.magic.MagicFactory;
import com.gd.magic.kernel.MethodDef;
import com.gd.magic.kernel.ServiceHelper;
import com.gd.magic.util.ExceptionUtil;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.handler.stream.StreamIoHandler;

public class StreamHandler extends StreamIoHandler implements ServerAware
{
  /**
   * With longConnection, the method is invoked again after each return for as long as the session
   * stays connected and is not closing; otherwise it runs once.
   */
  private static class Worker implements Runnable
  {
    private InputStream in;
    private OutputStream out;
    private IoSession session;
    private StreamHandler dealer;
    public Worker(StreamHandler dealer,IoSession session,InputStream in,OutputStream out)
    {
      this.dealer = dealer;
      this.session = session;
      this.in  = in;
      this.out = out;
    }
    @Override
    public void run()
    {
      try
      {
        do
        {
          // The service instance is looked up again on each call.
          Object service = MagicFactory.getService( dealer.methodDef.getServiceDef().getService() );
          dealer.methodDef.getMethod().invoke( service, session, in, out, dealer.server.getProperties() );
        }
        while ( dealer.longConnection && session.isConnected() && !session.isClosing() );
      }
      catch ( Throwable e )
      {
        // Reflection wraps failures in an invocation exception, so that wrapper is trimmed before
        // logging. An error ends the worker and closes the session once its output is written.
        Throwable e1 = ExceptionUtil.trimInvocationException( e );
        logger.error( "调用" + dealer.handler + "出错", new FilterException( e1 ) );
        session.closeOnFlush();
      }
    }
  }
  static Logger          logger         = Logger.getLogger( StreamHandler.class );
  SocketNioServer        server;
  MethodDef     methodDef;
  String         handler;
  boolean longConnection = false;
  public SocketNioServer getServer()
  {
    return server;
  }
  
  @Override
  protected void processStreamIo(final IoSession session, final InputStream in, final OutputStream out)
  {
    // The streams block on reads, so the work runs on a pool thread rather than MINA's I/O thread.
    MagicFactory.getGlobalThreadPool().execute( new Worker(this,session,in,out) );
    
  }
  
  public void setServer( SocketNioServer server )
  {
    this.server = server;
    // parseBoolean yields true only for "true", in any case.
    longConnection = Boolean.parseBoolean( server.getProperty( "longConnection", "false" ) );
    int readTimeout = Integer.parseInt( server.getProperty( "readTimeout", "30" ) );
    // Only short connections get a read timeout; a long connection may wait between requests.
    if(!longConnection)
      setReadTimeout( readTimeout );
    int writeTimeout = Integer.parseInt( server.getProperty( "writeTimeout", "30" ) );
    setWriteTimeout( writeTimeout );
    handler = server.getProperty( "handler" );
    if ( handler == null )
    {
      throw new MagicException( "no handler specified" );
    }
    ServiceHelper serviceHelper = MagicFactory.getService( ServiceHelper.class );
    methodDef = serviceHelper.findMethodDef( handler );
    if ( methodDef == null )
    {
      throw new MagicException( "没有发现" + handler );
    }
  }
  
}
