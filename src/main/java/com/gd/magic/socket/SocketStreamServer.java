/*
 * SocketNioServer variant whose handler is always a new StreamHandler bound to this server, so the
 * handler property names the service method that StreamHandler runs.
 */
package com.gd.magic.socket;

import com.gd.magic.MagicException;

import org.apache.mina.core.service.IoHandler;

public class SocketStreamServer extends SocketNioServer
{
  @Override
  protected IoHandler createIoHandler()
  {
    try
    {
      IoHandler handler =  new StreamHandler();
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

}
